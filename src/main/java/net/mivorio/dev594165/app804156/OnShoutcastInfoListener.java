/*
 * Callback of MetadataFetchTask, called once per fetch.
 */
package net.mivorio.dev594165.app804156;

/** Told, on the main thread, of a live stream's status; null when it could not be fetched. */
public interface OnShoutcastInfoListener {

    void onShoutcastInfo(StreamMetadata info);
}

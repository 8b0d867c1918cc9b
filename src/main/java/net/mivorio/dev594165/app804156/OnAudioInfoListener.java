/*
 * Callback of ItemMetadataTask; receivers tell a Tag from an exception by its type.
 */
package net.mivorio.dev594165.app804156;

/**
 * Told, on the main thread, of a file's tags: a Tag, or the exception that stopped them being
 * read.
 */
public interface OnAudioInfoListener {

    void onAudioInfo(Object result);
}

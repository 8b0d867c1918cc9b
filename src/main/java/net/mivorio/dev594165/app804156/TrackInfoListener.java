/*
 * Callback through which a fetch hands a file track's tag details back to its caller.
 */
package net.mivorio.dev594165.app804156;

/** Told of a file track's info; null when there is none. */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}

/*
 * Holds the listener counts, bitrate and song title read from a stream server, plus one shared
 * instance that means no status.
 */
package net.mivorio.dev594165.app804156;

/**
 * A live stream's status as its SHOUTcast server reports it. empty() is one shared instance that
 * stands for no status, so callers compare with it by reference.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    // Non-zero while the stream is online
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as "", so a fresh instance, EMPTY included, gives no title instead of null.
     */
    String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}

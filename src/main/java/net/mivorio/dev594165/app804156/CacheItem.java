/*
 * A plain serializable record with public fields. AudioCacheMap creates its instances and changes
 * them in place, and they are saved and parceled inside the map's HashMap.
 */
package net.mivorio.dev594165.app804156;

import java.io.Serializable;

/** One entry of the cache map: where the source's file is, whether it is there, and its state. */
public class CacheItem implements Serializable {

    /**
     * A fixed id keeps saved files loadable across compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Download states set by AudioCacheService, and playback states set by the screens for the
     * row of the track the player holds.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    // True once the file at filePath holds the whole download
    public boolean cached;
    public Status status = Status.NONE;
    /**
     * "" rather than null, so getPartialPath can test its length.
     */
    public String filePath = "";
    // Saved playback progress, reset to 0 by a restart
    public int progress;

    /** An entry for a source the map does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

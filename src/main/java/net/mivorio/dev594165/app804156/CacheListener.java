/*
 * AudioCacheMap calls this on every setStatus, after storing the new status.
 */
package net.mivorio.dev594165.app804156;

/** Told of each status set in the cache map. */
public interface CacheListener {

    void setStatus(String sourceFilename, CacheItem.Status status);
}

/*
 * AudioCacheMap implements these calls over per-source entries. Getters answer defaults for an
 * unknown source, setters create its entry first, and setListener keeps one CacheListener that is
 * told of status sets.
 */
package net.mivorio.dev594165.app804156;

/** The cache map's interface, keyed by source URI; AudioCacheService passes it through to its map. */
public interface AsyncLoadTask {

    boolean isCached(String sourceFilename);

    boolean hasItem(String sourceFilename);

    CacheItem getItem(String sourceFilename);

    String getPartialPath(String sourceFilename);

    String getFilePath(String sourceFilename);

    CacheItem.Status getStatus(String sourceFilename);

    void setProgress(String sourceFilename, int progress);

    void setProgressWithStatus(String sourceFilename, int progress, CacheItem.Status status);

    void setFilePath(String sourceFilename, String filePath);

    void setStatus(String sourceFilename, CacheItem.Status status);

    void setAvailable(String sourceFilename, boolean available);

    /**
     * Only computes a path; setFilePath is what records it on the entry.
     */
    String generatePath(String sourceFilename);

    String getCacheDirectory();

    void setListener(CacheListener listener);
}

/*
 * Two process-wide flags kept as static fields: code in the package may change them directly, and
 * any code reads them through the getters.
 */
package net.mivorio.dev594165.app804156;

/** Cache settings; both on unless a setting turns them off. */
public final class CachePreferences {

    // Whether tracks may be downloaded into the cache and cached files kept
    static boolean cacheEnabled = true;
    // Whether queued downloads are resumed without being asked again
    static boolean autoDownloadEnabled = true;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}

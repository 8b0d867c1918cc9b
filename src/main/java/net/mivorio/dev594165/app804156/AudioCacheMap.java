/*
 * Holds the entries in a HashMap keyed by source URI. Reads go through getItem, which never
 * inserts, and writes go through entry, which inserts a default CacheItem first, so lookups alone
 * never grow the map. Paths come from the source's hash under an audio folder in the temp
 * directory, the partial path adds FileDownloader's suffix, and status writes are forwarded to one
 * optional listener. Parceling carries only the HashMap.
 */
package net.mivorio.dev594165.app804156;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache index: one CacheItem per source URI. A setter creates the entry of a source it does
 * not hold; getters answer "", false, Status.NONE or CacheItem.empty() for such a source. It
 * travels in intents as a parcelable and is written to its file by AudioCacheSaver.
 */
public class AudioCacheMap implements AsyncLoadTask, Parcelable {

    /** Shared empty map; AudioCacheService swaps it for a fresh one before using it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so AudioCacheSaver can write the raw HashMap; the constructor keeps the
     * reference it is given rather than a copy.
     */
    final HashMap<String, CacheItem> items;
    /**
     * Not parceled, so a map rebuilt from a parcel or a file has no listener until setListener is
     * called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(final HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Get-or-create for the setters: the first set on an unknown source adds an entry with status
     * NONE, path "", cached false and progress 0.
     */
    private CacheItem entry(final String sourceFilename) {
        CacheItem item = items.get(sourceFilename);
        if (item == null) {
            item = new CacheItem();
            items.put(sourceFilename, item);
        }
        return item;
    }

    @Override
    public boolean isCached(final String sourceFilename) {
        return getItem(sourceFilename).cached;
    }

    @Override
    public boolean hasItem(final String sourceFilename) {
        return items.containsKey(sourceFilename);
    }

    @Override
    public CacheItem getItem(final String sourceFilename) {
        CacheItem item = items.get(sourceFilename);
        // The empty item is new on each call and never stored, so changing it does not change the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    /** The file FileDownloader writes until the download is whole, "" without a file path. */
    @Override
    public String getPartialPath(final String sourceFilename) {
        String filePath = getFilePath(sourceFilename);
        // Example: a file path of ".../audio/1a2b" gives ".../audio/1a2b.part".
        return filePath.length() > 0 ? filePath + FileDownloader.PARTIAL_SUFFIX : "";
    }

    @Override
    public String getFilePath(final String sourceFilename) {
        return getItem(sourceFilename).filePath;
    }

    @Override
    public CacheItem.Status getStatus(final String sourceFilename) {
        return getItem(sourceFilename).status;
    }

    @Override
    public void setProgress(final String sourceFilename, final int progress) {
        entry(sourceFilename).progress = progress;
    }

    @Override
    public void setProgressWithStatus(final String sourceFilename, final int progress, final CacheItem.Status status) {
        // Both steps create the entry if it is missing; only the status step reaches the listener.
        setProgress(sourceFilename, progress);
        setStatus(sourceFilename, status);
    }

    @Override
    public void setFilePath(final String sourceFilename, final String filePath) {
        entry(sourceFilename).filePath = filePath;
    }

    /** Every status set is told to the listener, whether or not it changed. */
    @Override
    public void setStatus(final String sourceFilename, final CacheItem.Status status) {
        entry(sourceFilename).status = status;
        if (listener != null)
            listener.setStatus(sourceFilename, status);
    }

    @Override
    public void setAvailable(final String sourceFilename, final boolean available) {
        entry(sourceFilename).cached = available;
    }

    /** The same source always gets the same file name, so a new download replaces the old file. */
    @Override
    public String generatePath(final String sourceFilename) {
        // Integer.toHexString treats the hash as unsigned, so a hashCode of 255 gives "ff" and one
        // of -1 gives "ffffffff".
        return new File(getCacheDirectory(), Integer.toHexString(sourceFilename.hashCode())).getPath();
    }

    /**
     * The map has no Context, so it takes the app's cache directory from java.io.tmpdir, which
     * Android points there when the app starts.
     */
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    // The entries travel as one serialized HashMap; the listener stays behind
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Written as a Serializable, so CacheItem has to stay Serializable for parcels as well as
        // for the saved file.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(final Parcel in) {
            // Wraps the deserialized HashMap directly, with no listener set.
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}

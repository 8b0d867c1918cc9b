/*
 * Runs on the IntentService worker thread. It deserializes a HashMap from the named private file
 * and wraps it in an AudioCacheMap, then broadcasts the outcome with the filename echoed so a
 * receiver can match it to its request. Any failure other than a missing file gives ERROR.
 */
package net.mivorio.dev594165.app804156;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the FILENAME extra in the app's private files and answers LOADED with
 * the map, or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
        AudioCacheMap map;
        try {
            ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
            try {
                // The cast is unchecked, so a file holding another type throws ClassCastException
                // here, which the general catch turns into ERROR.
                map = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
            } finally {
                // Closing the object stream in finally also closes the file stream that
                // openFileInput opened.
                in.close();
            }
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (Exception e) {
            // null marks the failure, and the check below picks ERROR from it.
            map = null;
        }
        Intent response = new Intent();
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("net.mivorio.dev594165.app804156.extra.FILENAME", filename);
        if (map != null) {
            response.setAction("net.mivorio.dev594165.app804156.AudioCacheLoader.broadcast.LOADED");
            response.putExtra("net.mivorio.dev594165.app804156.extra.AUDIO_CACHE", map);
        } else
            response.setAction("net.mivorio.dev594165.app804156.AudioCacheLoader.broadcast.ERROR");
        sendBroadcast(response);
    }
}

/*
 * Serializes the map's raw HashMap, not the AudioCacheMap, into the named private file, replacing
 * what the file held. It then broadcasts the outcome with the filename echoed. The loader reads
 * back a HashMap and wraps it, so both sides must keep to writing just items.
 */
package net.mivorio.dev594165.app804156;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the FILENAME extra in the app's private files and answers SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("net.mivorio.dev594165.app804156.extra.AUDIO_CACHE");
        // Starts as SAVED and switches only on an IOException from opening, writing or closing the
        // file.
        String action = "net.mivorio.dev594165.app804156.AudioCacheSaver.broadcast.SAVED";
        try {
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                // Writing items rather than the map keeps the file readable by AudioCacheLoader,
                // which casts what it reads to a HashMap.
                out.writeObject(map.items);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            action = "net.mivorio.dev594165.app804156.AudioCacheSaver.broadcast.ERROR";
        }
        Intent response = new Intent();
        response.setAction(action);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("net.mivorio.dev594165.app804156.extra.FILENAME", filename);
        sendBroadcast(response);
    }
}

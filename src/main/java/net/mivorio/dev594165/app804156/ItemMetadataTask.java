/*
 * Runs MediaMetadataRetriever on the first URL in the background step and passes the resulting
 * Tag, or the RuntimeException that stopped it, to the listener given at construction.
 */
package net.mivorio.dev594165.app804156;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file at the given URL and hands the listener a Tag on the main
 * thread, or the exception that stopped the reading.
 */
public class ItemMetadataTask extends TrackInfoTask<String, Object> {

    private final OnAudioInfoListener listener;

    public ItemMetadataTask(final OnAudioInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read, and the empty header map adds no request headers; a source
            // that cannot be opened makes setDataSource throw a RuntimeException, which is
            // returned rather than thrown.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new Tag(retriever);
        } catch (RuntimeException e) {
            return e;
        } finally {
            try {
                // Runs on success and failure alike, and only after the Tag has been constructed,
                // so whatever Tag reads from the retriever is read before the release.
                retriever.release();
            } catch (IOException e) {
                // Nothing more is read from it
            }
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        listener.onAudioInfo(result);
    }
}

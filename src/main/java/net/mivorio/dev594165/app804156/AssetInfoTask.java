/*
 * Extracts tags off the main thread. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and builds a Tag from it, returning either the Tag or the
 * RuntimeException that stopped it as one Object; onPostExecute passes that Object on unchanged,
 * so the listener must tell the two apart by type.
 */
package net.mivorio.dev594165.app804156;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file, given as its open descriptor, and hands the listener a Tag on
 * the main thread, or the exception that stopped the reading. The descriptor is closed after.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Object> {

    private final OnAudioInfoListener listener;

    public AssetInfoTask(final OnAudioInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length restrict reading to this asset's range, because the descriptor
            // can point into a larger file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new Tag(retriever);
        } catch (RuntimeException e) {
            return e;
        } finally {
            try {
                // The retriever is released before the descriptor is closed; an IOException from
                // close does not change the returned result.
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing more is read from either
            }
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        listener.onAudioInfo(result);
    }
}

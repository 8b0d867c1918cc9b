/*
 * Fetches a server's status line in the background step, parses its seven comma-separated fields
 * into a StreamMetadata and delivers it, or null, to the OnShoutcastInfoListener given at
 * construction. doInBackground derives the page address from the stream URL, reads the whole body,
 * strips tags and splits it. Every failure it expects becomes null rather than an exception. The
 * connection is disconnected on every path.
 */
package net.mivorio.dev594165.app804156;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page, whose body is one line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * and hands it to the listener on the main thread, or null when the page can't be had or read.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    /** Told of a fetch's result, and of the source text of one that failed with its code. */
    public interface DownloadListener {
        void onInfoLoaded(StreamMetadata metadata);

        void onSourceUpdated(String source, int code);
    }

    private final OnShoutcastInfoListener listener;

    public MetadataFetchTask(final OnShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(final String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            // The page sits at the server's root, whatever the stream's path
            connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // The server sends the page rather than the stream only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body throws NoSuchElementException, which is caught
            // below.
            String page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            // The song title is last and may itself hold commas
            String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            // A body with fewer than six commas, such as an error page, gives null rather than a
            // half-filled result.
            if (values.length < 7)
                return null;
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            // Unlike the numbers, the title is not trimmed on its own; from 3,1,10,50,7,128,Artist
            // - Song, Live it is "Artist - Song, Live".
            metadata.songTitle = values[6];
            return metadata;
        } catch (IOException | NoSuchElementException | NumberFormatException e) {
            // Unreachable, empty, or with a value that is no number
            return null;
        } finally {
            // connection is still null when the URL is malformed (MalformedURLException is an
            // IOException), hence the check.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        listener.onShoutcastInfo(metadata);
    }
}

/*
 * Runs downloads on the IntentService's single worker thread, so requests queue and run in order.
 * The two volatile fields link that thread to the main thread: onHandleIntent records the source
 * it is fetching, and onStartCommand, which runs on the main thread before queuing, sets cancelled
 * when a CANCEL names that source. The copy loop checks the flag between buffers. A response is
 * checked for HTTP 200 and an allowed MIME type before any byte is written, and every path ends in
 * one outcome broadcast.
 */
package net.mivorio.dev594165.app804156;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one download at a time, and answers with
 * FileDownloader broadcasts: DOWNLOADING once the response is accepted, then DOWNLOADED (with
 * AUTOPLAY passed through), CANCELLED or ERROR (with ERROR_MESSAGE). The body goes to TO_PATH
 * plus PARTIAL_SUFFIX and is renamed to TO_PATH only when whole.
 */
public class FileDownloader extends IntentService {

    static final String PARTIAL_SUFFIX = ".part";

    // Source being fetched, and whether a CANCEL asked to stop it
    private volatile String downloading;
    /**
     * Cleared at the start of each download, so a cancel aimed at an earlier download does not
     * carry over.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** CANCEL acts here at once on the running download, then passes through the queue as a no-op. */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Only a CANCEL for the running source counts; one for a source still in the queue is
        // dropped, and that download still runs.
        if ("net.mivorio.dev594165.app804156.FileDownloader.action.CANCEL".equals(intent.getAction())
                && intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI").equals(downloading))
            cancelled = true;
        // Passed on to the queue anyway, where onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ("net.mivorio.dev594165.app804156.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        final String sourceFilename = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI");
        final String destinationFilename = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.TO_PATH");
        final File partial = new File(destinationFilename + PARTIAL_SUFFIX);
        // Set before connecting, so a CANCEL that arrives during the request already matches.
        downloading = sourceFilename;
        cancelled = false;
        HttpURLConnection connection = null;
        // Every answer names the request's source and destination
        Intent response = new Intent();
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", sourceFilename);
        response.putExtra("net.mivorio.dev594165.app804156.extra.TO_PATH", destinationFilename);
        try {
            connection = (HttpURLConnection) new URL(sourceFilename).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("net.mivorio.dev594165.app804156.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            // The MIME type without parameters such as charset
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptables = intent
                    .getStringArrayListExtra("net.mivorio.dev594165.app804156.extra.UNACCEPTABLE_MIME_TYPES");
            // Example: a Content-Type of "text/html; charset=utf-8" gives "text/html", rejected if
            // that is listed; with no header the type is the string "null".
            if (unacceptables != null && unacceptables.contains(mimeType))
                throw new IOException("Unacceptable MIME type " + mimeType + " from " + sourceFilename);
            // Sent as a copy so this action is not left on response, which is sent again at the
            // end with the outcome.
            sendBroadcast(new Intent(response)
                    .setAction("net.mivorio.dev594165.app804156.FileDownloader.broadcast.DOWNLOADING"));
            InputStream in = connection.getInputStream();
            // Opening the stream replaces any earlier partial file.
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel stops the copy within one
                // 8192-byte buffer, once a blocked read returns.
                while (!cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }
            // A cancelled body is deleted and never renamed, so the destination only ever receives
            // a whole download.
            if (cancelled) {
                partial.delete();
                response.setAction("net.mivorio.dev594165.app804156.FileDownloader.broadcast.CANCELLED");
            } else if (partial.renameTo(new File(destinationFilename))) {
                response.setAction("net.mivorio.dev594165.app804156.FileDownloader.broadcast.DOWNLOADED");
                // AUTOPLAY is echoed only on success, and defaults to false.
                response.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY",
                        intent.getBooleanExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false));
            } else
                throw new IOException("Unable to rename " + partial + " to " + destinationFilename);
        } catch (IOException e) {
            // MalformedURLException is an IOException too, so a bad FROM_URI also ends here as
            // ERROR, and any partial file is removed.
            partial.delete();
            response.setAction("net.mivorio.dev594165.app804156.FileDownloader.broadcast.ERROR");
            // e.toString() gives the class and the message, such as "java.io.IOException: 404 Not
            // Found".
            response.putExtra("net.mivorio.dev594165.app804156.extra.ERROR_MESSAGE", e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            // Cleared so that a CANCEL arriving between downloads matches nothing.
            downloading = null;
        }
        // Exactly one outcome broadcast per request, following DOWNLOADING whenever the checks
        // passed.
        sendBroadcast(response);
    }
}

/*
 * An AsyncTask that deletes only the first path given to execute and hands the boolean from
 * File.delete to the callback in onPostExecute.
 */
package net.mivorio.dev594165.app804156;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given file off the main thread and tells the callback, on the main thread, whether it went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // False both when the file is missing and when it could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}

/*
 * Runs one file deletion on an AsyncTask and hands the outcome to a callback on the main thread.
 */
package com.talveno.msokoto18;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. File.delete returns false when nothing was deleted, for
        // example when the file is already gone.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // onPostExecute runs on the main thread, so the callback does too.
        this.callback.onDeleted(result);
    }
}

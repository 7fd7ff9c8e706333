/*
 * One-shot AsyncTask that deletes files on a background thread and reports a single success flag
 * to its callback.
 */
package com.mivorio.dev628627.app955116;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the callback hears on the main thread whether all
 * of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all, the result is true.
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried. Example: with three paths and the
            // second one missing, the result is false, yet the first and third are still deleted.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onDeleted(success);
    }
}

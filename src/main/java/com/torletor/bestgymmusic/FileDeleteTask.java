/*
 * Runs File.delete on each given path on AsyncTask's background thread, then hands one combined
 * result to an optional callback on the UI thread.
 */
package com.torletor.bestgymmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background, then tells its
 * callback whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= doesn't short-circuit, so every path is tried even after one fails; a missing
            // file counts as a failure, and no paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}

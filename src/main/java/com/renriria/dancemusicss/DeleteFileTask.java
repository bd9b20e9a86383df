/*
 * Runs File.delete for each given path on AsyncTask's background thread, then passes the combined
 * result to the callback on the main thread.
 */
package com.renriria.dancemusicss;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean status);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;

        for (String path : paths) {
            // delete() comes first, so every path is tried even after a failure. One failure makes
            // the result false, and no paths at all give true.
            deleted = new File(path).delete() && deleted;
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}

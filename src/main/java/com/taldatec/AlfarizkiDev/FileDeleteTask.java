package com.taldatec.AlfarizkiDev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. The callback hears true when none of them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allGone = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                allGone = false;
            }
        }
        return allGone;
    }

    @Override
    protected void onPostExecute(Boolean allGone) {
        callback.onResult(allGone);
    }
}

package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, since a delete may touch slow storage, and reports the
 * result back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onDeleteResult(success);
    }
}

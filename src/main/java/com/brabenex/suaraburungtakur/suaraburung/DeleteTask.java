/*
 * Deletes each given path on a background thread and passes a single all-gone result to the
 * optional callback once the task finishes.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            // The result of delete is ignored: a path counts as gone if it no longer exists
            // afterwards, so a path that never existed still counts as success.
            file.delete();
            if (file.exists())
                gone = false;
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleteFinished(success);
    }
}

/*
 * Lets the folder list hand a batch request's storage access result on to the callback it was
 * built with. onAccessResult only forwards the flag, unchanged.
 */
package app.batch;

import app.batch.dialog.BatchBaseActivity;

import com.pelreren.musictageditor.MainActivity;

/**
 * Passes the storage access result of a batch request from the folder list on to its callback.
 */
public class PermissionCheck implements BatchBaseActivity.PermissionResultCallback {
    public final MainActivity activity;
    public final BatchBaseActivity.PermissionResultCallback callback;

    public PermissionCheck(MainActivity activity, BatchBaseActivity.PermissionResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onAccessResult(boolean z) {
        this.callback.onAccessResult(z);
    }
}

/*
 * Finishes the delete of a file that was already missing once its path has been scanned. The row
 * is removed from the results only if the activity is still reachable through the weak reference,
 * and the delete-succeeded toast is shown either way.
 */
package com.pelreren.musictageditor.activity;

import android.widget.Toast;

import com.pelreren.musictageditor.R;

public class ScanDoneRunnable implements Runnable {
    public final ScanCompletedListener scanListener;

    public ScanDoneRunnable(ScanCompletedListener scanListener) {
        this.scanListener = scanListener;
    }

    @Override
    public void run() {
        SearchMediaActivity activity = (SearchMediaActivity) scanListener.activityRef.get();
        if (activity != null) {
            SearchMediaActivity.removeItem(activity, scanListener.menuListener.position, scanListener.menuListener.info);
        }
        Toast.makeText(scanListener.menuListener.adapter.activity.getApplicationContext(),
                R.string.msg_deletefile_ok, Toast.LENGTH_LONG).show();
    }
}

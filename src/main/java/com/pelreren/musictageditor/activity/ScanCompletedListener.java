/*
 * Takes the media scanner's completion for the path of a file that no longer exists and posts a
 * ScanDoneRunnable to the activity's handler, so the list change and toast run on the handler's
 * thread rather than the scanner's callback thread.
 */
package com.pelreren.musictageditor.activity;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

    public final WeakReference activityRef;
    public final ItemMenuListener menuListener;

    public ScanCompletedListener(ItemMenuListener menuListener, WeakReference activityRef) {
        this.menuListener = menuListener;
        this.activityRef = activityRef;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        menuListener.adapter.activity.handler.post(new ScanDoneRunnable(this));
    }

}

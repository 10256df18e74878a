/*
 * Reacts to the progress of the file delete started by DeleteConfirmListener. A wait dialog is
 * shown when the task begins. When it ends, a finished task updates the media store, deletes
 * history for the path and drops the row, while a failed one only reports its message. The
 * activity is read through a weak reference at the end, so row removal and dialog dismissal are
 * skipped if it is gone, while the toasts use the application context saved at construction.
 */
package com.pelreren.musictageditor.activity;

import android.content.Context;
import android.widget.Toast;

import app.download.FileTask;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.TagsDbHelper;
import com.pelreren.musictageditor.Util.Util;

import java.lang.ref.WeakReference;

public class DeleteResultListener implements FileTask.OperationCallback {
    public final WeakReference activityRef;
    public final DeleteConfirmListener owner;
    public Context context;

    public DeleteResultListener(DeleteConfirmListener owner, WeakReference activityRef) {
        this.owner = owner;
        this.activityRef = activityRef;
        this.context = owner.menuListener.adapter.activity.getApplicationContext();
    }

    @Override
    public void onBegin() {
        owner.menuListener.adapter.activity.showMessageDialog(R.string.title_progressdialog_deletefile, R.string.msg_progressdialog_wait);
    }

    @Override
    public void onEnd(FileTask task) {
        // May be null once the activity has been collected; both uses below check for it.
        SearchMediaActivity activity = (SearchMediaActivity) activityRef.get();
        if (task.finished) {
            // When deleteMediaByPath returns zero or less, the path is scanned instead, with no
            // completion callback.
            if (Util.deleteMediaByPath(context, owner.menuListener.info.path) <= 0) {
                Util.scanFile(context, owner.menuListener.info.path, null);
            } else {
                String path = owner.menuListener.info.path;
            }
            TagsDbHelper.HistoryDbSession.deleteHistoryByPath(context.getApplicationContext(), owner.menuListener.info.path);
            if (activity != null) {
                ItemMenuListener cl = owner.menuListener;
                SearchMediaActivity.removeItem(activity, cl.position, cl.info);
            }
            Toast.makeText(context, R.string.msg_deletefile_ok, Toast.LENGTH_LONG).show();
        } else if (task.failed) {
            Toast.makeText(context, task.getMessage(R.string.msg_deletefile_fail), Toast.LENGTH_LONG).show();
        }
        if (activity != null) {
            activity.dismissMessageDialog();
        }
    }
}

/*
 * Confirms a delete from the song overflow menu by starting a FileTask DELETE of the menu's file
 * and dismissing the dialog. The task is stored in the activity's treeRequest, and its progress
 * goes to a DeleteResultListener that holds the activity only weakly.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;

import app.download.FileTask;

import java.lang.ref.WeakReference;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final ItemMenuListener menuListener;

    public DeleteConfirmListener(ItemMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WeakReference mainRef = new WeakReference(menuListener.adapter.activity);
        menuListener.adapter.activity.treeRequest = new FileTask(
                menuListener.adapter.activity,
                16,
                menuListener.file,
                null,
                FileTask.OperationType.DELETE,
                false,
                new DeleteResultListener(this, mainRef));
        dialog.dismiss();
    }
}

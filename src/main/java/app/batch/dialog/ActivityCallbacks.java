/*
 * Contract between a song list and the screen that hosts it. The list calls requestDeleteFile with
 * the song and a DeleteCallback. The screen later calls onDeleted with the FileTask, which has
 * either finished or failed.
 */
package app.batch.dialog;

import android.content.Context;

import app.download.FileTask;

import com.pelreren.musictageditor.Object.MusicInfo;

/**
 * Implemented by the screens that can delete a song file for their lists: they confirm, run the
 * delete and report its end to the callback.
 */
public interface ActivityCallbacks {
    void requestDeleteFile(MusicInfo musicInfo, DeleteCallback callback);

    interface DeleteCallback {
        /**
         * Called with the application context when the delete task ends; the task tells whether
         * it finished or failed.
         */
        void onDeleted(Context context, FileTask task);
    }
}

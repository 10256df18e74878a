/*
 * Finishes a file deletion started for one song. On success it updates the media store, clears the
 * path's tag history, removes the row if the fragment still exists and shows a toast. On failure
 * it shows the task's message; in any other state it does nothing.
 */
package app.callback;

import android.content.Context;
import android.widget.Toast;

import app.batch.dialog.ActivityCallbacks;
import app.download.FileTask;

import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.TagsDbHelper;
import com.pelreren.musictageditor.Util.Util;

import java.lang.ref.WeakReference;

public class DeleteFileCallback implements ActivityCallbacks.DeleteCallback {
    public final MusicInfo music;
    public final int position;
    public final WeakReference viewRef;

    public DeleteFileCallback(SongFragment view, WeakReference viewRef, MusicInfo music, int position) {
        this.viewRef = viewRef;
        this.music = music;
        this.position = position;
    }

    @Override
    public void onDeleted(Context context, FileTask task) {
        // The fragment is held weakly and may be gone by the time the task ends; in that case only
        // the row removal is skipped.
        SongFragment fragment = (SongFragment) this.viewRef.get();
        Toast toast;
        if (task.finished) {
            // If removing the path from the media store reports no rows, the path is scanned
            // instead.
            if (Util.deleteMediaByPath(context, this.music.path) <= 0) {
                Util.scanFile(context, this.music.path, null);
            } else {
                String path = this.music.path;
            }
            // History removal uses the application context and runs even when the fragment is
            // gone.
            TagsDbHelper.HistoryDbSession.deleteHistoryByPath(context.getApplicationContext(), this.music.path);
            if (fragment != null) {
                SongFragment.removeSongFor(fragment, this.position, this.music);
            }
            toast = Toast.makeText(context, R.string.msg_deletefile_ok, Toast.LENGTH_LONG);
        } else if (task.failed) {
            toast = Toast.makeText(context, task.getMessage(R.string.msg_deletefile_fail), Toast.LENGTH_LONG);
        } else {
            // A task that is neither finished nor failed shows no toast.
            return;
        }
        toast.show();
    }

}

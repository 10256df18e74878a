/*
 * Delete callback that runs after a file task ends. On success it clears the song's media entry
 * and history record, drops the song from the main list and adapter, and shows a success toast. A
 * failed task shows the task's failure message instead; a task neither finished nor failed returns
 * without a toast. The list is changed only while the weakly held activity still exists.
 */
package app.songdetail.callbacks;

import android.content.Context;
import android.widget.Toast;

import app.batch.dialog.ActivityCallbacks;
import app.download.FileTask;

import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.TagsDbHelper;
import com.pelreren.musictageditor.Util.Util;

import java.lang.ref.WeakReference;

public class DeleteFileCallback implements ActivityCallbacks.DeleteCallback {
    public final MainActivity mainActivity;
    public final WeakReference activityRef;
    public final MusicInfo musicInfo;
    public final int position;

    public DeleteFileCallback(MainActivity mainActivity, WeakReference weakReference, MusicInfo musicInfo, int i) {
        this.mainActivity = mainActivity;
        this.activityRef = weakReference;
        this.musicInfo = musicInfo;
        this.position = i;
    }

    @Override
    public void onDeleted(Context context, FileTask fileOperationTask) {
        MainActivity mainActivity = (MainActivity) this.activityRef.get();
        Toast toast;
        if (fileOperationTask.finished) {
            // When no media row was removed (count 0 or less), the path is scanned instead.
            if (Util.deleteMediaByPath(context, this.musicInfo.path) <= 0) {
                Util.scanFile(context, this.musicInfo.path, null);
            } else {
                String str2 = this.musicInfo.path;
            }
            // History is deleted through the strongly held activity's context, so this step runs
            // even when the weak reference has been cleared.
            TagsDbHelper.HistoryDbSession.deleteHistoryByPath(this.mainActivity.getApplicationContext(), this.musicInfo.path);
            if (mainActivity != null) {
                int i;
                // The stored position is tried first. If it is out of range or holds another
                // object (checked by identity), the list is searched for the same instance. For
                // example, a song saved at 5 that has shifted to 4 after an earlier removal is
                // found at 4.
                if (this.position >= this.mainActivity.musicItems.size() || this.mainActivity.musicItems.get(this.position) != this.musicInfo) {
                    i = 0;
                    while (i < this.mainActivity.musicItems.size()) {
                        if (this.mainActivity.musicItems.get(i) == this.musicInfo) {
                            // List and adapter are cut at the same index to stay in step; if the
                            // song is not found, neither is touched.
                            mainActivity.musicItems.remove(i);
                            mainActivity.fileAdapter.removeItemAt(i);
                            break;
                        }
                    	i += 1;
                    }
                } else {
                    mainActivity.musicItems.remove(this.position);
                    mainActivity.fileAdapter.removeItemAt(this.position);
                }
            }
            toast = Toast.makeText(context, R.string.msg_deletefile_ok, Toast.LENGTH_LONG);
        } else if (!fileOperationTask.failed) {
            // Neither finished nor failed: no toast.
            return;
        } else {
            toast = Toast.makeText(context, fileOperationTask.getMessage(R.string.msg_deletefile_fail), Toast.LENGTH_LONG);
        }
        toast.show();
    }
}

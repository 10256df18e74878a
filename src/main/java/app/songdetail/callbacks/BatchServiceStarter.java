/*
 * File-task callback that, once the task has finished, writes the lyric file for the stored path
 * and tag through BatchService and then signals the done callback. A failed task signals done
 * without writing. A task that is neither finished nor failed signals nothing.
 */
package app.songdetail.callbacks;

import android.content.Context;

import app.download.FileTask;

import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.service.BatchService;

public class BatchServiceStarter implements FileTask.OperationCallback {
    public final Context context;
    public final String path;
    public final MusicTag.TextTag textTag;
    public final SongDetailActivity.DoneCallback finishCallback;

    public BatchServiceStarter(SongDetailActivity activity, Context context, String path, MusicTag.TextTag textTag, SongDetailActivity.DoneCallback finishCallback) {
        this.context = context;
        this.path = path;
        this.textTag = textTag;
        this.finishCallback = finishCallback;
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onEnd(FileTask fileOperationTask) {
        // finished is checked before failed, so a task flagged both ways still writes the file.
        if (fileOperationTask.finished) {
            BatchService.writeLrcFile(this.context, this.path, this.textTag, null);
            this.finishCallback.onDone();
        } else if (fileOperationTask.failed) {
            this.finishCallback.onDone();
        }
    }
}

/*
 * Tag-write callback for the song editor that shows a save progress dialog and picks the next step
 * once writing ends. On failure it requests access to a document tree and, once access is granted,
 * writes again with a nested callback that ends in a toast on a second failure. On success with a
 * temp file, it runs the temp-file step. Otherwise it records history, writes the lyric file when
 * that option applies, and closes the editor. Each result step checks the weakly held activity
 * first and does nothing once it is gone.
 */
package app.songdetail.callbacks;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.download.FileTask;

import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class SaveTagsCallback implements SongDetailActivity.TagWriteCallback {
    public final SongDetailActivity activity;
    public final WeakReference activityRef;
    public final MusicTag.TextTag textTag;
    public final Context context;

    public SaveTagsCallback(SongDetailActivity activity, WeakReference weakReference, MusicTag.TextTag textTag, Context context) {
        this.activity = activity;
        this.activityRef = weakReference;
        this.textTag = textTag;
        this.context = context;
    }

    @Override
    public void onStart() {
        this.activity.showMessageDialog(R.string.title_progressdialog_save, R.string.msg_progressdialog_wait);
    }

    @Override
    public void onFinish(boolean isSuccess, String message) {
        // When the weak reference is empty, no dialog is dismissed and nothing else happens.
        final SongDetailActivity activity = (SongDetailActivity) this.activityRef.get();
        if (activity != null) {
            activity.dismissMessageDialog();
            if (!isSuccess) {
                SongDetailActivity activity3 = this.activity;
                // A failed write is followed by a document-tree request (request code 16) for the
                // song's path, stored on the activity as treeRequest.
                activity3.treeRequest = new FileTask(activity3, 16, null, activity3.musicInfo.path, FileTask.OperationType.OPEN_DOCUMENT_TREE, true, new FileTask.OperationCallback() {
                    @Override
                    public void onBegin() {
                    }

                    @Override
                    public void onEnd(FileTask fileOperationTask) {
                        // The activity may be gone by the time the access request ends; if so, the
                        // outcome is dropped.
                        if (activityRef.get() != null) {
                            if (fileOperationTask.finished) {
                                // Access was granted: write again with true as the second
                                // argument, using a callback that only toasts if this write fails
                                // too.
                                SongDetailActivity.startWriteTags(SaveTagsCallback.this.activity, true, new SongDetailActivity.TagWriteCallback() {
                                    @Override
                                    public void onStart() {
                                        SaveTagsCallback.this.activity.showMessageDialog(R.string.title_progressdialog_save, R.string.msg_progressdialog_wait);
                                    }

                                    @Override
                                    public void onFinish(boolean z, String str) {
                                        final SongDetailActivity activity = (SongDetailActivity) activityRef.get();
                                        if (activity != null) {
                                            activity.dismissMessageDialog();
                                            if (!z) {
                                                // An empty error message falls back to the generic
                                                // update-failed text.
                                                Toast.makeText(SaveTagsCallback.this.activity.getBaseContext(), TextUtils.isEmpty(str) ? SaveTagsCallback.this.activity.getString(R.string.msg_tags_update_fail) : str, Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // History is added only after a successful write.
                                            SongDetailActivity.addHistoryIfChanged(SaveTagsCallback.this.activity, textTag);
                                            // With the .lrc save on (saveLrcFileWithTags) and a
                                            // lyric present, the lyric file is written before
                                            // finishing.
                                            if (Constant.saveLrcFileWithTags && StringUtils.isNotBlank(SaveTagsCallback.this.activity.musicInfo.textTags.lyrics)) {
                                                SongDetailActivity songDetailActivity = SaveTagsCallback.this.activity;
                                                SongDetailActivity.writeLrcFileOrAskAccess(songDetailActivity, activity, songDetailActivity.filePath, songDetailActivity.musicInfo.textTags, new SongDetailActivity.DoneCallback() {
                                                    @Override
                                                    public void onDone() {
                                                        activity.finish();
                                                    }
                                                });
                                            } else {
                                                activity.finish();
                                            }
                                        }
                                    }
                                });
                            } else if (fileOperationTask.failed) {
                                // The access request failed: show a toast built from the task's
                                // message with the update-failed string.
                                Toast.makeText(context, fileOperationTask.getMessage(R.string.msg_tags_update_fail), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                return;
            } else if (this.activity.tempFile != null) {
                (new SongDetailActivity.PrepareTempFileTask(activity, true, new SongDetailActivity.PrepareTempFileTask.ResultCallback() {
                    @Override
                    public void onResult(SongDetailActivity activity, String str, boolean z) {
                        // The temp-file step always ends by finishing the activity; a non-null
                        // string it returns is shown as a toast first.
                        if (str != null) {
                            Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
                        }
                        activity.finish();
                    }
                })).resume();
                return;
            } else {
                // Plain success: record history, and with the lrc option on and non-blank lyrics,
                // finish only from the done callback of the lyric write or access request. The
                // return below therefore skips the direct finish.
                SongDetailActivity.addHistoryIfChanged(this.activity, this.textTag);
                if (Constant.saveLrcFileWithTags && StringUtils.isNotBlank(this.activity.musicInfo.textTags.lyrics)) {
                    SongDetailActivity.writeLrcFileOrAskAccess(this.activity, activity, this.activity.filePath, this.activity.musicInfo.textTags, new SongDetailActivity.DoneCallback() {
                        @Override
                        public void onDone() {
                            activity.finish();
                        }
                    });
                    return;
                }
            }
            // Reached when the lyric step does not apply.
            activity.finish();
        }
    }
}

/*
 * Finishes a single-file rename that needed document-tree access. When the grant task finished,
 * the file is moved with BatchService.moveFile, the tag history follows on success, and a toast
 * reports the outcome. A failed grant only shows the failure toast. Both cases dismiss the rename
 * dialog, while a task that neither finished nor failed leaves it open.
 */
package app.batch.dialog;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.service.BatchService;

import app.download.FileTask;

import java.io.File;

public class RenameAccessCallback implements FileTask.OperationCallback {
    public final RenameClickListener clickListener;
    public final File target;
    public final long thumbId;
    public final int[] pendingScans;
    public final DialogInterface dialog;

    public RenameAccessCallback(RenameClickListener clickListener, File target, long thumbId, int[] pendingScans, DialogInterface dialog) {
        this.clickListener = clickListener;
        this.target = target;
        this.thumbId = thumbId;
        this.pendingScans = pendingScans;
        this.dialog = dialog;
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onEnd(FileTask task) {
        if (task.finished) {
            Toast toast;
            if (BatchService.moveFile(clickListener.activity, clickListener.file, target)) {
                BatchBaseActivity.saveTagsAsync(clickListener.activity,
                        clickListener.file.getAbsolutePath(),
                        target.getAbsolutePath());
                toast = Toast.makeText(clickListener.activity, R.string.msg_file_rename_ok, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(clickListener.activity, R.string.msg_file_rename_fail, Toast.LENGTH_LONG);
            }
            toast.show();
            // Both old and new paths are scanned even when the move failed. The shared
            // pendingScans count of 2 drops once per completed scan.
            MediaScannerConnection.scanFile(clickListener.activity,
                    new String[] {clickListener.file.getAbsolutePath(), target.getAbsolutePath()},
                    null, new RenameAccessScanListener(this));
        } else {
            if (!task.failed) {
                return;
            }
            Toast.makeText(clickListener.activity, R.string.msg_file_rename_fail, Toast.LENGTH_LONG).show();
        }

        dialog.dismiss();
    }
}

/*
 * Drives BatchBaseActivity.requestSdCardAccess as a chain. Each instance handles the first volume
 * of its list. When that task ends, it restarts the request with the remaining volumes and carries
 * granted forward.
 */
package app.batch.dialog;

import android.widget.Toast;

import app.download.FileTask;
import app.download.StorageVolume;

import java.util.List;

/**
 * Follows one document tree request of a list of volumes: once it is granted or has failed, the
 * next volume is asked for; after the last one the result callback runs with whether any access
 * was granted.
 */
public class SdCardAccessCallback implements FileTask.OperationCallback {
    public final BatchBaseActivity activity;
    public final boolean granted;
    public final List<StorageVolume> volumes;
    public final BatchBaseActivity.PermissionResultCallback callback;

    public SdCardAccessCallback(BatchBaseActivity activity, boolean granted, List<StorageVolume> volumes, BatchBaseActivity.PermissionResultCallback callback) {
        this.activity = activity;
        this.granted = granted;
        this.volumes = volumes;
        this.callback = callback;
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onEnd(FileTask task) {
        // A task neither finished nor failed is still waiting for the picker's result.
        if (!task.finished && !task.failed) {
            return;
        }
        if (task.failed && task.message != null) {
            Toast.makeText(task.context, task.message, Toast.LENGTH_LONG).show();
        }
        // subList(1, size) drops the volume just handled, and granted is OR-ed along the way. For
        // volumes [A, B], where A fails and B finishes, the final call gets true. The list must
        // hold at least the volume this task handled.
        BatchBaseActivity.requestSdCardAccess(this.activity, this.volumes.subList(1, this.volumes.size()), this.callback, this.granted || task.finished);
    }
}

/*
 * Scan-completion step for a rename done through document-tree access. It follows the same logic
 * as RenameScanCompletedListener but reads its state through RenameAccessCallback.
 */
package app.batch.dialog;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pelreren.musictageditor.SongDetailActivity;

import java.io.File;

public class RenameAccessScanListener implements MediaScannerConnection.OnScanCompletedListener {
    public final RenameAccessCallback accessCallback;

    public RenameAccessScanListener(RenameAccessCallback accessCallback) {
        this.accessCallback = accessCallback;
    }

    @Override
    public void onScanCompleted(String str, Uri uri) {
        // A thumbId of -1 or less skips the cleanup. Otherwise each scan decrements the shared
        // count, and after the second one the cached thumbId.jpg is deleted if no song has that id
        // anymore.
        if (this.accessCallback.thumbId > -1L) {
            this.accessCallback.pendingScans[0]--;
            if (this.accessCallback.pendingScans[0] == 0 &&
                !SongDetailActivity.songExistsById(this.accessCallback.clickListener.activity
                        .getApplicationContext(),
                    this.accessCallback.thumbId)) {
                long thumbId = this.accessCallback.thumbId;
                try {
                    File thumbFile = new File(
                        SongDetailActivity.getThumbsDir(),
                        thumbId + ".jpg");
                    if (thumbFile.exists()) {
                        thumbFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Only the scan of the new path updates the MusicInfo according to the three flags and
        // broadcasts refresh_list with handler_what 18. The old path's scan stops after the
        // cleanup step.
        if (str.equals(this.accessCallback.target.getAbsolutePath())) {
            if (this.accessCallback.clickListener.updatePath) {
                this.accessCallback.clickListener.info.path =
                    this.accessCallback.target.getAbsolutePath();
            }
            if (this.accessCallback.clickListener.updateTitle) {
                this.accessCallback.clickListener.info.title =
                    this.accessCallback.target.getName();
            }
            if (this.accessCallback.clickListener.reloadInfo) {
                BatchBaseActivity.loadSongInfo(this.accessCallback.clickListener.activity,
                    this.accessCallback.clickListener.info);
            }
            Intent intent = new Intent(
                "com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_list");
            intent.putExtra("handler_what", 18);
            this.accessCallback.clickListener.activity.sendBroadcast(intent);
        }
    }
}

/*
 * Called once for each scanned path after a plain rename, sharing pendingScans with
 * RenameClickListener. Thumbnail cleanup waits for the second call. The MusicInfo update and the
 * list refresh happen on the call for the new path, whichever scan finishes first.
 */
package app.batch.dialog;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pelreren.musictageditor.SongDetailActivity;

import java.io.File;

public class RenameScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    public final RenameClickListener clickListener;
    public final long thumbId;
    public final int[] pendingScans;
    public final File target;

    public RenameScanCompletedListener(RenameClickListener clickListener, long thumbId, int[] pendingScans, File target) {
        this.clickListener = clickListener;
        this.thumbId = thumbId;
        this.pendingScans = pendingScans;
        this.target = target;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Once both paths are scanned, drop the cached thumbnail if the song id is gone
        if (this.thumbId > -1L) {
            this.pendingScans[0]--;

            if (this.pendingScans[0] == 0) {
                boolean exists = SongDetailActivity.songExistsById(
                    this.clickListener.activity.getApplicationContext(),
                    this.thumbId
                );

                if (!exists) {
                    // The cached file is thumbId.jpg in the thumbs directory, e.g. 42.jpg. A
                    // lookup or delete error is printed and ignored.
                    long thumbId = this.thumbId;
                    try {
                        File thumbFile = new File(
                            SongDetailActivity.getThumbsDir(),
                            thumbId + ".jpg"
                        );

                        if (thumbFile.exists()) {
                            thumbFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // updatePath and updateTitle copy the new absolute path and the new file name. reloadInfo
        // then rereads MediaStore through loadSongInfo, which replaces the title again when a row
        // matches. The refresh_list broadcast carries handler_what 18.
        if (path.equals(this.target.getAbsolutePath())) {
            if (this.clickListener.updatePath) {
                this.clickListener.info.path = this.target.getAbsolutePath();
            }

            if (this.clickListener.updateTitle) {
                this.clickListener.info.title = this.target.getName();
            }

            if (this.clickListener.reloadInfo) {
                BatchBaseActivity.loadSongInfo(
                    this.clickListener.activity,
                    this.clickListener.info
                );
            }

            Intent intent = new Intent(
                "com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_list"
            );
            intent.putExtra("handler_what", 18);
            this.clickListener.activity.sendBroadcast(intent);
        }
    }
}

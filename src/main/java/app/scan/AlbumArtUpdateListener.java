/*
 * Runs when the media scanner finishes a tagged file. It looks up the album by that file's path
 * and, if forced replacement is on and art saving is enabled with image values, updates the album
 * art. The image is decoded scaled to the screen's shorter side. The original bytes are stored
 * when decoding kept the full size, and the scaled bitmap is stored otherwise. Any error text is
 * reported through the task.
 */
package app.scan;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.service.BatchService;

import java.util.Map;

public class AlbumArtUpdateListener implements MediaScannerConnection.OnScanCompletedListener {
    public final BatchService.MatchTask task;
    public final boolean saveArt;
    public final Map values;

    public AlbumArtUpdateListener(BatchService.MatchTask task, boolean saveArt, Map values) {
        this.task = task;
        this.saveArt = saveArt;
        this.values = values;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // A negative id means no album was found for the path, and nothing is done.
        long albumId = SongDetailActivity.findAlbumIdByPath(task.service, task.musicInfo.path);
        if (albumId >= 0 && Constant.forceReplaceAlbumArt) {
            String error = null;
            // When not empty, values must hold data, imgWidth, imgHeight and mimeType.
            if (saveArt && !values.isEmpty()) {
                byte[] data = (byte[]) values.get("data");
                int imgWidth = (Integer) values.get("imgWidth");
                int imgHeight = (Integer) values.get("imgHeight");
                String mimeType = (String) values.get("mimeType");
                // Both bounds use the shorter screen side; on a 1080x2340 screen, maxSide is 1080.
                int maxSide = Math.min(task.service.getResources().getDisplayMetrics().widthPixels,
                        task.service.getResources().getDisplayMetrics().heightPixels);
                Bitmap bitmap = BatchService.decodeSampledBitmap(task.service, data, imgWidth, imgHeight, maxSide, maxSide);
                // If decoding fails, nothing is written and error stays null, so no message is
                // reported.
                if (bitmap != null) {
                    // If the decoded bitmap is at least as large as the source, the raw bytes and
                    // MIME type are kept; a 3000x3000 image on that screen decodes smaller, so the
                    // bitmap branch runs instead.
                    if (data != null && data.length > 0 && imgWidth > 0 && imgHeight > 0 &&
                            imgWidth <= bitmap.getWidth() && imgHeight <= bitmap.getHeight() &&
                            !TextUtils.isEmpty(mimeType)) {
                        error = SongDetailActivity.updateAlbumArt(task.service.getApplicationContext(),
                                albumId, null, false, data, mimeType, task.service.mAlbumIdMap);
                    } else {
                        error = SongDetailActivity.updateAlbumArt(task.service.getApplicationContext(),
                                albumId, bitmap, false, null, null, task.service.mAlbumIdMap);
                    }
                }
            }
            // error stays null when the art was skipped, so only a real failure text gets
            // reported.
            if (!TextUtils.isEmpty(error)) {
                task.reportMessage("update albumart fail: " + error);
            }
        }
    }
}

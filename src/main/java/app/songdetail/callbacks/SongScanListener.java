/*
 * After the media scanner finishes, this looks up the song's album and, when one is found, may
 * rewrite its album art and then broadcasts a list refresh. All inputs come from the WriteTagsTask
 * it was built with: context, activity, bitmap, raw picture bytes, requested width and height, and
 * MIME type. When the album id lookup returns a negative value, it does nothing at all.
 */
package app.songdetail.callbacks;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant;

public class SongScanListener implements MediaScannerConnection.OnScanCompletedListener {
    public final SongDetailActivity.WriteTagsTask detail;

    public SongScanListener(SongDetailActivity.WriteTagsTask detail) {
        this.detail = detail;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        long new_album_id = this.detail.activity.getAlbumIdOf(this.detail.context);
        if (new_album_id >= 0) {
            // Art is rewritten only when this global flag is set and the task holds a bitmap;
            // otherwise only the broadcast goes out.
            if (Constant.forceReplaceAlbumArt) {
                String str;
                if (this.detail.bitmap != null) {
                    this.detail.bitmap.getWidth();
                    this.detail.bitmap.getHeight();
                    // The raw picture bytes are written only when the requested size fits inside the bitmap
                    if (this.detail.pictureBytes == null || this.detail.pictureBytes.length <= 0 || this.detail.width <= 0 || this.detail.height <= 0 || this.detail.width > this.detail.bitmap.getWidth() || this.detail.height > this.detail.bitmap.getHeight() || TextUtils.isEmpty(this.detail.mimeType)) {
                        // This falls back to the decoded bitmap, for example when a width of 600
                        // is requested from a bitmap 500 pixels wide, or when the MIME type is
                        // empty.
                        str = SongDetailActivity.updateAlbumArt(this.detail.context, new_album_id, this.detail.bitmap, false, null, null, null);
                    } else {
                        // Here the encoded bytes and their MIME type are passed in place of the
                        // bitmap.
                        str = SongDetailActivity.updateAlbumArt(this.detail.context, new_album_id, null, false, this.detail.pictureBytes, this.detail.mimeType, null);
                    }
                    TextUtils.isEmpty(str);
                }
            }
            // The receiver gets two ids: the one the activity already held and the one looked up
            // again after the scan from the same context.
            Intent intent = new Intent("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_list");
            intent.putExtra("song_id", this.detail.activity.songId);
            intent.putExtra("new_song_id", SongDetailActivity.getSongIdOf(this.detail.activity, this.detail.context));
            this.detail.context.sendBroadcast(intent);
        }
    }
}

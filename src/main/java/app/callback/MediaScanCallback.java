/*
 * Runs when the media scanner finishes with a path. On the fragment's handler thread, it then
 * removes the deleted song's row and shows the delete-success toast. The row removal goes through
 * the weak reference, while the toast uses the strongly held fragment.
 */
package app.callback;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.R;

import java.lang.ref.WeakReference;

public class MediaScanCallback implements MediaScannerConnection.OnScanCompletedListener {
    public final SongFragment fragment;
    public final MusicInfo music;
    public final int position;
    public final WeakReference viewRef;

    public MediaScanCallback(SongFragment fragment, WeakReference viewRef, int position, MusicInfo music) {
        this.fragment = fragment;
        this.viewRef = viewRef;
        this.position = position;
        this.music = music;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The scanner's callback is not tied to the handler's thread, so the list and toast work
        // is posted to the fragment's handler.
        this.fragment.handler.post(new Runnable() {
            @Override
            public void run() {
                // If the weakly held fragment has been collected, no row is removed, but the toast
                // can still show.
                SongFragment fragment1 = (SongFragment) MediaScanCallback.this.viewRef.get();
                if (fragment1 != null) {
                    SongFragment.removeSongFor(fragment1, MediaScanCallback.this.position, MediaScanCallback.this.music);
                }
                // The toast uses the strongly held fragment, so it is shown only while that
                // fragment is still attached.
                if (MediaScanCallback.this.fragment.isAdded()) {
                    Toast.makeText(MediaScanCallback.this.fragment.requireContext(), R.string.msg_deletefile_ok, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

/*
 * Runs when the media scanner finishes a file for a song. It counts down a counter shared by all
 * scans of that song, and once the count reaches zero and the song no longer exists by id, it
 * deletes the song's cached thumbnail. It then marks the path as scanned and sends a refresh once
 * the service has finished and no scan is still pending.
 */
package app.scan;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.service.BatchService;

import java.io.File;

public class AlbumArtCleanupListener implements MediaScannerConnection.OnScanCompletedListener {
    public final BatchService service;
    public final long songId;
    public final int[] remaining;

    public AlbumArtCleanupListener(BatchService service, long songId, int[] remaining) {
        this.service = service;
        this.songId = songId;
        this.remaining = remaining;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // A song id below 0 skips the cleanup, but the scan is still recorded below.
        if (songId > -1) {
            // The counter is shared by every listener created for the same song, so only the last
            // completion does the check.
            remaining[0]--;
            if (remaining[0] == 0) {
                if (!SongDetailActivity.songExistsById(service.getApplicationContext(), songId)) {
                    try {
                        File tempFile = new File(SongDetailActivity.getThumbsDir(), songId + ".jpg");
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Locks the map shared with the other scan listeners, so the write and the all-done check
        // happen as one step.
        synchronized (service.pendingScans) {
            service.pendingScans.put(path, true);
            if (service.finished && !service.pendingScans.containsValue(false)) {
                service.sendRefreshBroadcast();
            }
        }
    }
}

/*
 * Wraps an optional scan listener. It forwards the scan callback first, then records the path as
 * done and sends a refresh once the service has finished and no false entry is left.
 */
package app.scan;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pelreren.musictageditor.service.BatchService;

public class BatchScanListener implements MediaScannerConnection.OnScanCompletedListener {
    public final BatchService service;
    public final MediaScannerConnection.OnScanCompletedListener listener;

    public BatchScanListener(BatchService service, MediaScannerConnection.OnScanCompletedListener listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // With no inner listener, the scan is only recorded.
        if (listener != null) {
            listener.onScanCompleted(path, uri);
        }
        synchronized (service.pendingScans) {
            service.pendingScans.put(path, true);
            // Once this holds, every later completion sends another refresh.
            if (service.finished && !service.pendingScans.containsValue(false)) {
                service.sendRefreshBroadcast();
            }
        }
    }
}

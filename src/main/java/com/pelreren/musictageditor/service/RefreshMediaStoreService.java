/*
 * Refreshes the system media index. refreshMediaStore queues MediaStore audio rows whose file is
 * missing, plus every file that passes the filter on a walk of external storage volumes.
 * MediaScanner then feeds the queued paths one at a time to a MediaScannerConnection.
 * pendingPaths, totalCount and okCount are shared between the worker thread and the scanner
 * callbacks. enqueue opens the connection lazily, onMediaScannerConnected starts the first scan,
 * and each onScanCompleted removes its path and starts the next one. The worker polls until the
 * set drains or a stop is requested, waits for the disconnect, unregisters the progress receiver
 * and broadcasts the final counts.
 */
package com.pelreren.musictageditor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.scan.BaseBatchService;
import app.download.StorageVolume;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RefreshMediaStoreService extends BaseBatchService {
    public MediaScanner scanner;
    /**
     * Paths queued but not yet completed. The set is synchronized because the worker thread adds
     * to it while scanner callbacks remove from it; it also keeps a path from being queued twice
     * while it is still pending.
     */
    public Set<String> pendingPaths = Collections.synchronizedSet(new HashSet<>());
    /**
     * Counts accepted enqueues, while okCount counts completed scans; both are reset at the start
     * of each refresh.
     */
    public int totalCount;
    public int okCount;

    public final void refreshMediaStore() {
        // Resetting the shared state first matters because the service can run this method more
        // than once, and the new MediaScanner registers a fresh progress receiver.
        this.pendingPaths.clear();
        this.totalCount = 0;
        this.okCount = 0;
        this.scanner = new MediaScanner();

        this.notifier.postProgressNotification(getString(R.string.title_progressdialog_refresh_mediastore));

        File file;
        SystemClock.uptimeMillis();
        // scan based on music database
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                // check cancel condition
                if (isStopRequested()) {
                    break;
                }
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path)) {
                    file = new File(path);
                    // Only rows whose file is no longer on disk are queued from the database pass.
                    if (!file.exists()) {
                        file.getAbsolutePath();
                        scanner.enqueue(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // scan based on storage volumes
        Map<String, StorageVolume> storageVolumns = StorageVolume.getVolumes(getApplicationContext());
        ArrayList<String> externalVolumePaths = new ArrayList<>();
        // find external volumes
        synchronized (storageVolumns) {
            for (Map.Entry<String, StorageVolume> entry : storageVolumns.entrySet()) {
                String path = entry.getKey();
                StorageVolume volume = entry.getValue();
                if (volume.external) {
                    externalVolumePaths.add(path);
                }
            }
        }
        // scan external volumes
        for (String volumePath : externalVolumePaths) {
            // check cancel condition
            if (isStopRequested()) {
                break;
            }
            scanRecursively(new File(volumePath));
        }

        // check if finished
        final long kWaitInterval = 50;
        // Polls every 50 ms until every queued path has completed, or until isStopRequested() returns
        // true.
        while (!isStopRequested() && !pendingPaths.isEmpty()) {
            SystemClock.sleep(kWaitInterval);
        }

        // disconnect scanner if needed
        if (pendingPaths.isEmpty()) {
            scanner.disconnect();
        }
        // wait for disconnected
        final long kWaitInterval2 = 1000;
        // If nothing was ever queued, no connection exists and connected is already false, so this
        // loop exits at once.
        while (scanner.isConnected()) {
            SystemClock.sleep(kWaitInterval2);
        }
        // The receiver was registered in the MediaScanner constructor, so it must be unregistered
        // exactly once per refresh.
        unregisterReceiver(scanner.receiver);
        sendRefreshBroadcast();
        Intent extraIntent = new Intent("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_mediastore");
        extraIntent.putExtra("handler_what", 23);
        extraIntent.putExtra("service_name", this.serviceName);
        extraIntent.putExtra("ok_count", okCount);
        extraIntent.putExtra("total_count", totalCount);
        sendBroadcast(extraIntent);
        pendingPaths.size();
        SystemClock.uptimeMillis();
    }

    /**
     * Walks the tree depth-first, queuing plain files and recursing into directories, in the order
     * set by Constant.filesFirstNameAscComparator. A non-directory root is queued directly.
     */
    public final void scanRecursively(File parent) {
        // check cancel condition
        if (isStopRequested()) {
            return;
        }
        // do scan
        try {
            if (!parent.exists()) {
                return;
            }

            if (!parent.isDirectory()) {
                scanner.enqueue(parent.getAbsolutePath());
                return;
            }

            File[] children = parent.listFiles(Constant.audioFileFilter);
            if (children == null || children.length <= 0) {
                return;
            }

            Arrays.sort(children, Constant.filesFirstNameAscComparator);
            for (File child : children) {
                // check cancel condition
                if (isStopRequested()) {
                    return;
                }
                // recursive
                if (child.isDirectory()) {
                    scanRecursively(child);
                } else {
                    scanner.enqueue(child.getAbsolutePath());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        public MediaScannerConnection connection;
        public boolean scanPending;
        public boolean connected;
        public ProgressReceiver receiver;

        public class ProgressReceiver extends BroadcastReceiver {
            public long lastReport;
            public int lastOk;
            public int lastTotal;

            /**
             * Throttles updates: it skips when stopped, when the screen is off, when less than
             * 1000 ms have passed, or when the counts are unchanged. For example, a report at 5000
             * ms blocks a call at 5600 ms but allows one at 6000 ms if okCount has moved.
             */
            public final synchronized void reportProgress() {

                if (isStopRequested() ||
                        !isScreenOn() ||
                        SystemClock.uptimeMillis() - lastReport < 1000L ||
                        (lastOk == okCount && lastTotal == totalCount)) {
                    return;
                }

                int display = okCount;
                int total = totalCount;
                notifier.updateProgress(okCount, totalCount);
                Intent intent = new Intent("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_mediastore");
                intent.putExtra("handler_what", 22);
                intent.putExtra("service_name", serviceName);
                intent.putExtra("ok_count", okCount);
                intent.putExtra("total_count", totalCount);
                sendBroadcast(intent);
                lastOk = okCount;
                lastTotal = totalCount;
                lastReport = SystemClock.uptimeMillis();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // On an unlock the receiver tries to push a progress update right away, instead of
                // waiting for the next completed scan.
                if (intent.getAction().equals((Intent.ACTION_USER_PRESENT))) {
                    reportProgress();
                }
            }
        }

        private MediaScanner() {
            this.receiver = new ProgressReceiver();
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        }

        /**
         * Only one scanFile request is outstanding at a time. Before the connection is up, paths
         * just accumulate. After scanNext has reported an empty queue (scanPending true), a new
         * path restarts the chain.
         */
        public synchronized void enqueue(String path) {
            if (pendingPaths.contains(path)) {
                return;
            }

            pendingPaths.add(path);
            totalCount++;
            if (connection == null) {
                connection = new MediaScannerConnection(getApplicationContext(), MediaScanner.this);
                connection.connect();
            } else if (scanPending) {
                scanPending = false;
                scanNext();
            }
        }

        // Starts scanning one pending path; returns true when nothing is left to scan.
        public final boolean scanNext() {
            // Holding the set's own lock is required to iterate a synchronized set. The loop body
            // takes only the first element; that path stays in the set until onScanCompleted
            // removes it.
            synchronized (pendingPaths) {
                for (String path : pendingPaths) {
                    connection.scanFile(path, null);
                    return false;
                }
                return true;
            }
        }

        public synchronized void disconnect() {
            if (connected) {
                // connected is cleared right away, which is the flag the worker's disconnect wait
                // loop polls.
                connection.disconnect();
                connected = false;
            }
        }

        @Override
        public synchronized void onMediaScannerConnected() {
            connected = true;
            scanNext();
        }

        @Override
        public synchronized void onScanCompleted(String path, Uri uri) {
            okCount++;
            receiver.reportProgress();
            if (pendingPaths.contains(path)) {
                pendingPaths.remove(path);
            }
            pendingPaths.size();

            if (!isStopRequested()) {
                // When scanNext finds the set empty it returns true, and that value is stored in
                // scanPending so the next enqueue knows to restart scanning.
                scanPending = scanNext();
            } else {
                disconnect();
            }
        }

        public synchronized boolean isConnected() {
            return this.connected;
        }
    }

    public RefreshMediaStoreService() {
        super("RefreshMediaStoreService");
    }

    /**
     * Starts this service to refresh the media store.
     */
    public static void startRefresh(String serviceName, Context context,
                                    Class activityClass) {
        // The service is marked running before the start intent is sent.
        markRunning(serviceName);
        Intent intent = new Intent(context, RefreshMediaStoreService.class);
        intent.setAction("com.pelreren.musictageditor.Service.action.REFRESH_MEDIASTORE");
        intent.putExtra("service_name", serviceName);
        intent.putExtra("activity_class", activityClass);
        context.startService(intent);
    }

    @Override
    public void handleWork(Intent intent) {
        // Other actions are ignored, so the intent must carry the action set in startRefresh.
        if ("com.pelreren.musictageditor.Service.action.REFRESH_MEDIASTORE".equals(intent.getAction())) {
            refreshMediaStore();
        }
    }
}

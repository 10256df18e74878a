/*
 * Base class for intent services that run batch jobs. For each intent it reads the service name
 * and action, creates a notifier, holds a partial wake lock, runs handleWork, then closes the log
 * files and removes the name from the static registry. The registry maps each name to a stop flag:
 * markRunning adds an entry as false, and subclasses poll isStopRequested. writeLog and
 * logIgnoredSong create timestamped files in the given directory on first use. onCreate must have
 * made the wake lock before any intent is handled.
 */
package app.scan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import app.download.NotificationHelper;

import com.pelreren.musictageditor.Object.MusicInfo;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseBatchService extends IntentService {
    /**
     * Name to stop flag; true marks a service asked to stop, and removal means it has ended.
     */
    public static Map<String, Boolean> runningServices = Collections.synchronizedMap(new HashMap<String, Boolean>());
    public NotificationHelper notifier;
    public String serviceName;
    public String action;
    /**
     * Both writers are opened on first write and closed and nulled after each intent, so each
     * intent gets fresh files.
     */
    public FileWriter logWriter, ignoreWriter;
    /**
     * Holds the last group header written; it is reset when a new log file opens.
     */
    public String lastLogKey = "";
    public String logPath;
    public String ignorePath;

    public PowerManager.WakeLock wakeLock;
    public PowerManager powerManager;

    /**
     * Entries are written as false, which isStopRequested reports as no stop asked.
     */
    public static void markRunning(String serviceName) {
        runningServices.put(serviceName, false);
    }

    /**
     * Stays true while any entry exists, including services asked to stop that have not ended yet.
     */
    public static boolean isAnyRunning() {
        return !runningServices.isEmpty();
    }

    public BaseBatchService(String name) {
        super(name);
    }

    public abstract void handleWork(Intent intent);

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent does nothing at all, not even removing a registry entry.
        if (intent != null) {
            serviceName = intent.getStringExtra("service_name");
            action = intent.getAction();
            Class activityClass = (Class) intent.getSerializableExtra("activity_class");
            notifier = new NotificationHelper(this, activityClass);
            // The lock is not reference-counted, so one release frees it however many acquires
            // came before.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            // The work runs synchronously on the IntentService worker thread, so the writers are
            // closed only after it returns.
            this.handleWork(intent);
            try {
                if (logWriter != null) {
                    logWriter.flush();
                    logWriter.close();
                    logWriter = null;
                }
                if (ignoreWriter != null) {
                    ignoreWriter.flush();
                    ignoreWriter.close();
                    ignoreWriter = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Removing the entry marks the end; from then on isStopRequested returns true for this
            // name.
            runningServices.remove(serviceName);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    public synchronized void logIgnoredSong(String rootDir, MusicInfo musicInfo) {
        try {
            // The file is named once per intent as "ignore <yyyy-MM-dd> <HH_mm_ss>.log".
            if (ignoreWriter == null) {
                long currentTimeMillis = System.currentTimeMillis();
                String creationTime = new SimpleDateFormat("HH_mm_ss").format(new Date(currentTimeMillis));
                String creationDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(currentTimeMillis));
                ignorePath = rootDir + File.separator + "ignore " + creationDate + " " + creationTime + ".log";
                ignoreWriter = new FileWriter(ignorePath);
            }
            // Each song takes two lines: its path, then title, artist and album separated by tabs,
            // with null tags written as empty strings.
            ignoreWriter.write(musicInfo.path + "\n");
            ignoreWriter.write(StringUtils.defaultString(musicInfo.textTags.title) + "\t");
            ignoreWriter.write(StringUtils.defaultString(musicInfo.textTags.artist) + "\t");
            ignoreWriter.write(StringUtils.defaultString(musicInfo.textTags.album) + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void writeLog(String rootDir, String key, String message) {
        try {
            if (logWriter == null) {
                long currentTimeMillis = System.currentTimeMillis();
                String creationTime = new SimpleDateFormat("HH_mm_ss").format(new Date(currentTimeMillis));
                String creationDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(currentTimeMillis));
                logPath = rootDir + File.separator + creationDate + " " + creationTime + ".log";
                logWriter = new FileWriter(logPath);
                lastLogKey = "";
            }
            // A key is written only when it differs from the previous one, so the calls (A,m1),
            // (A,m2), (B,m3) produce the lines A, m1, m2, B, m3.
            if (!lastLogKey.equals(key)) {
                logWriter.write(key + "\n");
            }
            logWriter.write(message + "\n");
            lastLogKey = key;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isStopRequested() {
        // A name with no entry counts as asked to stop; only an entry set to false keeps the work
        // going.
        if (runningServices.containsKey(serviceName)) {
            return runningServices.get(serviceName);
        } else {
            return true;
        }
    }

    public boolean isScreenOn() {
        // Devices on API 20 and up use isInteractive; older ones fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    public void sendRefreshBroadcast() {
        Intent intent = new Intent("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_list");
        // Sent as an ordered broadcast, so receivers get it one at a time by priority, with 18 in
        // the extra.
        intent.putExtra("handler_what", 18);
        sendOrderedBroadcast(intent, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference-counted, which matches the single release in onHandleIntent.
        wakeLock.setReferenceCounted(false);
    }
}

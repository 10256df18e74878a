/*
 * Keeps a Service in the foreground with one notification whose title and progress are updated in
 * place. The constructor builds a launcher intent for the given class, creates a quiet
 * notification channel on Android O and later, and calls startForeground. updateProgress and
 * postProgressNotification then change the shared builder and post it again under the same id,
 * which replaces the notification already shown.
 */
package app.download;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelreren.musictageditor.R;

public class NotificationHelper {
    public Service service;
    /* 通知栏相关 */
    public NotificationCompat.Builder builder;
    /**
     * The process id is used as the notification id, so every call in this helper updates the same
     * notification.
     */
    public final int pid = android.os.Process.myPid();

    /* OREO 以上需要加通道 */
    @TargetApi(Build.VERSION_CODES.O)
    public NotificationChannel channel;

    @TargetApi(Build.VERSION_CODES.O)
    public NotificationHelper(Service service, Class cls) {
        this.service = service;

        String TAG = "NotificationBuilder " + cls;

        // 加入CategoryList，标识符换成LAUNCHER
        Intent nfIntent = new Intent();
        // Built like a launcher start of cls in a new task, so tapping the notification opens cls;
        // FLAG_UPDATE_CURRENT refreshes any existing matching PendingIntent.
        nfIntent.setClass(service, cls);
        nfIntent.setAction(Intent.ACTION_MAIN);
        nfIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        nfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(service, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final String CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // channel is still null in a new helper, so the channel is created here. Creating a
            // channel whose id already exists does not add a second one.
            if (channel == null) {
                final String channelId = service.getString(R.string.batchprocessing_notification_id);
                final String CHANNEL_NAME = service.getString(R.string.batchprocessing_notification);
                channel = new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                // No sound, lights, vibration or badge, so frequent progress updates stay silent.
                channel.setSound(null, null);
                NotificationManager notifyMgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                notifyMgr.createNotificationChannel(channel);
            }
            CHANNEL_ID = channel.getId();
        } else
            CHANNEL_ID = null;

        builder = new NotificationCompat.Builder(service, CHANNEL_ID);
        // 设置Notification的ChannelID,否则不能正常显示
        //高版本需要渠道才能显示
        builder.setContentTitle("");
        builder.setContentText("");
        // 只提醒一次
        builder.setOnlyAlertOnce(true);
        //设置通知小ICON
        builder.setSmallIcon((Build.VERSION.SDK_INT >= 21) ? R.mipmap.ic_launcher_noti : R.mipmap.ic_launcher2);
        //设置通知时间
        builder.setWhen(System.currentTimeMillis());

        builder.setContentIntent(pending);

        // startForeground must be called before the constructor returns. Calling it again later
        // with the same id only updates the notification.
        service.startForeground(pid, builder.build());
    }

    public void updateProgress(int cur, int max) {
        // Example: cur 3 and max 10 shows the title 3/10, with the bar 30 percent full.
        builder.setContentTitle(String.format("%d/%d", cur, max));
        /* 更新进度 */
        builder.setProgress(max, cur, false);
        service.startForeground(pid, builder.build());
    }

    public void postProgressNotification(String text) {
        builder.setContentTitle(text);
        service.startForeground(pid, builder.build());
    }
}

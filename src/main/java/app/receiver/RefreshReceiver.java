/*
 * On any broadcast routed here, it calls StorageVolume.loadVolumes with true on a new thread so
 * onReceive returns at once. It then sends refresh_list with handler_what 17, which
 * HandlerReceiver posts as an empty message.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Intent;

import app.download.StorageVolume;

public class RefreshReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final android.content.Context context, final Intent intent)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                StorageVolume.loadVolumes(context, true);
                Intent broadcast = new Intent("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_list");
                broadcast.putExtra("handler_what", 17);
                context.sendBroadcast(broadcast);
            }
        }.start();
    }
}

/*
 * Relays broadcasts to a Handler as Messages. register builds one receiver and registers it once
 * per action in the given map, using the map value as that filter's priority. onReceive reads an
 * integer handler_what extra and, for the recognised codes, copies selected extras into a map. It
 * posts a Message whose what is that code and whose obj is the map; refresh_list with any code
 * other than 16 posts an empty message instead. unregister must get the same instance register
 * returned.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class HandlerReceiver extends BroadcastReceiver
{
    /**
     * Public and non-final; onReceive reads it afresh on every delivery and checks it for null
     * first.
     */
    public Handler handler;

    public HandlerReceiver(Handler handler) {
        this.handler = handler;
    }

    /**
     * One receiver instance serves all entries, so a single unregisterReceiver call removes every
     * filter. For example, a map of refresh_list to 1000 and batch_work to 0 yields two filters,
     * with priorities 1000 and 0, both delivering to this object. An empty map returns a receiver
     * that was never registered.
     */
    public static HandlerReceiver register(android.content.Context context,
                                           Map<String, Integer> intentFilters, Handler handler)
    {
        HandlerReceiver receiver = new HandlerReceiver(handler);
        for (Map.Entry<String, Integer> entry : intentFilters.entrySet())
        {
            IntentFilter intentFilter = new IntentFilter(entry.getKey());
            intentFilter.setPriority(entry.getValue());
            // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so it is
            // not exported to other apps; older levels lack that flag and use the two-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
        }
        return receiver;
    }

    public static void unregister(android.content.Context context, HandlerReceiver receiver) {
        // A null receiver, for example when register was never reached, is ignored rather than
        // handed to the Context.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onReceive(android.content.Context context, Intent intent)
    {
        String action = intent.getAction();
        // Checked before the action is examined, so a cleared handler drops every broadcast
        // silently.
        if (handler == null) {
            return;
        }
        if (action.equals("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_list"))
        {
            // 16 is both the default and the code that carries ids. An intent without handler_what
            // is treated as 16 and gets the song_id/new_song_id map, each -1 when absent. Any
            // other code, such as 17 from RefreshReceiver, is posted as an empty message.
            final int handler_what = intent.getIntExtra("handler_what", 16);
            if (handler_what != 16) {
                handler.sendEmptyMessage(handler_what);
            } else
            {
                Map<String, Long> map = new HashMap<String, Long>() {{
                    put("song_id", intent.getLongExtra("song_id", -1));
                    put("new_song_id", intent.getLongExtra("new_song_id", -1));
                }};
                handler.obtainMessage(16, map).sendToTarget();
            }
        }
        else if (action.equals("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.batch_work"))
        {
            final int handler_what = intent.getIntExtra("handler_what", 0);
            Map<String, Object> map = null;
            // Only codes 19, 20 and 21 are forwarded; a missing handler_what reads as 0 and falls
            // to default, which returns without posting.
            switch (handler_what)
            {
                // 19 carries only the service name and the message text.
                case 19:
                {
                    map = new HashMap<String, Object>() {{
                        put("service_name", intent.getStringExtra("service_name"));
                        put("message", intent.getStringExtra("message"));
                    }};
                }
                break;
                // 20 and 21 share the full result payload. Counts default to 0 and flags to false
                // when the sender omits them, while missing string extras become null map values.
                case 20:
                case 21:
                    map = new HashMap<String, Object>() {{
                        put("service_name", intent.getStringExtra("service_name"));
                        put("action", intent.getStringExtra("action"));
                        put("message", intent.getStringExtra("message"));
                        put("ok_count", intent.getIntExtra("ok_count", 0));
                        put("fail_count", intent.getIntExtra("fail_count", 0));
                        put("skip_count", intent.getIntExtra("skip_count", 0));
                        put("total_count", intent.getIntExtra("total_count", 0));
                        put("has_tags_history", intent.getBooleanExtra("has_tags_history", false));
                        put("log_err_file", intent.getStringExtra("log_err_file"));
                        put("log_ignore_file", intent.getStringExtra("log_ignore_file"));
                        put("is_force_exit", intent.getBooleanExtra("is_force_exit", false));
                    }};
                    break;
                default:
                    return;
            }
            handler.obtainMessage(handler_what, map).sendToTarget();
        }
        else if (action.equals("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_mediastore"))
        {
            final int handler_what = intent.getIntExtra("handler_what", 0);
            // Only 22 and 23 pass; any other value, including the default 0, drops the broadcast.
            if (handler_what != 22 &&
                handler_what != 23) return;
            Map<String, Object> map = new HashMap<String, Object>() {{
                put("service_name", intent.getStringExtra("service_name"));
                put("ok_count", intent.getIntExtra("ok_count", 0));
                put("total_count", intent.getIntExtra("total_count", 0));
            }};
            handler.obtainMessage(handler_what, map).sendToTarget();
            String logMessage = "scanFile sendmessage1 "+handler_what+","+map.get("ok_count")+","+map.get("total_count");
        }
    }
}

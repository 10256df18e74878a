/*
 * Dialog button listener that cancels the dialog, so its cancel listener fires, and then runs the
 * given callback if there is one.
 */
package app.feedback;

import android.content.DialogInterface;

public final class CallbackClickListener implements DialogInterface.OnClickListener {
    public final ActionCallback callback;

    public CallbackClickListener(ActionCallback callback) {this.callback = callback;}
    public void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
        if (callback != null) {
            callback.onAction();
        }
    }
}

package app.feedback;

import android.content.Context;
import android.content.DialogInterface;

import b.w.AppHelper;

/**
 * On dismiss, passes the stored context to AppHelper.onDonateDialogClosed, the same call as
 * ContextCancelListener.
 */
public final class ContextDismissListener implements DialogInterface.OnDismissListener {
    public final Context context;

    public ContextDismissListener(Context context) {this.context = context;}
    public void onDismiss(DialogInterface dialogInterface) {
        AppHelper.onDonateDialogClosed(this.context);
    }
}

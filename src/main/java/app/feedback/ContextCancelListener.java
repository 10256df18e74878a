/*
 * Cancel listener that keeps a context for the close hook. Cancelling also dismisses the dialog,
 * so if ContextDismissListener is set on the same dialog, the hook runs twice.
 */
package app.feedback;

import android.content.Context;
import android.content.DialogInterface;

import b.w.AppHelper;

/**
 * On cancel, passes the stored context to AppHelper.onDonateDialogClosed.
 */
public final class ContextCancelListener implements DialogInterface.OnCancelListener {
    public final Context context;

    public ContextCancelListener(Context context) {this.context = context;}
    public void onCancel(DialogInterface dialogInterface) {
        AppHelper.onDonateDialogClosed(this.context);
    }
}

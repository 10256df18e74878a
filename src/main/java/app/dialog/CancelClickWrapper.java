/*
 * Same behavior as CancelClickAdapter: a button click calls the held listener's onCancel with the
 * clicked dialog, whichever button it was, and does nothing when the listener is null.
 */
package app.dialog;

import android.content.DialogInterface;

public final class CancelClickWrapper implements DialogInterface.OnClickListener {
    public final DialogInterface.OnCancelListener listener;
    public CancelClickWrapper(DialogInterface.OnCancelListener listener) {
        this.listener = listener;
    }
    public void onClick(DialogInterface dialogInterface, int i) {
        if(listener!=null){
            listener.onCancel(dialogInterface);
        }

    }
}

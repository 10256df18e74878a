/*
 * Adapts a cancel listener to a dialog button: any button click passes the dialog to onCancel, and
 * a null listener makes clicks do nothing.
 */
package app.dialog;

import android.content.DialogInterface;

public final class CancelClickAdapter implements DialogInterface.OnClickListener {
    public final DialogInterface.OnCancelListener listener;
    public CancelClickAdapter(DialogInterface.OnCancelListener listener){
        this.listener = listener;
    }
    public void onClick(DialogInterface dialog, int which) {
        if(listener!=null){
            listener.onCancel(dialog);
        }
    }
}

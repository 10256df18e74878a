/*
 * Behaves exactly like CheckAllListener, applied to the overwrite switch ids instead of the row
 * boxes.
 */
package app.batch.dialog;

import android.app.Dialog;

/**
 * Turns every listed overwrite switch of the auto-match dialog on or off with the "all" switch.
 */
public class OverwriteAllListener extends CheckAllListener {
    public OverwriteAllListener(BatchBaseActivity activity, int[] ids, Dialog dialog) {
        super(activity, ids, dialog);
    }
}

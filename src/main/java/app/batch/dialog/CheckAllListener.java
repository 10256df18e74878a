/*
 * Master checkbox helper: toggling it copies its checked state to every row box listed in ids.
 */
package app.batch.dialog;

import android.app.Dialog;
import android.widget.CompoundButton;

/**
 * Checks or unchecks every listed row box of the auto-match dialog with the "all" box; each row's own listener then updates the options.
 */
public class CheckAllListener implements CompoundButton.OnCheckedChangeListener {
    public final BatchBaseActivity activity;
    public final int[] ids;
    public final Dialog dialog;

    public CheckAllListener(BatchBaseActivity activity, int[] ids, Dialog dialog) {
        this.activity = activity;
        this.ids = ids;
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Each id must name a CompoundButton inside dialog. setChecked fires a row's own listener
        // only when that box's state actually changes. An empty ids array does nothing.
        for (int id : this.ids) {
            ((CompoundButton) this.dialog.findViewById(id)).setChecked(z);
        }
    }
}

package app.batch.dialog;

import android.app.Dialog;
import android.widget.CompoundButton;

/**
 * Turns every listed overwrite switch of the auto-match dialog on or off with the "all" switch.
 */
public class OverwriteAllListener implements CompoundButton.OnCheckedChangeListener {
    public final BatchBaseActivity activity;
    public final int[] ids;
    public final Dialog dialog;

    public OverwriteAllListener(BatchBaseActivity activity, int[] ids, Dialog dialog) {
        this.activity = activity;
        this.ids = ids;
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        for (int id : this.ids) {
            ((CompoundButton) this.dialog.findViewById(id)).setChecked(z);
        }
    }
}

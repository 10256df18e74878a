package app.fab.listeners;

import android.view.View;

import app.batch.dialog.BatchBaseActivity;

import com.leinardi.android.speeddial.SpeedDialView;

/**
 * Toggles the speed dial open or closed on each click.
 */
public class SpeedDialClickListener implements View.OnClickListener {
    public final SpeedDialView speedDialView;

    public SpeedDialClickListener(SpeedDialView speedDialView) {
        this.speedDialView = speedDialView;
    }

    @Override
    public void onClick(View view) {
        // When the dial is open, a click closes it; otherwise it opens with both flags set.
        if (speedDialView.b_4.b) {
            SpeedDialView.e changeListener = speedDialView.j;
            if (changeListener != null) {
                // only checks the listener's type
                SpeedDialView.e checkedListener = (BatchBaseActivity.SpeedDialChangeListener) changeListener;
            }
            // Closing returns early so the open call below never runs on the same click.
            speedDialView.a();
            return;
        }
        speedDialView.b(true, true);
    }
}

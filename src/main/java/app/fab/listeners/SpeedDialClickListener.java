package app.fab.listeners;

import android.view.View;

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
        // When the dial is open, a click closes it; otherwise it opens.
        if (speedDialView.isOpen()) {
            // Closing returns early so the open call below never runs on the same click.
            speedDialView.close();
            return;
        }
        speedDialView.open();
    }
}

/*
 * Links the artist screen's speed dial to whichever tab fragment is showing. The picked action's
 * id goes to that fragment's autoMatch once the selection check passes.
 */
package app.batch.dialog;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import com.pelreren.musictageditor.activity.ArtistActivity;

/**
 * Runs the chosen speed dial batch action on the items selected in the artist's visible tab.
 */
public class ArtistActionListener implements SpeedDialView.OnActionSelectedListener {
    public final ArtistActivity activity;

    public ArtistActionListener(ArtistActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onActionSelected(SpeedDialActionItem actionItem) {
        // Nothing starts without a selection or while another batch runs.
        if (activity.validateSelection()) {
            // getCurrentFragment decides which tab's selection the action applies to.
            activity.getCurrentFragment().autoMatch(actionItem.getId(), false);
        }
        // False closes the speed dial.
        return false;
    }
}

/*
 * Links the album screen's speed dial to its song list. A picked action's id goes to the song
 * fragment's autoMatch, but only after the activity's selection check passes.
 */
package app.batch.dialog;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import com.pelreren.musictageditor.activity.AlbumActivity;

/**
 * Runs the chosen speed dial batch action on the songs selected in the album's song list.
 */
public class AlbumActionListener implements SpeedDialView.OnActionSelectedListener {
    public final AlbumActivity activity;

    public AlbumActionListener(AlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onActionSelected(SpeedDialActionItem actionItem) {
        // Nothing starts without a selection or while another batch runs.
        if (activity.validateSelection()) {
            // The action item's id tells autoMatch which batch action to run.
            activity.songFragment.autoMatch(actionItem.getId(), false);
        }
        // False closes the speed dial.
        return false;
    }
}

/*
 * Speed-dial action handler that starts batch auto-matching for the chosen action. It first shows
 * the donate dialog, and only when that dialog's callback runs does it check the selection. It
 * then offers the action id to the current fragment through a visitor, falling back to the
 * activity's own auto-match.
 */
package app.songdetail.callbacks;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import app.batch.dialog.BatchBaseActivity;
import app.callback.MusicActionListener;
import app.feedback.ActionCallback;

import b.w.AppHelper;

import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.R;

public class BatchProcessMenuListener implements SpeedDialView.OnActionSelectedListener {
    public final MainActivity mainActivity;

    public BatchProcessMenuListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean onActionSelected(final SpeedDialActionItem actionItem) {
        AppHelper.showDonateDialog(this.mainActivity, new ActionCallback(R.string.msg_startbatchprocessing) {
            @Override
            public void onAction() {
                // When validateSelection fails, nothing runs; otherwise visitFragment returning
                // false means no fragment took the action, so the activity runs
                // autoMatchMusicItems itself.
                if (mainActivity.validateSelection() && !mainActivity.visitFragment(new BatchBaseActivity.FragmentVisitor() {
                    @Override
                    public void visit(MusicActionListener musicActionListener) {
                        musicActionListener.autoMatch(actionItem.getId(), false);
                    }
                })) {
                    mainActivity.autoMatchMusicItems(actionItem.getId(), false);
                }
            }
        });
        return true;
    }
}

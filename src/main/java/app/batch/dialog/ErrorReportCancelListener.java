/*
 * Negative button of the error report dialog. It only cancels the dialog, so any cancel listener
 * on it still runs and nothing is sent.
 */
package app.batch.dialog;

import android.content.DialogInterface;

import com.pelreren.musictageditor.activity.SettingsActivity;

public class ErrorReportCancelListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public ErrorReportCancelListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

/*
 * Handles the summary dialog's open-log button. It shows a second dialog listing the available log
 * labels, and LogFileItemClickListener maps the picked label back to its file path.
 */
package app.batch.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public class LogFileChoiceListener implements DialogInterface.OnClickListener {
    public final BatchBaseActivity activity;
    public final List items;
    public final String errorLogPath;
    public final String ignoreLogPath;

    public LogFileChoiceListener(BatchBaseActivity.BatchMessageHandler handler, BatchBaseActivity activity, List items, String errorLogPath, String ignoreLogPath) {
        this.activity = activity;
        this.items = items;
        this.errorLogPath = errorLogPath;
        this.ignoreLogPath = ignoreLogPath;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        List list = this.items;
        // The labels are copied into an array in list order, so a clicked position is also an
        // index into items.
        CharSequence[] logChoices = (CharSequence[]) list.toArray(new String[list.size()]);
        LogFileItemClickListener logFileItemClickListener = new LogFileItemClickListener(this);
        builder.setItems(logChoices, logFileItemClickListener);
        builder.show();
    }
}

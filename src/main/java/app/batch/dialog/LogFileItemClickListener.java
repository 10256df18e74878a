/*
 * Opens the log file behind the label picked in the log list. The label at the clicked index is
 * compared first with the fail-log string and then with the skip-log string, and the matching path
 * is opened as text/plain through Util.openFile. A label matching neither does nothing.
 */
package app.batch.dialog;

import android.content.DialogInterface;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;

public class LogFileItemClickListener implements DialogInterface.OnClickListener {
    public final LogFileChoiceListener choiceListener;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        BatchBaseActivity context;
        String logPath;

        // Matching is by label text, so it relies on the list holding the same strings the summary
        // dialog added.
        String selectedItem = (String) this.choiceListener.items.get(i);
        String failedLogLabel = this.choiceListener.activity.getString(R.string.msg_fail_log);

        if (selectedItem.equals(failedLogLabel)) {
            context = this.choiceListener.activity;
            logPath = this.choiceListener.errorLogPath;
        } else {
            selectedItem = (String) this.choiceListener.items.get(i);
            String skippedLogLabel = this.choiceListener.activity.getString(R.string.msg_skip_log);

            if (!selectedItem.equals(skippedLogLabel)) {
                return;
            }
            context = this.choiceListener.activity;
            logPath = this.choiceListener.ignoreLogPath;
        }

        Util.openFile(
            context,
            logPath,
            "text/plain",
            false
        );
    }

    public LogFileItemClickListener(LogFileChoiceListener listener) {
        this.choiceListener = listener;
    }
}

/*
 * Shown when a step finds no write grant on its removable volume, it names the volume and asks the
 * user to pick its folder. OK launches the system tree picker, whose result goes back to the
 * activity under the task's requestCode. Cancel marks the task failed with a cancel message and
 * reports it through the callback.
 */
package app.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;

public class OpenTreeDialog implements Runnable {
    public final FileTask.Step step;

    public OpenTreeDialog(FileTask.Step step) {
        this.step = step;
    }

    @Override
    public void run() {
        // If the activity is gone, nothing is shown and the step simply stays pending.
        Activity activity = step.task.activityRef.get();
        if (activity != null) {

            // The volume label is highlighted inside the formatted message.
            SpannableString message = Util.highlightMatch(String.format(step.task.context.getString(R.string.msg_open_document_tree_dialog), step.storage.label), step.storage.label);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = String.format(step.task.context.getString(R.string.title_open_document_tree_dialog), step.storage.description);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(step.task.context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        // The picked tree arrives in the activity's onActivityResult under the
                        // task's own request code.
                        activity.startActivityForResult(intent, step.task.requestCode);
                    } catch (ActivityNotFoundException e) {
                        // When no activity handles the picker intent, the exception text is shown
                        // to the user.
                        Toast.makeText(step.task.context, e.toString(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

            });
            String cancelText = step.task.context.getString(android.R.string.cancel);
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Failure is recorded only when a callback exists; without one, the task is
                    // left pending with failed unchanged.
                    if (step.task.callback != null) {
                        step.task.failed = true;
                        step.task.message = new SpannableString(step.task.context.getString(R.string.msg_cancalled));
                        step.task.callback.onEnd(step.task);
                    }
                }
            };
            builder.setNegativeButton(cancelText, cancelListener);
            builder.show();
        }
    }
}

/*
 * Click handler that closes the given dialog and then starts DonateActivity from the stored
 * context.
 */
package app.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelreren.musictageditor.activity.DonateActivity;

public final class DonateClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final Context context;

    public DonateClickListener(Dialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View view)
    {
        // Dismissed first, so the dialog is already closed when DonateActivity opens.
        dialog.dismiss();
        Intent intent = new Intent(context, DonateActivity.class);
        context.startActivity(intent);
    }
}

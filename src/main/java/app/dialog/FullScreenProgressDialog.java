/*
 * A ProgressDialog with a full-screen theme and its own layout, which cannot be closed by back or
 * an outside touch.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;

import com.pelreren.musictageditor.R;

/**
 * A full-screen ProgressDialog for Android.
 */
public class FullScreenProgressDialog extends ProgressDialog {

    public FullScreenProgressDialog(Context context) {
        super(context, R.style.FullScreenProgressDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this layout replaces the view that ProgressDialog
        // installed there.
        setContentView(R.layout.dialog_fullscreen_progress);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}

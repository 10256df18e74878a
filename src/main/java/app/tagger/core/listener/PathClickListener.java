/*
 * Opens a PathDialog for the file named by the clicked view's text.
 */
package app.tagger.core.listener;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.dialog.PathDialog;

import java.io.File;

/**
 * A click on a text view holding a path shows that path in a path dialog.
 */
public class PathClickListener implements View.OnClickListener {
    public final Context context;

    public PathClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Works only on TextViews, as the cast throws otherwise; the text becomes a File path
        // unchanged.
        new PathDialog(context, new File(((TextView) v).getText().toString())).show();
    }
}

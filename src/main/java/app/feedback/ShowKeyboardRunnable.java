/*
 * Shows the soft keyboard for one view when run, asking the input method service with an implicit
 * request, so it can be posted to a queue and run later, once the view is ready.
 */
package app.feedback;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Runnable that shows the soft keyboard for the given view.
 */
public final class ShowKeyboardRunnable implements Runnable {
    public final Context context;
    public final View view;

    public ShowKeyboardRunnable(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void run() {
        InputMethodManager mgr =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}

/*
 * Runnable that sets the held view to GONE (value 8) each time it runs.
 */
package app.fab.listeners;

import android.view.View;

public class ViewHideRunnable implements Runnable {
    public final View view;

    public ViewHideRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.setVisibility(8);
    }
}

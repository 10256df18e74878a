/*
 * Runnable that first clears the held view's pressed state and then performs a click on it.
 */
package app.fab.listeners;

import android.view.View;

public class PressAndClickRunnable implements Runnable {
    public final View view;

    public PressAndClickRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Pressed state is cleared before the click, so click handlers see an unpressed view.
        this.view.setPressed(false);
        this.view.performClick();
    }
}

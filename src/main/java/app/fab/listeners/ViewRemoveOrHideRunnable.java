/*
 * Runnable that either detaches its view from the parent or sets it to GONE, depending on the flag
 * given at construction.
 */
package app.fab.listeners;

import android.view.View;
import android.view.ViewGroup;

public class ViewRemoveOrHideRunnable implements Runnable {
    public final boolean removeFromParent;
    public final View view;

    public ViewRemoveOrHideRunnable(boolean z, View view) {
        this.removeFromParent = z;
        this.view = view;
    }

    @Override
    public void run() {
        if (this.removeFromParent) {
            // getParent returns a ViewParent, and the cast here takes it to be a ViewGroup.
            ViewGroup viewGroup = (ViewGroup) this.view.getParent();
            // A view with no parent is already detached, so nothing more is done.
            if (viewGroup == null) {
                return;
            }
            viewGroup.removeView(this.view);
            return;
        }
        this.view.setVisibility(8);
    }
}

/*
 * Animation listener that hides its view when the animation ends; start and repeat events are
 * ignored.
 */
package app.fab.listeners;

import android.view.View;
import android.view.animation.Animation;

public class ViewHideAnimationListener implements Animation.AnimationListener {
    public final View view;

    public ViewHideAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // 8 is View.GONE rather than INVISIBLE, so the view also stops taking layout space.
        this.view.setVisibility(8);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}

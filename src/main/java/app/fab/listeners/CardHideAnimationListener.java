/*
 * Animation listener that sets a card view to GONE (value 8) when its animation ends, so the card
 * also leaves the layout; start and repeat events do nothing.
 */
package app.fab.listeners;

import android.view.animation.Animation;

import androidx.cardview.widget.CardView;

import com.leinardi.android.speeddial.SpeedDialView;

public class CardHideAnimationListener implements Animation.AnimationListener {
    public final CardView cardView;

    public CardHideAnimationListener(SpeedDialView speedDialView, CardView cardView) {
        this.cardView = cardView;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        cardView.setVisibility(8);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}

/*
 * Runnable that lines up the save, tag-search and lyric-search buttons horizontally, giving each
 * visible button the next offset step. Hidden buttons take no step, so visible ones close up the
 * gaps. The listener's animate flag chooses between a 350 ms translationX animation and an
 * immediate jump.
 */
package app.songdetail.callbacks;

import android.animation.ObjectAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;

public class FabRepositionRunnable implements Runnable {
	public final SongDetailActivity.FabStateListener fabStateListener;
	public FabRepositionRunnable(SongDetailActivity.FabStateListener fabStateListener) {
		this.fabStateListener = fabStateListener;
	}
	
	@Override
	public void run() {
        // Running offset; the first visible button goes to 0.
        float f = 0.0f;
		SongDetailActivity activity = this.fabStateListener.activity;
		FloatingActionButton[] floatingActionButtonArr = new FloatingActionButton[]{activity.saveButton, activity.tagSearchButton, activity.lyricSearchButton};
		int length = floatingActionButtonArr.length;
		for (int i = 0; i < length; i++) {
			FloatingActionButton floatingActionButton = floatingActionButtonArr[i];
			if (floatingActionButton.isShown()) {
				if (this.fabStateListener.animate) {
					// The animation starts from the current translation, so a button already moved
					// travels from where it is.
					ObjectAnimator ofFloat = ObjectAnimator.ofFloat(floatingActionButton, "translationX", new float[]{floatingActionButton.getTranslationX(), f});
					ofFloat.setDuration(350);
					ofFloat.start();
				} else {
					floatingActionButton.setTranslationX(f);
				}
				// The step is added only after a visible button; for example, with a step of 56 px
				// and tag search hidden, save sits at 0 and lyric search at 56.
				f += this.fabStateListener.activity.getResources().getDimension(R.dimen.fab_translation_x);
			}
		}
	}
}

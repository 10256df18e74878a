/*
 * Converts each seek bar position in the picture-size dialog to KB through the click listener's
 * staged scale. It shows the result and stores it in the holder shared with the confirm listener
 * for that opening.
 */
package com.pelreren.musictageditor.activity;

import android.widget.SeekBar;
import android.widget.TextView;

import com.pelreren.musictageditor.Util.Util;

public class PictureSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
	public final PictureSizeClickListener clickListener;
	public final TextView textView;
    public final int[] kbHolder;
	
	public PictureSizeSeekListener(PictureSizeClickListener pictureSizeClickListener, TextView textView, int[] kbHolder) {
		this.clickListener = pictureSizeClickListener;
		this.textView = textView;
		this.kbHolder = kbHolder;
	}
	
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With unitSteps {10, 100} and minSteps {10, 200}, progress 25 shows and stores 800 KB.
        this.textView.setText(Util.formatPictureLimit(this.clickListener.fragment.getActivity(), PictureSizeClickListener.progressToKb(this.clickListener,progress)));
        this.kbHolder[0] = PictureSizeClickListener.progressToKb(this.clickListener,progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

/*
 * Turns each seek bar position in the items-limit dialog into a count by adding the minimum. It
 * shows that count in the dialog's text and stores it in the click listener's shared holder.
 */
package com.pelreren.musictageditor.activity;

import android.widget.SeekBar;
import android.widget.TextView;

import com.pelreren.musictageditor.Util.Util;

public class ItemsLimitSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int minCount;
    public final TextView textView;
    public final ItemsLimitClickListener clickListener;
    
    public ItemsLimitSeekListener(ItemsLimitClickListener clickListener, TextView textView, int minCount) {
    	
        this.clickListener = clickListener;
        this.textView = textView;
        this.minCount = minCount;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 means minCount. For example, minCount 5 and progress 15 show and store 20.
        this.textView.setText(Util.formatSearchLimit(this.clickListener.fragment.getActivity(), this.minCount+progress));
        this.clickListener.limitHolder[0] = progress+this.minCount;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;

import b.b.k.l;
import b.b.k.u;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;

/**
 * limitHolder is a one-element array so the seek and confirm listeners share a value they can
 * change.
 */
public class ItemsLimitClickListener implements Preference.d_2 {
    public final SettingsActivity.SettingsFragment fragment;
    public final int[] limitHolder;
    
    public ItemsLimitClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
        this.limitHolder = new int[]{Util.getSearchLimit(this.fragment.n())};
    }

    @Override
    public boolean a(final Preference preference) {
        l.a_2 builder = new l.a_2(fragment.n());
        builder.b(R.string.perf_web_search_items_limit_count);
        builder.c(R.layout.dialog_web_search_items_limit);
        builder.c(android.R.string.ok, new ItemsLimitConfirmListener(this, preference));
        builder.a(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        u dialog = builder.b();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sbCount);
        TextView textView = (TextView) dialog.findViewById(R.id.tvCount);
        int minCount = this.fragment.v().getInteger(R.integer.web_search_items_limit_min_count);
        int maxCount = this.fragment.v().getInteger(R.integer.web_search_items_limit_max_count);
        // The progress is set before setMax, so a value above the current default max can be
        // clamped.
        seekBar.setProgress(this.limitHolder[0] - minCount);
        // The range is offset by minCount, so progress 0 is the smallest allowed limit.
        seekBar.setMax(maxCount - minCount);
        textView.setText(Util.formatSearchLimit(this.fragment.n(), this.limitHolder[0]));
        seekBar.setOnSeekBarChangeListener(new ItemsLimitSeekListener(this, textView, minCount));
        return true;
    }
}

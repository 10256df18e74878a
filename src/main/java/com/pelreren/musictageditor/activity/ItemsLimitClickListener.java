/*
 * Opens a dialog whose seek bar picks how many web search results to request, between a minimum
 * and a maximum taken from integer resources. The count lives in limitHolder:
 * ItemsLimitSeekListener writes it on every move and ItemsLimitConfirmListener saves it on OK. The
 * holder is read from storage only when this listener is built, so a count that was moved and then
 * cancelled is where the next opening starts.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;

public class ItemsLimitClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment fragment;
    /**
     * One-element array so the seek and confirm listeners can share and change the same count.
     */
    public final int[] limitHolder;
    
    public ItemsLimitClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
        this.limitHolder = new int[]{Util.getWebSearchLimit(this.fragment.getActivity())};
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.perf_web_search_items_limit_count);
        builder.setView(R.layout.dialog_web_search_items_limit);
        builder.setPositiveButton(android.R.string.ok, new ItemsLimitConfirmListener(this, preference));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The dialog is shown before findViewById because the layout given by id is inflated only
        // when the dialog is shown.
        AlertDialog dialog = builder.show();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sbCount);
        TextView textView = (TextView) dialog.findViewById(R.id.tvCount);
        int minCount = this.fragment.getResources().getInteger(R.integer.web_search_items_limit_min_count);
        int maxCount = this.fragment.getResources().getInteger(R.integer.web_search_items_limit_max_count);
        // The bar runs from 0 to max minus min. For example, min 5 and max 50 give a bar max of
        // 45, and a stored limit of 20 becomes progress 15.
        seekBar.setMax(maxCount - minCount);
        seekBar.setProgress(this.limitHolder[0] - minCount);
        textView.setText(Util.formatSearchLimit(this.fragment.getActivity(), this.limitHolder[0]));
        seekBar.setOnSeekBarChangeListener(new ItemsLimitSeekListener(this, textView, minCount));
        return true;
    }
}

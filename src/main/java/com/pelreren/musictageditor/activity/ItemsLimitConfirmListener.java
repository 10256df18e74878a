/*
 * When OK is pressed, writes the holder's count under the preference key, copies it into
 * Constant.webSearchItemsLimit and rewrites the summary text.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

public class ItemsLimitConfirmListener implements DialogInterface.OnClickListener {
    public final Preference preference;
    public final ItemsLimitClickListener clickListener;
    
    public ItemsLimitConfirmListener(ItemsLimitClickListener clickListener, Preference preference) {
    	
    		this.clickListener = clickListener;
    		this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SharedPreferences.Editor editor = this.preference.getSharedPreferences().edit();
        // Holds the last seek position plus the minimum, or the starting value if the bar was not
        // moved.
        editor.putInt(this.preference.getKey(), this.clickListener.limitHolder[0]);
        // commit writes synchronously, so the value is stored before the in-memory copy and the
        // summary change.
        editor.commit();
        Constant.webSearchItemsLimit = this.clickListener.limitHolder[0];
        this.preference.setSummary((CharSequence) Util.formatSearchLimit(this.clickListener.fragment.getActivity(), this.clickListener.limitHolder[0]));
    }
}

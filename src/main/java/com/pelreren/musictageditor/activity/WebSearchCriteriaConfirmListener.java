/*
 * On OK, rebuilds the criteria set from the dialog and copies it into Constant.webSearchCriteria.
 * It keeps the set's names as the click listener's selection for the next opening and commits them
 * as a string set under the preference key.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import tagedit.fields.SortKey;

import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.util.HashSet;

public class WebSearchCriteriaConfirmListener implements DialogInterface.OnClickListener {
    public final Preference preference;
    public final WebSearchCriteriaClickListener clickListener;
    
    public WebSearchCriteriaConfirmListener(WebSearchCriteriaClickListener clickListener, Preference preference) {
    	
    		this.clickListener = clickListener;
    		this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        HashSet<SortKey> selects = new HashSet<>();
        // The spinner row always adds one key: row i maps to titleValues[i] through
        // SortKey.valueOf, which throws if the text is not a SortKey name. Because this is a set,
        // a title value equal to ARTIST or ALBUM is not added twice.
        selects.add(SortKey.valueOf(this.clickListener.titleValues[this.clickListener.criteriaSpinner.getSelectedItemPosition()]));
        if (this.clickListener.artistBox.isChecked()) {
            selects.add(SortKey.ARTIST);
        }
        if (this.clickListener.albumBox.isChecked()) {
            selects.add(SortKey.ALBUM);
        }
        Constant.webSearchCriteria = selects;
        // Names, not enum values, are kept, because the preference stores a string set.
        this.clickListener.selected = Util.toNameSet(selects);
        SharedPreferences.Editor editor = this.preference.getSharedPreferences().edit();
        editor.putStringSet(this.preference.getKey(), this.clickListener.selected);
        editor.commit();
    }
}

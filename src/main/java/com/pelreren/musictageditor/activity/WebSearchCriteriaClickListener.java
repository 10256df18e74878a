package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.preference.Preference;

import b.b.k.l;
import b.b.k.u;

import tagedit.fields.SortKey;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.util.Set;

/**
 * Shows the web search criteria dialog, initialized from the last confirmed selection kept as
 * SortKey names.
 */
public class WebSearchCriteriaClickListener implements Preference.d_2 {
    public Spinner criteriaSpinner;
    public CheckBox artistBox;
    public CheckBox albumBox;
    public final SettingsActivity.SettingsFragment fragment;
    public Set<String> selected;
    public String[] titleValues;

    public WebSearchCriteriaClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
        this.selected = Util.sortKeysToStrings(Constant.webSearchCriteria);
        this.titleValues = this.fragment.v().getStringArray(R.array.web_search_criteria_title_values);
    }

    @Override
    public boolean a(Preference preference) {
        l.a_2 builder = new l.a_2(fragment.n());
        builder.b(R.string.perf_web_search_criteria);
        builder.c(R.layout.dialog_search_criteria);
        builder.c(android.R.string.ok, new WebSearchCriteriaConfirmListener(this, preference));
        builder.a(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        u dialog = builder.b();
        this.criteriaSpinner = (Spinner) dialog.findViewById(R.id.spTitleOpt);
        this.artistBox = (CheckBox) dialog.findViewById(R.id.cbArtist);
        this.albumBox = (CheckBox) dialog.findViewById(R.id.cbAlbum);
        // The first title value found in the selection sets the spinner; if none is found the
        // spinner stays at its default position.
        for (int i = 0; i < this.titleValues.length; i++) {
            if (this.selected.contains(this.titleValues[i])) {
                this.criteriaSpinner.setSelection(i);
                break;
            }
        }
        this.artistBox.setChecked(this.selected.contains(SortKey.ARTIST.name()));
        this.albumBox.setChecked(this.selected.contains(SortKey.ALBUM.name()));
        return true;
    }

}

/*
 * Shows a dialog for the web search criteria: a spinner picks one title value, and two checkboxes
 * add artist and album. The current selection is kept as a set of SortKey names. The dialog's
 * views are stored in fields for WebSearchCriteriaConfirmListener, which turns them back into
 * SortKey values and replaces selected.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import tagedit.fields.SortKey;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.util.Set;

public class WebSearchCriteriaClickListener implements Preference.OnPreferenceClickListener {
    public Spinner criteriaSpinner;
    public CheckBox artistBox;
    public CheckBox albumBox;
    public final SettingsActivity.SettingsFragment fragment;
    public Set<String> selected;
    /**
     * SortKey names in spinner order. The confirm listener indexes this array by spinner position,
     * so the two must line up.
     */
    public String[] titleValues;

    public WebSearchCriteriaClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
        this.selected = Util.toNameSet(Constant.webSearchCriteria);
        this.titleValues = this.fragment.getResources().getStringArray(R.array.web_search_criteria_title_values);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.perf_web_search_criteria);
        builder.setView(R.layout.dialog_search_criteria);
        builder.setPositiveButton(android.R.string.ok, new WebSearchCriteriaConfirmListener(this, preference));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.show();
        this.criteriaSpinner = (Spinner) dialog.findViewById(R.id.spTitleOpt);
        this.artistBox = (CheckBox) dialog.findViewById(R.id.cbArtist);
        this.albumBox = (CheckBox) dialog.findViewById(R.id.cbAlbum);
        // The first title value found in the selection picks the spinner row; if none is found,
        // the spinner keeps its default row.
        for (int i = 0; i < this.titleValues.length; i++) {
            if (this.selected.contains(this.titleValues[i])) {
                this.criteriaSpinner.setSelection(i);
                break;
            }
        }
        // The boxes reflect whether the ARTIST and ALBUM names are in the selection.
        this.artistBox.setChecked(this.selected.contains(SortKey.ARTIST.name()));
        this.albumBox.setChecked(this.selected.contains(SortKey.ALBUM.name()));
        return true;
    }

}

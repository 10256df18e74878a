/*
 * Shows a dialog with artist, album and song checkboxes, checked from the current selection of
 * ItemKind names. The boxes are kept in fields so TabItemsConfirmListener can read them on OK.
 * That listener replaces selected with the new set, which the next opening then shows.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import app.download.ItemKind;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;

import java.util.Set;

public class TabItemsClickListener implements Preference.OnPreferenceClickListener {

    public CheckBox artistBox;
    public CheckBox albumBox;
    public CheckBox songBox;
    public final SettingsActivity.SettingsFragment fragment;
    /**
     * Starts as the same set object as Constant.tabItems and holds ItemKind names.
     */
    public Set<String> selected;
    

    public TabItemsClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
        this.selected = Constant.tabItems;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.perf_change_tag_items);
        builder.setView(R.layout.dialog_tab_items);
        builder.setPositiveButton(android.R.string.ok, new TabItemsConfirmListener(this, preference));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Shown first because the layout's views exist only after show. The box fields are
        // reassigned on each opening, so the confirm listener reads the latest dialog.
        AlertDialog dialog = builder.show();
        this.artistBox = (CheckBox) dialog.findViewById(R.id.cbArtist);
        this.albumBox = (CheckBox) dialog.findViewById(R.id.cbAlbum);
        this.songBox = (CheckBox) dialog.findViewById(R.id.cbSong);
        this.albumBox.setChecked(this.selected.contains(ItemKind.ALBUM.name()));
        this.artistBox.setChecked(this.selected.contains(ItemKind.ARTIST.name()));
        this.songBox.setChecked(this.selected.contains(ItemKind.SONG.name()));
        return true;
    }
 }

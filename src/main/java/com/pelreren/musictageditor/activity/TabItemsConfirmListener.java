/*
 * On OK, builds a new set of ItemKind names from the checked boxes of the click listener's latest
 * dialog. It points both Constant.tabItems and the listener's selected at that set and commits it
 * as a string set under the preference key.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import app.download.ItemKind;

import com.pelreren.musictageditor.Util.Constant;

import java.util.HashSet;

public class TabItemsConfirmListener implements DialogInterface.OnClickListener {

    public final Preference preference;
    public final TabItemsClickListener clickListener;

    public TabItemsConfirmListener(TabItemsClickListener clickListener, Preference preference) {
        this.clickListener = clickListener;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A new set is built each time; with no box checked, an empty set is stored.
        HashSet<String> selects = new HashSet<>();
        if (this.clickListener.albumBox.isChecked()) {
            selects.add(ItemKind.ALBUM.name());
        }
        if (clickListener.artistBox.isChecked()) {
            selects.add(ItemKind.ARTIST.name());
        }
        if (clickListener.songBox.isChecked()) {
            selects.add(ItemKind.SONG.name());
        }
        Constant.tabItems = selects;
        this.clickListener.selected = selects;
        SharedPreferences.Editor editor = this.preference.getSharedPreferences().edit();
        editor.putStringSet(this.preference.getKey(), this.clickListener.selected);
        editor.commit();
    }
}

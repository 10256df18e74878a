/*
 * List-dialog click handler that copies a chosen tag preset into the song editor's fields and
 * closes the dialog. The clicked position indexes straight into the preset list, so that list must
 * match the dialog's items in order.
 */
package app.songdetail.callbacks;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.SongDetailActivity;

import java.util.List;

public class TagPresetItemClickListener implements AdapterView.OnItemClickListener {
    public final SongDetailActivity activity;
    public final Dialog dialog;
    public final List tags;

    public TagPresetItemClickListener(SongDetailActivity songDetailActivity, Dialog dialog, List list) {
        this.activity = songDetailActivity;
        this.dialog = dialog;
        this.tags = list;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        this.dialog.dismiss();
        MusicTag.TextTag textTag = (MusicTag.TextTag) this.tags.get(i);
        this.activity.titleEdit.setText(textTag.title);
        this.activity.artistEdit.setText(textTag.artist);
        this.activity.albumEdit.setText(textTag.album);
        this.activity.yearEdit.setText(textTag.year);
        // Track and disc values of 0 or less count as unset and show as empty; for example, track
        // 3 shows its stored text and track 0 shows nothing.
        this.activity.trackEdit.setText(textTag.track > 0 ? textTag.trackStr : "");
        this.activity.discEdit.setText(textTag.disc > 0 ? textTag.discStr : "");
    }
}

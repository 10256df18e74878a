/*
 * Row checkbox listener in the tag source settings list; it writes straight into the row's
 * TagsSource object.
 */
package app.batch.dialog;

import android.widget.CompoundButton;

import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.activity.SettingsActivity;

/** Turns a tag source on or off in the list being edited; OK saves the list. */
public class TagSourceCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity.TagsSourcesAdapter adapter;
    public final Constant.TagsSource source;

    public TagSourceCheckListener(SettingsActivity.TagsSourcesAdapter adapter, Constant.TagsSource source) {
        this.adapter = adapter;
        this.source = source;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag changes on the shared TagsSource instance at once, so the list being edited
        // already reflects it when it is saved.
        source.isUse = isChecked;
    }
}

/*
 * Drag handle listener for the tag source settings list. It hands the row's holder to the
 * adapter's ItemTouchHelper.
 */
package app.batch.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.pelreren.musictageditor.activity.SettingsActivity;

/** Touching a source's handle icon starts dragging its row to a new place in the order. */
public class TagSourceTouchListener implements View.OnTouchListener {
    public final SettingsActivity.TagsSourcesAdapter adapter;
    public final SettingsActivity.TagsSourcesAdapter.SourceViewHolder holder;

    public TagSourceTouchListener(SettingsActivity.TagsSourcesAdapter adapter, SettingsActivity.TagsSourcesAdapter.SourceViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the press starts the drag; later moves and the release are left to ItemTouchHelper.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            adapter.itemTouchHelper.startDrag(holder);
        }
        // Returning false leaves the event unconsumed for the view's other handlers.
        return false;
    }
}

package app.callback;

import android.view.MenuItem;

import app.download.ItemKind;

/**
 * Actions a music list fragment offers to its host while matching, selecting and editing items.
 */
public interface MusicActionListener {
    void autoMatch(int fabId, boolean needCancel);

    void finishSelection();

    ItemKind getTagHelper();

    boolean isAutoMatching();

    boolean isSelectionMode();

    void onBackPressed();

    boolean onMenuItemClick2(MenuItem menuItem);

    void refresh();

    void showProgress();

    /**
     * progress is counted out of max.
     */
    void updateProgress(long progress, long max);
}

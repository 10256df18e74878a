package app.callback;

import android.view.MenuItem;

import app.download.ItemKind;

/**
 * Actions a music list fragment offers to its host while matching, selecting and editing items.
 */
public interface MusicActionListener {
    void autoMatch(int fabId, boolean needCancel);

    void clearAllAlbumArt();

    ItemKind getItemKind();

    boolean exitSelectionMode();

    boolean isSelectionMode();

    void saveListState();

    boolean onMenuItemClick2(MenuItem menuItem);

    void refresh();

    void selectAll();

    /**
     * The song of songId is read again under newSongId; -1 refreshes the list alone.
     */
    void refreshSong(long songId, long newSongId);
}

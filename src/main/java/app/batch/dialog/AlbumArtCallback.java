/*
 * Artwork load callback for one search result row. It holds the list weakly. When loading ends, it
 * either refreshes the row found by its item id or records that id in a map the adapter reads
 * later. Subclasses change only which map serves as pending.
 */
package app.batch.dialog;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ArtworkLoader;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.activity.SearchActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Refreshes a search row once its artwork has loaded: at once when the row is on screen,
 * else when it is attached again (its id is kept in the adapter's pending map, for a file search
 * row its thumbnailPositions).
 */
public class AlbumArtCallback implements ArtworkLoader.LoadCallback {
    public final RecyclerView.Adapter<?> adapter;
    public final Map<Long, Boolean> pending;
    public final WeakReference<RecyclerView> listRef;
    public final int position;
    public final MusicInfo info;

    public AlbumArtCallback(SearchActivity.ResultAdapter adapter, WeakReference<RecyclerView> listRef, int position, MusicInfo info) {
        this(adapter, adapter.thumbnailPositions, listRef, position, info);
    }

    /**
     * Protected so that subclasses can pass their own adapter's map as pending.
     */
    protected AlbumArtCallback(RecyclerView.Adapter<?> adapter, Map<Long, Boolean> pending, WeakReference<RecyclerView> listRef, int position, MusicInfo info) {
        this.adapter = adapter;
        this.pending = pending;
        this.listRef = listRef;
        this.position = position;
        this.info = info;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onLoaded(ArtworkLoader.LoadResult result) {
        // The list is held weakly so that a pending load does not keep a closed screen alive. Once
        // the list has been collected there is no row to refresh, so nothing is recorded.
        RecyclerView list = listRef.get();
        if (list == null) {
            return;
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForItemId(info.id);
        // A holder whose position is NO_POSITION has no adapter position to notify, so its id
        // waits in pending instead, just like a row that is off screen.
        if (holder != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(holder.getAdapterPosition());
        } else {
            pending.put(info.id, true);
        }
    }
}

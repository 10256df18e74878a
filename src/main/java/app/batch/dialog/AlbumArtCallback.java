package app.batch.dialog;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ArtworkLoader;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.activity.SearchActivity;

import java.lang.ref.WeakReference;

/**
 * Refreshes a file search row once its artwork has loaded: at once when the row is on screen,
 * else when it is attached again (its id is kept in the adapter's thumbnailPositions).
 */
public class AlbumArtCallback implements ArtworkLoader.LoadCallback {
    public final SearchActivity.ResultAdapter adapter;
    public final WeakReference<RecyclerView> listRef;
    public final int position;
    public final MusicInfo info;

    public AlbumArtCallback(SearchActivity.ResultAdapter adapter, WeakReference<RecyclerView> listRef, int position, MusicInfo info) {
        this.adapter = adapter;
        this.listRef = listRef;
        this.position = position;
        this.info = info;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onLoaded(ArtworkLoader.LoadResult result) {
        RecyclerView list = listRef.get();
        if (list == null) {
            return;
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForItemId(info.id);
        if (holder != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(holder.getAdapterPosition());
        } else {
            adapter.thumbnailPositions.put(info.id, true);
        }
    }
}

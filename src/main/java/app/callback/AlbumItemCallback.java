/*
 * Refreshes an album row once ArtworkLoader reports its artwork, reaching the list through a
 * weakly held RecyclerView so that nothing happens if the view is gone. The saved position is used
 * while the fragment's list still holds the same MusicInfo object there; otherwise the row is
 * looked up again by item id.
 */
package app.callback;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ArtworkLoader;

import com.pelreren.musictageditor.Fragment.AlbumFragment;
import com.pelreren.musictageditor.Object.MusicInfo;

import java.lang.ref.WeakReference;

public class AlbumItemCallback implements ArtworkLoader.LoadCallback {
    public final AlbumFragment.AlbumAdapter owner;
    public final WeakReference viewRef;
    public final int position;
    public final MusicInfo music;

    public AlbumItemCallback(AlbumFragment.AlbumAdapter owner, WeakReference viewRef, int position, MusicInfo music) {
        this.owner = owner;
        this.viewRef = viewRef;
        this.position = position;
        this.music = music;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onLoaded(ArtworkLoader.LoadResult result) {
        RecyclerView ref = (RecyclerView) this.viewRef.get();
        if (ref != null) {
            RecyclerView.Adapter adapter;
            int pos;
            // The check is by identity, not by equals: if the list shrank or shifted (for example,
            // position 5 in a 4-item list), the saved index is stale and the row is searched for
            // by music.id.
            if (this.position >= this.owner.fragment.musicList.size() || this.owner.fragment.musicList.get(this.position) != this.music) {
                RecyclerView.ViewHolder vh = ref.findViewHolderForItemId(this.music.id);
                if (vh == null) {
                    // No bound view has this id, so the id is marked false in recentIds and no row
                    // is redrawn.
                    this.owner.recentIds.put(this.music.id, false);
                    return;
                }
                pos = vh.getAdapterPosition();
                // A holder with no adapter position (-1), or one past the list end, is skipped.
                if (pos >= 0 && pos < this.owner.fragment.musicList.size()) {
                    adapter = ref.getAdapter();
                } else {
                    return;
                }
            } else {
                pos = this.position;
                adapter = ref.getAdapter();
            }
            adapter.notifyItemChanged(pos);
        }
    }

}

/*
 * Handles ArtworkLoader results for song rows through a weakly held RecyclerView. When the list
 * still holds the same MusicInfo at the saved position, that index is redrawn or removed directly.
 * When the list has changed, the song is found again: by an identity scan if it must be removed,
 * or by item id if it must be redrawn.
 */
package app.callback;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ArtworkLoader;

import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Util.Constant;

import java.lang.ref.WeakReference;

/**
 * After a song's tag loads, either refreshes its row or drops it when its duration is below
 * Constant.durationOfIgnoreMedias.
 */
public class SongItemCallback implements ArtworkLoader.LoadCallback {
    public final SongFragment.SongAdapter owner;
    public final WeakReference viewRef;
    public final int position;
    public final MusicInfo music;

    public SongItemCallback(SongFragment.SongAdapter owner, WeakReference viewRef, int position, MusicInfo music) {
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
            // Identity check: a shorter list, or a different object at the saved position (for
            // example after an earlier row was removed), means the index is stale.
            if (this.position >= this.owner.fragment.musicList.size() || this.owner.fragment.musicList.get(this.position) != this.music) {
                // A row is dropped only when durationMs is known and below
                // Constant.durationOfIgnoreMedias. A null result, tag or duration keeps it.
                if (!(result == null || result.id3Tag == null || result.id3Tag.durationMs == null || result.id3Tag.durationMs >= Constant.durationOfIgnoreMedias)) {
                    // A reference-equality scan finds the song's current index. If the song is no
                    // longer in the list, nothing is removed or redrawn.
                    for (int pos = 0; pos < this.owner.fragment.musicList.size(); pos++) {
                        if (this.owner.fragment.musicList.get(pos) == this.music) {
                            this.owner.fragment.musicList.remove(pos);
                            ((SongFragment.SongAdapter) ref.getAdapter()).notifyItemRemoved(pos);
                            return;
                        }
                    }
                } else {
                    RecyclerView.ViewHolder vh = ref.findViewHolderForItemId(this.music.id);
                    if (vh != null) {
                        int pos = vh.getAdapterPosition();
                        // A holder without an adapter position (-1), or one past the list end, is
                        // not redrawn.
                        if (pos >= 0 && pos < this.owner.fragment.musicList.size()) {
                            ref.getAdapter().notifyItemChanged(pos);
                            return;
                        }
                        return;
                    }
                    // No bound view has this id, so recentIds records false for it and no row is
                    // redrawn.
                    this.owner.recentIds.put(this.music.id, false);
                    return;
                }
            } else if (result == null || result.id3Tag == null || result.id3Tag.durationMs == null || result.id3Tag.durationMs >= Constant.durationOfIgnoreMedias) {
                // The index is still valid and the row is kept, so only that position is rebound.
                ref.getAdapter().notifyItemChanged(this.position);
                return;
            } else {
                // The list entry is removed before notifyItemRemoved so that the adapter's count
                // already matches when RecyclerView asks for it.
                this.owner.fragment.musicList.remove(this.position);
                ((SongFragment.SongAdapter) ref.getAdapter()).notifyItemRemoved(this.position);
                return;
            }
            return;
        }
    }

}

/*
 * Artwork-load callback that refreshes or removes one song's row once loading ends. It looks the
 * song up at the remembered position first, checking identity. When the list has shifted, it falls
 * back to a search by identity or to the view holder by id. Songs flagged short-duration or
 * ignored video are removed from both the activity's list and the adapter; other songs get their
 * row redrawn. Nothing happens once the weakly held list view is gone.
 */
package app.songdetail.callbacks;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ArtworkLoader;

import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.Object.MusicInfo;

import java.lang.ref.WeakReference;

public class MusicInfoRefreshCallback implements ArtworkLoader.LoadCallback {
    public final MainActivity.FileListAdapter adapterHolder;
    public final WeakReference viewRef;
    public final int position;
    public final MusicInfo musicInfo;

    public MusicInfoRefreshCallback(MainActivity.FileListAdapter fileListAdapter, WeakReference weakReference, int i, MusicInfo musicInfo) {
        this.adapterHolder = fileListAdapter;
        this.viewRef = weakReference;
        this.position = i;
        this.musicInfo = musicInfo;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onLoaded(ArtworkLoader.LoadResult loadResult) {
        RecyclerView recyclerView = (RecyclerView) this.viewRef.get();
        if (recyclerView != null) {
            int i;
            // Fast path: the remembered position still holds this exact object.
            if (this.position < this.adapterHolder.activity.musicItems.size() && this.adapterHolder.activity.musicItems.get(this.position) == this.musicInfo) {
                if (!this.musicInfo.isShortDuration()) {
                    if (!this.musicInfo.isIgnoredVideo()) {
                        recyclerView.getAdapter().notifyItemChanged(this.position);
                        return;
                    }
                }
                // Songs the duration or video filter drops are taken out of both the list and the adapter together
                // to keep them in step.
                this.adapterHolder.activity.musicItems.remove(this.position);
                ((MainActivity.FileListAdapter) recyclerView.getAdapter()).removeItemAt(this.position);
            } else if (this.musicInfo.isShortDuration() || this.musicInfo.isIgnoredVideo()) {
                // Position is stale and the song must go, so search for the instance; if it is
                // absent, nothing is removed.
                for (i = 0; i < this.adapterHolder.activity.musicItems.size(); i++) {
                    if (this.adapterHolder.activity.musicItems.get(i) == this.musicInfo) {
                        this.adapterHolder.activity.musicItems.remove(i);
                        ((MainActivity.FileListAdapter) recyclerView.getAdapter()).removeItemAt(i);
                        return;
                    }
                }
            } else {
                // Position is stale and the song stays, so find its row by stable id. With no
                // bound holder, the id is recorded in recentIds; otherwise the holder's current
                // position is redrawn. For example, a song remembered at 7 but now bound at 6 is
                // redrawn at 6.
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(this.musicInfo.id);
                if (viewHolder == null) {
                    this.adapterHolder.recentIds.put(this.musicInfo.id, false);
                } else {
                    i = viewHolder.getAdapterPosition();
                    // getAdapterPosition gives -1 when the holder has no position, hence the range
                    // check.
                    if (i >= 0 && i < this.adapterHolder.activity.musicItems.size()) {
                        recyclerView.getAdapter().notifyItemChanged(i);
                    }
                }
            }
        }
    }
}

/*
 * Runnable that redraws the album row bound to a holder, asking for the position the holder has
 * when the task runs rather than when it was created.
 */
package app.callback;

import com.pelreren.musictageditor.Fragment.AlbumFragment;

public class AlbumRefreshTask implements Runnable {
    public final AlbumFragment.AlbumAdapter adapter;
    public final AlbumFragment.AlbumAdapter.AlbumViewHolder holder;

    public AlbumRefreshTask(AlbumFragment.AlbumAdapter albumAdapter, AlbumFragment.AlbumAdapter.AlbumViewHolder albumViewHolder) {
        this.adapter = albumAdapter;
        this.holder = albumViewHolder;
    }

    @Override
    public void run() {
        this.adapter.notifyItemChanged(this.holder.getAdapterPosition());
    }

}

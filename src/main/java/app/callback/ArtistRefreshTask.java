/*
 * Runnable that redraws the artist row bound to a holder, asking for the position the holder has
 * when the task runs rather than when it was created.
 */
package app.callback;

import com.pelreren.musictageditor.Fragment.ArtistFragment;

public class ArtistRefreshTask implements Runnable {
    public final ArtistFragment.ArtistAdapter adapter;
    public final ArtistFragment.ArtistAdapter.ArtistViewHolder holder;

    public ArtistRefreshTask(ArtistFragment.ArtistAdapter artistAdapter, ArtistFragment.ArtistAdapter.ArtistViewHolder artistViewHolder) {
        this.adapter = artistAdapter;
        this.holder = artistViewHolder;
    }

    @Override
    public void run() {
        this.adapter.notifyItemChanged(this.holder.getAdapterPosition());
    }

}

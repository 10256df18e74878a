package app.callback;

import com.pelreren.musictageditor.Fragment.SongFragment;

/**
 * Refreshes the row that the holder sits at when the task runs.
 */
public class SongRefreshTask implements Runnable {
    public final SongFragment.SongAdapter adapter;
    public final SongFragment.SongAdapter.SongViewHolder holder;

    public SongRefreshTask(SongFragment.SongAdapter owner, SongFragment.SongAdapter.SongViewHolder item) {
        this.adapter = owner;
        this.holder = item;
    }

    @Override
    public void run() {
        this.adapter.notifyItemChanged(this.holder.getAdapterPosition());
    }

}

/*
 * Runnable that redraws the row for the held view holder, reading its adapter position when it
 * runs rather than when it is posted.
 */
package app.songdetail.callbacks;

import com.pelreren.musictageditor.MainActivity;

public class ScrollRestoreRunnable implements Runnable {
    public final MainActivity.FileListAdapter adapterHolder;
    public final MainActivity.FileListAdapter.ItemViewHolder itemHolder;

    public ScrollRestoreRunnable(MainActivity.FileListAdapter fileListAdapter, MainActivity.FileListAdapter.ItemViewHolder itemViewHolder) {
        this.adapterHolder = fileListAdapter;
        this.itemHolder = itemViewHolder;
    }

    @Override
    public void run() {
        this.adapterHolder.notifyItemChanged(this.itemHolder.getAdapterPosition());
    }
}

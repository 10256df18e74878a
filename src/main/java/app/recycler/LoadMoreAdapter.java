/*
 * Wraps another RecyclerView adapter and appends one footer row whose kind follows the shared
 * State: loading while enabled, load-more while only checked, and absent when both are false.
 * Positions below the wrapped count pass straight to the wrapped adapter for types, ids, holders,
 * binding and clicks. Because the footer is always the last position, wrapped positions need no
 * shifting and data events are forwarded unchanged. A click on the load-more footer switches State
 * to loading and calls the listener.
 */
package app.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feedback.ItemClickSupport;

import com.pelreren.musictageditor.R;

/**
 * Wraps an adapter and adds one footer after its items: a loading row (type -2) while enabled, or
 * a "load more" row (type -3) while checked. Clicking the "load more" row turns it into the loading
 * row and asks the listener for more; clicks on the wrapped items go to the wrapped adapter.
 */
public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemClickSupport.OnItemClickListener {

    /**
     * Footer view types, negative so they stay apart from the wrapped adapter's types as long as
     * it never returns -2 or -3.
     */
    public static final int TYPE_LOADING = -2;
    public static final int TYPE_LOAD_MORE = -3;

    public final RecyclerView.Adapter wrapped;
    public final State state = new State();
    public LoadMoreListener loadMoreListener;

    public LoadMoreAdapter(RecyclerView.Adapter wrapped) {
        this.wrapped = wrapped;
        // Every change the wrapped adapter announces is passed on, so the footer stays last.
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    public static class State {
        public boolean enabled;
        public boolean checked;
    }

    public interface LoadMoreListener {
        void loadMore();
    }

    public boolean hasFooter() {
        return state.enabled || state.checked;
    }

    @Override
    public int getItemCount() {
        // Example: 10 wrapped items with either flag set give 11, with the footer at position 10.
        return wrapped.getItemCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < wrapped.getItemCount()) {
            return wrapped.getItemViewType(position);
        }
        // Reached only for the footer position; enabled takes precedence, so both flags true still
        // show the loading row.
        return state.enabled ? TYPE_LOADING : TYPE_LOAD_MORE;
    }

    @Override
    public long getItemId(int position) {
        if (position < wrapped.getItemCount()) {
            return wrapped.getItemId(position);
        }
        // The footer has no stable id.
        return RecyclerView.NO_ID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING || viewType == TYPE_LOAD_MORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == TYPE_LOADING ? R.layout.list_item_loading : R.layout.list_item_load_more,
                    parent, false);
            // ViewHolder is abstract, hence the empty anonymous subclass; the footer layouts need
            // no binding.
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < wrapped.getItemCount()) {
            wrapped.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // In a grid the footer takes a whole row.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            // Replaces any span lookup set earlier: wrapped items get one span each whatever the
            // wrapped adapter wants, and the footer gets all spans. This applies only if the grid
            // is set before the adapter is attached.
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position < wrapped.getItemCount() ? 1 : grid.getSpanCount();
                }
            });
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        if (position < wrapped.getItemCount()) {
            // Wrapped clicks are forwarded only when the wrapped adapter itself is a click
            // listener; otherwise they are dropped.
            if (wrapped instanceof ItemClickSupport.OnItemClickListener) {
                ((ItemClickSupport.OnItemClickListener) wrapped).onItemClick(recyclerView, position, v);
            }
        } else if (getItemViewType(position) == TYPE_LOAD_MORE) {
            // The footer becomes the loading kind before more is asked for. Further clicks on the
            // same footer then match neither branch and do nothing until the state changes again.
            state.checked = false;
            state.enabled = true;
            if (loadMoreListener != null) {
                loadMoreListener.loadMore();
            }
        }
    }
}

package app.recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps an adapter in a LoadMoreAdapter and keeps the footer state's enabled and checked flags in
 * step.
 */
public class ListBuilder {

    public final LoadMoreAdapter adapter;

    public ListBuilder(LoadMoreAdapter adapter) {
        this.adapter = adapter;
    }

    public static ListBuilder create(RecyclerView.Adapter wrappedAdapter) {
        LoadMoreAdapter adapter = new LoadMoreAdapter(wrappedAdapter);
        return new ListBuilder(adapter);
    }

    public ListBuilder setEnabled(boolean enabled) {
        adapter.state.enabled = enabled;
        return this;
    }


    /**
     * Flipping checked also sets enabled to its opposite, so a checked footer is always disabled.
     * Setting the same value again changes nothing.
     */
    public void setChecked(boolean checked) {
        if (adapter.state.checked != checked) {
            adapter.state.checked = checked;
            adapter.state.enabled = !checked;
        }
    }


    public void removeLastPlaceholder() {
        int wrappedItemCount = adapter.wrapped.getItemCount();
        if (adapter.getItemCount() > wrappedItemCount) {
            // Only a footer of view type -2 or -3 just past the wrapped items is redrawn (as the
            // loading row once clicked), and the list must really be longer than the wrapped data.
            if (adapter.getItemViewType(wrappedItemCount) == -2 ||
                    adapter.getItemViewType(wrappedItemCount) == -3) {
                adapter.notifyItemChanged(wrappedItemCount);
            }
        }
    }

    public ListBuilder attachTo(RecyclerView view) {
        adapter.setHasStableIds(this.adapter.wrapped.hasStableIds());
        view.setAdapter(adapter);
        return this;
    }

}

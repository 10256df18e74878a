/*
 * Routes taps and long presses on a RecyclerView's item views to callbacks that receive the item's
 * adapter position. One instance per RecyclerView is kept in the view's tag. bindItemClick and
 * bindItemLongClick fetch or create that instance, register a child-attach listener once for each
 * kind, and store the callback. Each child that attaches then gets the shared click or long-click
 * handler. That handler looks up the child's view holder and passes its adapter position to
 * whichever callback is stored at the moment of the tap.
 */
package app.feedback;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelreren.musictageditor.R;

/**
 * Attaches item click and long-click listeners to a RecyclerView; the instance is stored
 * as a tag on the view.
 */
public class ItemClickSupport {

    public final RecyclerView recyclerView;
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;
    public ClickAttachListener clickAttachListener;
    public LongClickAttachListener longClickAttachListener;


    /**
     * Repeated calls on the same RecyclerView reuse the tagged instance and only replace the
     * callback, so the attach listener is added once and children never get a second handler;
     * passing null leaves clicks wired but ignored.
     */
    public static ItemClickSupport bindItemClick(RecyclerView view, OnItemClickListener listener) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) view.getTag(R.id.TAG_RECYCLERVIEW_ITEM_CLICK_SUPPORT);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(view);
        }
        if (itemClickSupport.clickAttachListener == null) {
            itemClickSupport.clickAttachListener = itemClickSupport.new ClickAttachListener();
            itemClickSupport.recyclerView.addOnChildAttachStateChangeListener(itemClickSupport.clickAttachListener);
        }
        itemClickSupport.itemClickListener = listener;
        return itemClickSupport;
    }

    /**
     * Works like bindItemClick, but for long presses; both kinds share one instance, so binding
     * one leaves the other's callback and listener in place.
     */
    public static ItemClickSupport bindItemLongClick(RecyclerView view, OnItemLongClickListener listener) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) view.getTag(R.id.TAG_RECYCLERVIEW_ITEM_CLICK_SUPPORT);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(view);
        }
        if (itemClickSupport.longClickAttachListener == null) {
            itemClickSupport.longClickAttachListener = itemClickSupport.new LongClickAttachListener();
            itemClickSupport.recyclerView.addOnChildAttachStateChangeListener(itemClickSupport.longClickAttachListener);
        }
        itemClickSupport.itemLongClickListener = listener;
        return itemClickSupport;
    }

    /**
     * Storing itself as the tag is what lets the bind methods find this instance again;
     * constructing another one for the same view overwrites the tag.
     */
    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.TAG_RECYCLERVIEW_ITEM_CLICK_SUPPORT, this);
    }

    /**
     * One handler is shared by every child, and it reads the callback field at tap time, so a
     * callback replaced by a later bind takes effect at once.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    /**
     * Returns the callback's result, so the callback decides whether the long press is consumed;
     * with no callback it returns false and the press is not consumed.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
            }
            return false;
        }
    };

    /**
     * The handler is set every time a child attaches, so recycled views that attach again get it
     * again.
     */
    public class ClickAttachListener implements RecyclerView.OnChildAttachStateChangeListener {

        @Override
        public void onChildViewAttachedToWindow(View view) {
            view.setOnClickListener(clickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    }

    public class LongClickAttachListener implements RecyclerView.OnChildAttachStateChangeListener {

        @Override
        public void onChildViewAttachedToWindow(View view) {
            view.setOnLongClickListener(longClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    }
    /**
     * position is the adapter position of the tapped child's view holder at the time of the tap.
     */
    public interface OnItemClickListener {


        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {

        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}

package com.pelreren.musictageditor.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedDialView extends com.leinardi.android.speeddial.SpeedDialView {

    public boolean actionMode = false;

    public SpeedDialView(Context context) {
        super(context);
    }

    public SpeedDialView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedDialView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns true only when the speed dial is open, after closing it, so the caller can tell
     * whether back was consumed.
     */
    public boolean handleBack() {
        if (isOpen()) {
            close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turning action mode on shows the view and its main button; turning it off changes only the
     * flag and leaves visibility as it is.
     */
    public void setActionMode(boolean actionMode) {
        this.actionMode = actionMode;
        if (actionMode) {
            setVisibility(View.VISIBLE);
            show();
        }
    }

    public static class ScrollingViewSnackbarBehavior extends com.leinardi.android.speeddial.SpeedDialView.SnackbarBehavior {
        /**
         * Set once show(child) has run for an empty or adapterless list, so the check is not repeated
         * on every layout pass; any nested scroll clears it.
         */
        public boolean hidden = false;

        public ScrollingViewSnackbarBehavior() {
        }

        public ScrollingViewSnackbarBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
            if (!hidden && dependency instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) dependency;
                if ((recyclerView.getAdapter() == null) || (recyclerView.getAdapter().getItemCount() == 0)) {
                    show(child);
                    hidden = true;
                }
            }
            // The result depends only on the type, not on hidden, so the dependency on
            // RecyclerView stays registered.
            return dependency instanceof RecyclerView || super.layoutDependsOn(parent, child, dependency);
        }

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
            // Accepting every axis and type means onNestedScroll runs for all nested scrolls.
            return true;
        }

        @Override
        public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
            hidden = false;
            if (child instanceof SpeedDialView) {
                // In action mode, scrolling never hides or shows the child.
                if (((SpeedDialView) child).actionMode) return;
            }
            // A positive dyConsumed hides the child only while it is visible; a negative one
            // shows it; zero does nothing.
            if ((dyConsumed > 0) && (child.getVisibility() == View.VISIBLE)) {
                hide(child);
            } else if (dyConsumed < 0) {
                show(child);
            }
        }
    }
}

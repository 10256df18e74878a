/*
 * Draws a fixed-thickness line after each attached child of a RecyclerView, using the theme's
 * listDivider drawable. getItemOffsets reserves dividerHeight pixels after every item, and onDraw
 * paints the drawable into that gap. The two methods must agree on which edge holds the gap: the
 * bottom edge for HORIZONTAL, the right edge for VERTICAL.
 */
package app.download;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Resolved against the context's theme in the constructor. If the theme defines no
     * listDivider, divider is null and onDraw draws nothing, while offsets are still reserved.
     */
    public static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    public Drawable divider;

    public int orientation;

    /**
     * Read by both getItemOffsets and onDraw, which keeps the reserved gap and the drawn line the
     * same thickness.
     */
    public int dividerHeight =  2;

    public DividerDecoration(Context context, int orientation) {
        // Only the two LinearLayoutManager orientation constants are accepted; any other value
        // throws.
        if(orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL){
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray is recycled once the drawable has been read from it.
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int position = lp.getViewLayoutPosition();

        outRect.set(0, 0, 0, 0);
        // Every item, including the last, reserves dividerHeight pixels below it in HORIZONTAL
        // mode, and to its right otherwise, matching where onDraw places the line.
        if(orientation == LinearLayoutManager.HORIZONTAL){
            outRect.set(0, 0, 0, dividerHeight);
        } else {
            outRect.set(0, 0, dividerHeight, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(orientation == LinearLayoutManager.HORIZONTAL){
            // In HORIZONTAL mode, each line spans the parent's width inside its padding and starts
            // just past the child's bottom margin.
            int left = parent.getPaddingLeft();
            int right = parent.getMeasuredWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for(int i=0; i < childCount; i++){
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + dividerHeight;
                if(divider != null){
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // In VERTICAL mode, each line spans the parent's height inside its padding and starts
            // just past the child's right margin.
            int top = parent.getPaddingTop();
            int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();

            // getChildCount counts only attached views, so only those get a line drawn.
            int childCount = parent.getChildCount();
            for(int i=0; i < childCount; i++){
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int left = child.getRight() + params.rightMargin;
                int right = left + dividerHeight;

                if(divider != null){
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}

/*
 * Sizes an app bar layout from the display rather than from its parent, replacing the incoming
 * measure specs with exact ones before the AppBarLayout measure runs.
 */
package com.pelreren.musictageditor.View;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class DetailAppBarLayout extends AppBarLayout {

    public DetailAppBarLayout(Context context) {
        super(context);
    }
    public DetailAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Always full screen width and half the screen height
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This is a provisional size from the parent specs; super.onMeasure below sets the final
        // one.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getResources().getDisplayMetrics().widthPixels;
        // Integer division floors odd heights: 1921 pixels gives 960.
        int height = getResources().getDisplayMetrics().heightPixels/2;
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(childWidthMeasureSpec, childheightMeasureSpec);
    }

}

/*
 * Stops a fling from driving nested scrolling once the app bar can move no further. Both scroll
 * callbacks let the parent behavior move the bar first, so fixAppBarScrollState reads the updated
 * offset.
 */
package com.pelreren.musictageditor.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

/**
 * 修复标题栏组件bug：
 * 惯性（非触摸）滑动到顶部或底部后，停止目标view的嵌套滚动
 */

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior
{
	public FixAppBarLayoutBehavior(){}

	/**
	 * CoordinatorLayout uses this two-argument constructor when the behavior is named in a layout
	 * file.
	 */
	public FixAppBarLayoutBehavior(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
		fixAppBarScrollState(dyUnconsumed, child, target, type);
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed, int type) {
		super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed, type);

		fixAppBarScrollState(dy, abl, target, type);
	}

	public final void fixAppBarScrollState(int dy, AppBarLayout abl, View target, int type){
		//type 1：非触摸（惯性）滚动
		if(type == 1){
			int topAndBottomOffset  = getTopAndBottomOffset();
			// An offset of 0 means fully expanded, and minus the total scroll range means fully
			// collapsed. With a range of 200, an offset of -200 and a dy of 15 stop the fling.
			if((dy < 0 && topAndBottomOffset  == 0) || (dy > 0 && topAndBottomOffset  == -abl.getTotalScrollRange())){
				ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
			}
		}
	}

}

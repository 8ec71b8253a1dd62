/*
 * Lets a SwipeRefreshLayout sit above a ViewPager of list pages. The refresh pull starts only when
 * the current page's list is at its top, and sideways drags are left to the pager.
 * canChildScrollUp finds the current page through each page's Integer tag, and
 * onInterceptTouchEvent compares move positions with the x position of the down event.
 */
package com.solneria.common;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

	private ViewPager collection;
	private float mPrevX;

	/**
	 * Set only by the constructor that takes attributes; the one-argument constructor leaves it at
	 * 0.
	 */
	private int mTouchSlop;


	public CustomSwipeRefreshLayout(Context context) {
		super(context);
	}

	public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
	}

	public void setSwipeableChildren(ViewPager collection) {

		this.collection = collection;

	}

	/**
	 * Returning true blocks the refresh gesture. Every page that is not a TextView must carry an
	 * Integer tag equal to its pager position. In the current page, the last direct ListView child
	 * is checked, and refresh is allowed when that list is shown and already at its top, or when
	 * the pager's only child is a TextView.
	 */
	@Override
	public boolean canChildScrollUp() {

		if (collection != null && collection.getChildCount() > 0) {
			for (int i = 0; i < collection.getChildCount(); i++) {
				View childOfCollection = collection.getChildAt(i);
				if (childOfCollection instanceof TextView) {
					if (collection.getChildCount() == 1) {
						return false;
					}
				}
				else {
					if (((Integer) childOfCollection.getTag()).intValue()== collection.getCurrentItem()) {
						if (childOfCollection instanceof ViewGroup) {
							ViewGroup viewGroup = (ViewGroup) childOfCollection;
							ListView lv = null;
							for (int j = 0; j < viewGroup.getChildCount(); j++) {
								if (viewGroup.getChildAt(j) instanceof ListView) {
									lv = (ListView) viewGroup.getChildAt(j);
								}
							}
							if (lv != null && lv.isShown()) {
								if (!canViewScrollUp(lv)) {
									return false;
								}
							}
						}
					}
				}

			}
		}

		return true;
	}


	/**
	 * Before API 14, a list counts as scrolled when its first visible item is past position 0 or
	 * the top of its first row sits above the top padding.
	 */
	private static boolean canViewScrollUp(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return ViewCompat.canScrollVertically(view, -1);
		}
		else {
			if (view instanceof AbsListView) {
				final AbsListView absListView = (AbsListView) view;
				return absListView.getChildCount() > 0 && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0).getTop() < absListView.getPaddingTop());
			}
			else {
				return view.getScrollY() > 0;
			}
		}
	}

	/**
	 * Once a move drifts horizontally more than the touch slop from the down position,
	 * interception is declined so that the pager receives the swipe.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final MotionEvent downEvent = MotionEvent.obtain(ev);
				mPrevX = downEvent.getX();
				downEvent.recycle();
				break;
			case MotionEvent.ACTION_MOVE:
				final float eventX = ev.getX();
				float xDiff = Math.abs(eventX - mPrevX);

				if (xDiff > mTouchSlop) {
					return false;
				}
		}

		return super.onInterceptTouchEvent(ev);
	}

}

/*
 * Lets the pull-to-refresh gesture start only when none of the registered children can still
 * scroll up. setSwipeableChildren supplies the ids, and the base layout calls canChildScrollUp on
 * each pull to check them.
 */
package com.solneria.unipass;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * SwipeRefreshLayout whose pull starts only when every visible one of the given children is
 * scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Empty until setSwipeableChildren is called, so by default no child blocks the pull.
     */
    private int[] swipeableChildIds = new int[0];

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // A single listed child that is found, shown and not at its top blocks the refresh;
        // children that are missing or hidden are skipped.
        for (int id : swipeableChildIds) {
            View child = findViewById(id);
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}

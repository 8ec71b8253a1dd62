package com.solneria.unipass;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose pages are changed only from code.
 */
public class NoSwipeViewPager extends ViewPager {

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true takes every touch for the pager, so the pages' child views get no touch
     * events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // NEVER allow swiping to switch between pages
        return true;
    }
}

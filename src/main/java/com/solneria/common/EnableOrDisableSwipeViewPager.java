/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled. When paging is off, it
 * neither scrolls, consumes touches nor intercepts them. On the first page it also lets through
 * touches that start outside a region computed from the ancestors of the layout passed to
 * setTouchLayout.
 */
package com.solneria.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class EnableOrDisableSwipeViewPager extends ViewPager {

    private boolean enabled = true;
    private LinearLayout touchLayout;

    public EnableOrDisableSwipeViewPager(Context context) {
        super(context);
    }

    public EnableOrDisableSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Reports the flag rather than the superclass's answer.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (enabled) {
            super.canScrollHorizontally(direction);
        }
        return enabled;
    }



    /**
     * While paging is disabled, touches are not consumed, so they return to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (enabled) {
            super.onTouchEvent(e);
        }
        return enabled;
    }

    /**
     * On page 0, a down event is intercepted only when its raw position lies right of the left
     * edge of the touch layout's parent and below the summed tops of two of its LinearLayout
     * ancestors. A null touch layout or a different ancestor structure throws; this is caught and
     * treated as no interception.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (enabled) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentItem() == 0) {
                    float innerTop = ((LinearLayout) touchLayout.getParent().getParent()).getTop();
                    LinearLayout outer = (LinearLayout) touchLayout.getParent().getParent().getParent().getParent();
                    float top = innerTop + outer.getTop();
                    float left = ((LinearLayout) touchLayout.getParent()).getLeft();

                    if (event.getRawX() > left && event.getRawY() > top) {
                        return super.onInterceptTouchEvent(event);
                    }
                } else {
                    return super.onInterceptTouchEvent(event);
                }

            } catch (Exception ex) {
                // unexpected layout hierarchy: do not intercept
            }
            return false;
        } else {
            return false;
        }

    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPagingEnabled() {
        return enabled;
    }

    public void setTouchLayout(LinearLayout touchLayout) {
        this.touchLayout = touchLayout;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}

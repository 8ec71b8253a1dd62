package com.solneria.unipass.detailfragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * ListView with a header image that moves at half the scroll speed. Once the screen's view has
 * appeared, every scroll hands the header's scrolled distance in pixels to setAlphas.
 */
public class ParallaxScollListView extends ListView implements AbsListView.OnScrollListener {
    public enum Type {
        EVENTS
    }

    private ParallaxScrollInterface object;
    private ImageView parallaxImageView;

    public ParallaxScollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setObject(ParallaxScrollInterface object) {
        this.object = object;
    }

    public void setParallaxImageView(ImageView imageView) {
        parallaxImageView = imageView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (object == null || !object.isViewAppeared() || getChildCount() == 0 || firstVisibleItem != 0) {
            return;
        }
        int distance = -getChildAt(0).getTop();
        if (parallaxImageView != null) {
            parallaxImageView.setTranslationY(distance / 2f);
        }
        object.setAlphas(distance);
    }
}

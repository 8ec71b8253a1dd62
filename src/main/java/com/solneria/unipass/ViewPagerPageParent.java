package com.solneria.unipass;

import android.view.ViewGroup;

/**
 * A page of the main ViewPager. createLayout builds the page's root view, which the adapter adds
 * to the container itself.
 */
public abstract class ViewPagerPageParent {
    public abstract ViewGroup createLayout(ViewGroup container);
}

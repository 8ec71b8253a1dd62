package com.solneria.unipass.detailfragment;

/**
 * What a ParallaxScollListView asks of its screen while the list scrolls.
 */
public interface ParallaxScrollInterface {
    ParallaxScollListView.Type getType();

    boolean isViewAppeared();

    void setAlphas(int distance);
}

package com.solneria.unipass.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

/**
 * Flips a ViewAnimator to its next child (wrapping round), sliding the children in the given
 * direction.
 */
public class AnimationFactory {
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    private static final long FLIP_DURATION = 500;

    /**
     * delay is the wait in milliseconds before the flip starts.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction, long delay) {
        float sign = direction == FlipDirection.LEFT_RIGHT ? 1f : -1f;
        viewAnimator.setInAnimation(slide(sign, 0f, delay));
        viewAnimator.setOutAnimation(slide(0f, -sign, delay));
        viewAnimator.showNext();
    }

    private static Animation slide(float fromX, float toX, long delay) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(FLIP_DURATION);
        animation.setStartOffset(delay);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}

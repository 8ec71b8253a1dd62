/*
 * Base class for full-screen panels that slide in from the right over the main activity and slide
 * back out. The constructor makes the layout visible, starts the slide-in and wires the toolbar so
 * its navigation button triggers the activity's back handling. goBack plays the reverse slide,
 * hides the layout and then calls the subclass's afterOnAnimationEndBack. The layout must contain
 * a toolbar with id topup_toolbar that has a navigation icon.
 */
package com.solneria.unipass;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public abstract class FromLeftLayoutParent {

    public final MainActivity callerActivity;
    public final LinearLayout newLayout;
    private boolean isAnimationRunning = false;

    public FromLeftLayoutParent(final LinearLayout newLayout, MainActivity mainActivity, int titleStringId)
    {
        this.callerActivity = mainActivity;
        this.newLayout = newLayout;
        this.newLayout.setVisibility(View.VISIBLE);
        this.newLayout.startAnimation(inFromRightAnimation());
        Toolbar toolbar = (Toolbar) newLayout.findViewById(R.id.topup_toolbar);
        toolbar.setTitle(titleStringId);
        // mutate gives this toolbar its own drawable state, so the white tint does not spread to
        // other users of the same icon resource.
        toolbar.getNavigationIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the navigation button through the activity's back handling rather than
                // closing the panel directly.
                callerActivity.onBackPressed();
            }
        });
    }

    public void goBack()
    {
        // Repeated calls during the 250 ms slide-out are ignored until onAnimationEnd resets the
        // flag.
        if (!isAnimationRunning) {
            isAnimationRunning = true;
            newLayout.setVisibility(View.VISIBLE);

            Animation outToRightAnimation = outToRightAnimation();
            newLayout.startAnimation(outToRightAnimation);
            outToRightAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The panel is hidden only after the animation ends, so it stays on screen
                    // while it slides away.
                    newLayout.setVisibility(View.GONE);
                    isAnimationRunning = false;
                    // Runs after the layout is gone and the flag is cleared, so the hook may start
                    // another slide.
                    afterOnAnimationEndBack();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public Animation inFromRightAnimation() {

        // X moves from one parent width to the right, fully off screen, to its resting place; Y
        // does not change.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(250);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public Animation outToRightAnimation() {

        // The mirror of the slide-in: X moves from the resting place to one parent width to the
        // right.
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(250);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Called once per completed slide-out.
     */
    public abstract void afterOnAnimationEndBack();
}

/*
 * A Fade transition that, on Android 8.1 and later, puts a disappearing view back into its parent
 * when the transition is not allowed to remove views. Before delegating to Fade.onDisappear, it
 * records the view's parent and index in a RemovedView. Afterwards it re-adds the view at that
 * index if the view is no longer in that parent. On older versions, or when the view is still
 * present in the end state, it behaves like Fade.
 */
package com.solneria.unipass;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

@TargetApi(Build.VERSION_CODES.KITKAT) public class FadeSafeOreo extends Fade {

    public FadeSafeOreo() {
    }

    public FadeSafeOreo(int fadingMode) {
        super(fadingMode);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) public FadeSafeOreo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public Animator onDisappear(ViewGroup sceneRoot, TransitionValues startValues,
            int startVisibility, TransitionValues endValues, int endVisibility) {
        final boolean hadValidValues = startValues != null && startValues.view != null;
        final boolean hasValidValues = endValues != null && endValues.view != null;

        final RemovedView removedView;
        // All four must hold: Android 8.1 or later, view removal not allowed, view present at the
        // start and absent at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !canRemoveViews() && hadValidValues && !hasValidValues) {
            removedView = new RemovedView(startValues.view);
        } else {
            removedView = null;
        }

        // Parent and index must be captured before this call, because the superclass may detach
        // the view.
        final Animator superResult =
                super.onDisappear(sceneRoot, startValues, startVisibility, endValues, endVisibility);
        if (removedView != null) {
            removedView.append();
        }

        return superResult;
    }

    private static class RemovedView {
        private View mView;
        private ViewGroup mParent;
        /**
         * Stays -1 when the view is not found among its parent's children, which disables
         * re-adding.
         */
        private int mPosition = -1;

        private RemovedView(View view) {
            mView = view;
            if (view != null && view.getParent() instanceof ViewGroup) {
                mParent = (ViewGroup) view.getParent();
                int childCount = mParent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    if (mParent.getChildAt(i) == view) {
                        mPosition = i;
                        break;
                    }
                }
            }
        }

        private void append() {
            if (mView != null) {
                if (mParent != null) {
                    ViewParent currentParent = mView.getParent();
                    // Re-adds only when the view has left its recorded parent; the recorded index
                    // restores its original order among its siblings.
                    if (currentParent != mParent && mPosition >= 0) {
                        mParent.addView(mView, mPosition);
                    }
                    // Clearing the references makes a second append do nothing and drops the hold
                    // on the view and parent.
                    mParent = null;
                }
                mView = null;
            }
        }
    }
}

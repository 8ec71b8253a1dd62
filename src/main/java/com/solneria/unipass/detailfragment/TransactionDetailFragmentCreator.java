/*
 * Creates a TransactionDetailFragment for a tapped purchase and swaps it into the activity's
 * content container as soon as it is constructed. The new fragment is stored on the activity's
 * UnipassInstatiator, which also holds the list fragment that gets an exit fade and the
 * fragmentTransactionIsInProgress flag. On Lollipop and later the swap is animated: the list fades
 * out, the detail fades in, and the tapped row's first_layout moves into place as the shared
 * element. The flag stays true until that shared element transition ends or is cancelled.
 */
package com.solneria.unipass.detailfragment;

import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.transition.Transition;
import android.view.View;
import android.widget.LinearLayout;

import com.solneria.unipass.FadeSafeOreo;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;
import com.solneria.unipass.UnipassInstatiator;
import com.solneria.unipass.purchase.Purchase;

public class TransactionDetailFragmentCreator {

    MainActivity callerActivity;
    UnipassInstatiator unipassInstatiator;
    private final Integer positionInListView;
    private FragmentTransaction transaction;


    /**
     * The constructor itself commits the fragment transaction, so creating an instance is enough
     * to open the detail screen.
     */
    public TransactionDetailFragmentCreator(MainActivity _callerActivity, Purchase purchaseData, View view, Integer _position, String facilityName) {

        callerActivity = _callerActivity;
        unipassInstatiator = callerActivity.unipassInstatiator;
        positionInListView = _position;

        createFragment(purchaseData, view, facilityName);
    }

    /**
     * Build.VERSION_CODES.O_MR1 is API level 27; only that exact level gets FadeSafeOreo, and
     * every other level gets the platform Fade.
     */
    public Fade getFade(){

        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 ? new FadeSafeOreo() : new Fade();
    }

    public void createFragment(Purchase purchaseData, View view, String facilityName){

        TransactionDetailFragment fragmentRef=null;

        // Without an UnipassInstatiator, no fragment is created and no transaction is made.
        if(unipassInstatiator != null) {
            unipassInstatiator.transactionDetailFragment = TransactionDetailFragment.newInstance(callerActivity, purchaseData);
            fragmentRef = unipassInstatiator.transactionDetailFragment;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


            // The flag is raised only on Lollipop and later; the transition listener below is the
            // only code here that clears it.
            unipassInstatiator.fragmentTransactionIsInProgress=true;
            DetailsTransition transitionSharedElementEnter = new DetailsTransition();
            DetailsTransition sharedElementReturnTransition = new DetailsTransition();
            Fade exitTrans = getFade();

            // The shared element enter, the detail fade-in, the list fade-out and the shared
            // element return all run for 250 ms.
            long animationSpeed=250;
            fragmentRef.setSharedElementEnterTransition(transitionSharedElementEnter.setDuration(animationSpeed));
            unipassInstatiator.unipassFragment.setExitTransition(exitTrans.setDuration(animationSpeed));
            fragmentRef.setEnterTransition(getFade().setDuration(animationSpeed));
            fragmentRef.setSharedElementReturnTransition(sharedElementReturnTransition.setDuration(animationSpeed));

            exitTrans.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {}

                @Override
                public void onTransitionEnd(Transition transition) {}

                @Override
                public void onTransitionCancel(Transition transition) {}

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });

            // The in-progress flag is cleared once the shared element enter transition finishes
            transitionSharedElementEnter.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {}

                @Override
                public void onTransitionEnd(Transition transition) {

                    unipassInstatiator.fragmentTransactionIsInProgress=false;
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                    unipassInstatiator.fragmentTransactionIsInProgress=false;
                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
        }

        // The tapped row must contain first_layout. The detail fragment's layout needs a view with
        // the transition name calendarLayout for the shared element to be matched.
        LinearLayout firstLayout = (LinearLayout)view.findViewById(R.id.first_layout);

            transaction = callerActivity.getSupportFragmentManager().beginTransaction();

            transaction.addSharedElement(firstLayout, "calendarLayout");

            transaction.replace(R.id.content_view2, fragmentRef);
            // The back stack entry is named "transaction"; goBackAnimated in the detail fragment
            // pops it together with any other entries.
            transaction.addToBackStack("transaction");
            // commit() only schedules the transaction; it runs later on the main thread.
            transaction.commit();
         }
    }
}

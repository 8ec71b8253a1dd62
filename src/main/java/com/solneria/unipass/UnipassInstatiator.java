/*
 * Hosts the app's single drawer page and routes the back key through its nested screens. The
 * owning activity supplies the card page and the first-run form. backPressed asks them in a fixed
 * order which layer is open and closes only the innermost one. unipassFragment keeps one inflated
 * view for the life of this object. fragmentTransactionIsInProgress is only read here and stops a
 * back press from starting the detail fragment's exit while a transaction runs. resume refreshes
 * the card page only when the main tabs are shown.
 */
package com.solneria.unipass;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.solneria.common.InstatiatorAnchor;
import com.solneria.unipass.cardinfo.CardInfoPage;
import com.solneria.unipass.cardregisteratfirst.CardRegisterAtFirst;
import com.solneria.unipass.detailfragment.TransactionDetailFragment;

/**
 * The app's one drawer page: unipassFragment shows the first-run screen (flipperViewOuter child 0)
 * or the main tabs (child 1), with the slide-in panel container above them. The transaction
 * detail fragment replaces it in content_view2.
 */
public class UnipassInstatiator extends InstatiatorAnchor {

    public UnipassFragment unipassFragment = new UnipassFragment();
    public TransactionDetailFragment transactionDetailFragment;
    /**
     * While true, back presses made with the detail fragment on the back stack are swallowed
     * instead of starting another animated exit.
     */
    public boolean fragmentTransactionIsInProgress;

    public UnipassInstatiator(MainActivity callerActivity, int positionInMenuDrawer) {
        this.callerActivity = callerActivity;
        setPositionInMenuDrawer(positionInMenuDrawer);
    }

    /**
     * Keeps its view across the detail fragment's replace and pop, so the screens built on it
     * stay as they were.
     */
    public static class UnipassFragment extends Fragment {
        public ViewFlipper flipperViewOuter;
        public View unipassView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflation happens only once, so the first-run and tab screens keep their state and
            // unipassViewCreated runs only the first time. A reused view is detached from the
            // container it was last added to, because a view can have only one parent and adding
            // it again would throw.
            if (unipassView == null) {
                unipassView = inflater.inflate(R.layout.unipass_fragment, container, false);
                flipperViewOuter = (ViewFlipper) unipassView.findViewById(R.id.flipper_view_outer);
                MainActivity.instance.unipassViewCreated();
            } else if (unipassView.getParent() != null) {
                ((ViewGroup) unipassView.getParent()).removeView(unipassView);
            }
            return unipassView;
        }
    }

    private MainActivity activity() {
        return (MainActivity) callerActivity;
    }

    @Override
    public void resume() {
        CardInfoPage cardInfoPage = activity().getCardInfoPage();
        // Child 1 is the main tabs; while the first-run screen is shown, the card page is not
        // refreshed.
        if (cardInfoPage != null && activity().getDisplayedChild() == 1) {
            cardInfoPage.refreshPageIfNeeds();
        }
    }

    /**
     * Goes one step back: the open panel, the transaction detail, the card form, then the
     * first-run sub-forms. Returns true when there was nothing left to go back from.
     */
    @Override
    public boolean backPressed() {
        MainActivity activity = activity();
        CardInfoPage cardInfoPage = activity.getCardInfoPage();
        CardRegisterAtFirst atFirst = activity.cardRegisterAtFirst;
        // Until the fragment has inflated its view there is nothing to step back through.
        if (unipassFragment.unipassView == null) {
            return true;
        }
        // The slide-in panel is open. Exactly one of its handlers is closed, in this order, and
        // then cleared so the next press moves on to the layer beneath. The press counts as
        // handled even when no handler was set.
        if (unipassFragment.unipassView.findViewById(R.id.topup_layout).getVisibility() == View.VISIBLE) {
            if (cardInfoPage != null && cardInfoPage.cardAdapter != null && cardInfoPage.cardAdapter.topupViewHandler != null) {
                cardInfoPage.cardAdapter.topupViewHandler.goBack();
                cardInfoPage.cardAdapter.topupViewHandler = null;
            } else if (cardInfoPage != null && cardInfoPage.notificationsViewHandler != null) {
                cardInfoPage.notificationsViewHandler.goBack();
                cardInfoPage.notificationsViewHandler = null;
            } else if (cardInfoPage != null && cardInfoPage.aszfViewHandler != null) {
                cardInfoPage.aszfViewHandler.goBack();
                cardInfoPage.aszfViewHandler = null;
            } else if (atFirst != null && atFirst.aszfViewHandler != null) {
                atFirst.aszfViewHandler.goBack();
                atFirst.aszfViewHandler = null;
            }
            return false;
        }
        // A back stack entry means the transaction detail is showing.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (!fragmentTransactionIsInProgress) {
                transactionDetailFragment.goBackAnimated();
            }
            return false;
        }
        // On the main tabs, any view other than the card list, such as the card-adding form,
        // returns to the list first.
        if (activity.getDisplayedChild() == 1) {
            if (cardInfoPage != null && cardInfoPage.activeView != CardInfoPage.ActiveView.CARDS) {
                cardInfoPage.backPressedFromCardAdd();
                return false;
            }
            return true;
        }
        // On the first-run screen the most specific open sub-form is closed first. When only the
        // network identifier form is open, that form itself is left.
        if (atFirst != null && atFirst.isNetworkIdentifierActive()) {
            if (atFirst.isEmailActive()) {
                atFirst.backPressedFromEmail();
            } else if (atFirst.isPasswordActive()) {
                atFirst.backPressedFromPassword();
            } else if (atFirst.isRegistrationActive()) {
                atFirst.backPressedFromRegistration();
            } else if (atFirst.isActivationActive()) {
                atFirst.backPressedFromActivation();
            } else {
                atFirst.backPressedFromNetworkIdentifier();
            }
            return false;
        }
        return true;
    }

    @Override
    public void closeNavigationItem() {
    }

    @Override
    public void configurationChanged(android.content.res.Configuration newConfig) {
    }

    @Override
    public boolean optionsItemSelected() {
        // This page handles no menu items.
        return false;
    }
}

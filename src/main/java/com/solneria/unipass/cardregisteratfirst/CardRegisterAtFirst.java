/*
 * Drives the first-run screens that lead a user from card entry to signing in, using two view
 * flippers: an outer one that swaps whole pages and an inner one, placed inside the
 * network-identifier page, that swaps the network id, email, password, registration and activation
 * forms. Each flip writes the new content into the hidden slot of a two-element page array chosen
 * by getIndex or getInnerIndex, then animates to it, so the index counters must advance exactly
 * once per flip. The five form handlers are built lazily on first use and reused afterwards.
 * Buttons reach the public no-argument methods here by name through buttonClicked, and the outcome
 * callbacks such as checkEmailOk or registrationOk switch subviews and copy the email between
 * handlers. Session details held on the MainActivity decide the starting page and are wiped when
 * the user returns to card entry.
 */
package com.solneria.unipass.cardregisteratfirst;

import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solneria.move2mform.FormHandler;
import com.solneria.move2mform.FormInterface;
import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.DekaMethods;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.MultiSwipeRefreshLayout;
import com.solneria.unipass.R;
import com.solneria.unipass.animation.AnimationFactory;
import com.solneria.unipass.cardinfo.AszfViewHandler;
import com.solneria.unipass.cardinfo.CardInfoPage;
import com.solneria.unipass.cardinfo.CardRegisterHandler;
import com.solneria.unipass.cardinfo.CardRegisterInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

/**
 * Serves as form callback, card-register callback and pull-to-refresh listener for both swipe
 * layouts at once.
 */
public class CardRegisterAtFirst implements FormInterface, CardRegisterInterface, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Time in milliseconds of the last accepted goBackToCardAddView call; zero means none yet, and
     * presses within 600 ms of it are ignored.
     */
    private long lastClickTime = 0;
    /**
     * Holds the outer ViewFlipper returned by createLayout; assigned once in the constructor.
     */
    private final ViewGroup layout;

    private MainActivity callerActivity;

    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public MultiSwipeRefreshLayout swipeRefreshLayout2;
    public LinearLayout emptyLayout;
    public TextView emptyTextView;
    public ViewFlipper viewFlipper;
    /**
     * Two outer pages used alternately: one is on screen while the other is rebuilt for the next
     * flip.
     */
    public LinearLayout[] userPageLayouts = new LinearLayout[2];
    /**
     * Index of the outer page most recently filled; getIndex toggles it before each animated
     * build, while the WithoutFlip methods reuse it in place.
     */
    public int userPageLayoutAct = 0;
    /**
     * Same two-slot scheme for the pages inside the inner flipper, with innerUserPageLayoutAct as
     * its index.
     */
    public LinearLayout[] innerUserPageLayouts = new LinearLayout[2];
    public int innerUserPageLayoutAct = 0;
    /**
     * Inflated once in createNetworkIdentifierForm and then moved between outer pages, so its two
     * inner pages survive rebuilds.
     */
    private ViewFlipper innerFlipper;

    //aktiv pozicio
    private CardInfoPage.ActiveView activeView;

    //forms
    private FormHandler formHandler;

    //ertekek
    public String savedUidStr;
    /**
     * These saved values are reset to empty strings by goBackToCardAddView.
     */
    public String savedCvcParam;
    public String savedSerialParam;

    /**
     * Created in createLayout with this object as both its form and register callback; its
     * createdCardRegisterForm flag tells whether the card form already exists.
     */
    public CardRegisterHandler cardRegisterHandler;
    /**
     * The form handlers below stay null until the matching create...Layout method builds them,
     * after which each is reused instead of rebuilt.
     */
    public FormDataNetworkIdentifierHandler formDataNetworkIdentifierHandler;
    public FormDataEmailHandler formDataEmailHandler;
    private FormDataPasswordHandler formDataPasswordHandler;
    private FormDataRegistrationHandler formDataRegistrationHandler;
    private FormDataActivationHandler formDataActivationHandler;
    public AszfViewHandler aszfViewHandler ;

    /**
     * Which inner form is showing; the is...Active methods compare against it, and it is set
     * before each inner flip or initial build.
     */
    public enum ActiveSubview {
        NETWORK_ID,
        EMAIL,
        PASSWORD,
        REGISTER,
        ACTIVATE
    }

    private ActiveSubview activeSubview;
    private RelativeLayout loginLayout;

    /**
     * createLayout must run before the flipper calls below because it assigns viewFlipper. The
     * first page is built here only when no session check is pending, since createLayout otherwise
     * starts that check with the placeholder showing. With no user id and no email remembered the
     * card entry form is shown, otherwise the network-identifier page.
     */
    public CardRegisterAtFirst(MainActivity callerActivity) {
        this.callerActivity = callerActivity;
        formHandler = new FormHandler(callerActivity);
        layout = createLayout();

        // Resets both the fragment's outer flipper and this flipper to their first child, so the
        // build below lands on a visible page.
        callerActivity.unipassInstatiator.unipassFragment.flipperViewOuter.setDisplayedChild(0);
        viewFlipper.setDisplayedChild(0);
        if (!callerActivity.needsToCheckSessionId) {
            if ((callerActivity.lastUserId == null || callerActivity.lastUserId.equals("")) && (callerActivity.lastEmail == null || callerActivity.lastEmail.equals(""))) {
                cardRegisterWithoutFlip();
            } else {
                networkIdentifierWithoutFlip();
            }
        }
    }

    /**
     * Walks four parent levels up from the first user page, so it depends on the page being nested
     * exactly that deep under its SwipeRefreshLayout.
     */
    public SwipeRefreshLayout getFirstSwipeRefreshLayout() {
        return (SwipeRefreshLayout) userPageLayouts[0].getParent().getParent().getParent().getParent();
    }

    /**
     * Chooses the starting page: card entry if the user id or the UID is unknown, else the
     * network-identifier page, both built in place without animation.
     */
    public void createFirstViewLayout() {
        if ((callerActivity.lastUserId == null || callerActivity.lastUid == null)) {
            cardRegisterWithoutFlip();
        } else {
            networkIdentifierWithoutFlip();
        }
    }


    /**
     * Shows the android.R.id.empty placeholder inside the flipper and keeps references to it and
     * its text; createLayout then hides it again unless a session check is pending.
     */
    public void addEmptyView() {
        // Find the empty view
        emptyLayout = (LinearLayout) viewFlipper.findViewById(android.R.id.empty);

        emptyLayout.setVisibility(View.VISIBLE);

        // Find the text view of the empty view
        emptyTextView = (TextView) viewFlipper.findViewById(R.id.empty_text_view);

    }

    /**
     * Looks up views in the fragment's already inflated view rather than inflating new ones. Both
     * swipe layouts start disabled and share this object as refresh listener; both user pages are
     * emptied and createdCardRegisterForm reset so the card form is rebuilt on demand. When a
     * session check is needed it is started here with the placeholder visible.
     */
    public ViewGroup createLayout() {

        viewFlipper = (ViewFlipper) ((ViewGroup) callerActivity.unipassInstatiator.unipassFragment.unipassView).findViewById(R.id.flipper_view);
        // The handler must exist before addFormDatas below, which delegates to it.
        cardRegisterHandler = new CardRegisterHandler(callerActivity, this, formHandler, this,true);


        swipeRefreshLayout = (MultiSwipeRefreshLayout) viewFlipper.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setSwipeableChildren(R.id.user_scrollview, R.id.card_view);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setEnabled(false);
        setAppearance(swipeRefreshLayout);

        swipeRefreshLayout2 = (MultiSwipeRefreshLayout) viewFlipper.findViewById(R.id.swipeRefreshLayout2);
        swipeRefreshLayout2.setSwipeableChildren(R.id.user_scrollview2, R.id.card_view);
        swipeRefreshLayout2.setOnRefreshListener(this);
        swipeRefreshLayout2.setEnabled(false);
        setAppearance(swipeRefreshLayout2);

        viewFlipper.setVisibility(View.VISIBLE);

        userPageLayouts[0] = (LinearLayout) viewFlipper.findViewById(R.id.user_layout);
        userPageLayouts[1] = (LinearLayout) viewFlipper.findViewById(R.id.user_layout2);

        userPageLayouts[0].removeAllViews();
        userPageLayouts[1].removeAllViews();

        cardRegisterHandler.createdCardRegisterForm = false;
        userPageLayoutAct = 0;
        addFormDatas();
        addEmptyView();
        if (callerActivity.needsToCheckSessionId) {
            emptyLayout.setVisibility(View.VISIBLE);
            callerActivity.checkSession(MainActivity.SessionFrom.ONCREATE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        return viewFlipper;
    }

    /**
     * Gives the refresh spinner the app accent color, resolved through
     * MainActivity.getColorCompat.
     */
    private void setAppearance(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeColors(MainActivity.getColorCompat(callerActivity, R.color.colorAccent));
    }

    /**
     * Builds the whole network-identifier page (card summary plus inner flipper) into the hidden
     * outer page and flips to it; reached when leaving card entry.
     */
    public void flipToNetworkIdentifier() {
        callerActivity.removeKeyboard();
        activeView = CardInfoPage.ActiveView.NETWORK_IDENTIFIER;
        activeSubview = ActiveSubview.NETWORK_ID;
        createNetworkIdentifierForm(userPageLayouts[getIndex()]);
        // Flips only after the content is added, so the animation reveals the finished page.
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
        // Accounts with a network id get the network id form prefilled; all others get the email
        // form prefilled, once it has been built.
        if (callerActivity.lastHasNetworkId || callerActivity.lastNotFreeAndHasNetworkId || callerActivity.lastIsNetworkLogin) {
            formDataNetworkIdentifierHandler.setUserId();
            formDataNetworkIdentifierHandler.setEnabledInputs();

        } else if (formDataEmailHandler != null) {
            formDataEmailHandler.setUserIdEmail();
        }

    }

    /**
     * The five inner flips share one pattern: build the handler's form if needed, clear the next
     * inner page, put the cached form layout in it and animate the inner flipper; the inner index
     * advances once per call.
     */
    public void flipToNetworkId() {
        callerActivity.removeKeyboard();
        activeView = CardInfoPage.ActiveView.NETWORK_IDENTIFIER;
        activeSubview = ActiveSubview.NETWORK_ID;
        createNetworkIdentifierLayout(null);
        LinearLayout ll = innerUserPageLayouts[getInnerIndex()];
        removeAllViews(ll);
        ll.addView(formDataNetworkIdentifierHandler.formLayout);
        AnimationFactory.flipTransition(innerFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
    }


    /**
     * Inner flip to the password form; the cached handler keeps its values and email unless the
     * caller clears them.
     */
    public void flipToPassword() {
        callerActivity.removeKeyboard();
        activeView = CardInfoPage.ActiveView.NETWORK_IDENTIFIER;
        activeSubview = ActiveSubview.PASSWORD;
        createPasswordLayout(null);
        LinearLayout ll = innerUserPageLayouts[getInnerIndex()];
        removeAllViews(ll);
        ll.addView(formDataPasswordHandler.formLayout);
        AnimationFactory.flipTransition(innerFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
    }

    /**
     * Inner flip to the registration form, built on first use.
     */
    public void flipToRegistration() {
        callerActivity.removeKeyboard();
        activeView = CardInfoPage.ActiveView.NETWORK_IDENTIFIER;
        activeSubview = ActiveSubview.REGISTER;
        createRegistrationLayout(null);
        LinearLayout ll = innerUserPageLayouts[getInnerIndex()];
        removeAllViews(ll);
        ll.addView(formDataRegistrationHandler.formLayout);
        AnimationFactory.flipTransition(innerFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
    }

    /**
     * Inner flip to the email form, built on first use.
     */
    public void flipToEmailView() {
        callerActivity.removeKeyboard();
        activeView = CardInfoPage.ActiveView.NETWORK_IDENTIFIER;
        activeSubview = ActiveSubview.EMAIL;
        createEmailLayout(null);
        LinearLayout ll = innerUserPageLayouts[getInnerIndex()];
        removeAllViews(ll);
        ll.addView(formDataEmailHandler.formLayout);
        AnimationFactory.flipTransition(innerFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
    }

    /**
     * Inner flip to the activation form, built on first use.
     */
    public void flipToActivationView() {
        callerActivity.removeKeyboard();
        activeView = CardInfoPage.ActiveView.NETWORK_IDENTIFIER;
        activeSubview = ActiveSubview.ACTIVATE;
        createActivationLayout(null);
        LinearLayout ll = innerUserPageLayouts[getInnerIndex()];
        removeAllViews(ll);
        ll.addView(formDataActivationHandler.formLayout);
        AnimationFactory.flipTransition(innerFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
    }

    /**
     * Empties the layout only when it has a non-null first child; an empty layout is left
     * untouched.
     */
    public void removeAllViews(LinearLayout ll) {
        if (ll.getChildCount() > 0) {
            View aktualView = ll.getChildAt(0);
            if (aktualView != null) {
                ll.removeAllViews();
            }
        }
    }

    /**
     * Uses the display metrics of the current activity.
     */
    public int dpToPx(int dp) {
        return dpToPx(dp, callerActivity);
    }

    /**
     * Scales by the horizontal physical dpi over the 160 baseline, not by the logical density,
     * then rounds: at xdpi 320, 30 dp gives 30 * 2 = 60 px.
     */
    public static int dpToPx(int dp, MainActivity mainActivity) {
        DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Fills the given outer page with a spacer, then a card summary when a bearer or card number
     * is remembered or a plain image otherwise, then the shared inner flipper, then one inner
     * form. Network-id accounts get the network id form; otherwise a known email or user id leads
     * to the password form with that value as its email, and nothing known leads to the email
     * form.
     */
    public void createNetworkIdentifierForm(LinearLayout linearLayout) {
        LayoutInflater inflater = (LayoutInflater) callerActivity.getSystemService(callerActivity.LAYOUT_INFLATER_SERVICE);
        initNewView(linearLayout, inflater);
        if (callerActivity.lastBearer != null || callerActivity.lastCardNo != null) {
            View view = inflater.inflate(R.layout.cardview_card_datas, null);

            // The bearer line is hidden when absent or equal to the card type name, so the same
            // text never shows twice.
            if (callerActivity.lastBearer != null && !callerActivity.lastBearer.equals(callerActivity.lastCardTypeName)) {
                ((TextView) view.findViewById(R.id.card_bearer)).setText(callerActivity.lastBearer);
            } else {
                ((TextView) view.findViewById(R.id.card_bearer)).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.card_number)).setText(getFormattedCardNo(callerActivity.lastCardNo));
            ((TextView) view.findViewById(R.id.unipass_card)).setText(callerActivity.lastCardTypeName);
            ((Button) view.findViewById(R.id.other_card_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The other-card button returns to card entry, which also wipes the remembered
                    // session details.
                    goBackToCardAddView();
                }
            });

            //méretezés
            int activity_horizontal_margin_px = callerActivity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            // The usable width is the screen width less both side margins and 30 dp; at 1080 px,
            // 48 px margins and dpToPx(30) = 90 that is 1080 - 186 = 894, and the logo share is
            // 894 / 3 = 298.
            int screenWidth = callerActivity.getScreenWidth();
            int widthToRemove = (activity_horizontal_margin_px * 2) + dpToPx(30);
            screenWidth = screenWidth - widthToRemove;

            int widthLogo = screenWidth / 3;


            RelativeLayout mInfoLayout = (RelativeLayout) view.findViewById(R.id.info_layout);
            RelativeLayout.LayoutParams infoLayoutLP = (RelativeLayout.LayoutParams) mInfoLayout.getLayoutParams();
            // Measures the info block to read its height before it has been laid out; that height
            // also becomes the logo height.
            mInfoLayout.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int infoLayoutLPHeight = mInfoLayout.getMeasuredHeight();

            // The logo is no wider than the info block is tall: with a share of 298 and an info
            // height of 250 it gets 250.
            int finalwidth = Math.min(widthLogo, infoLayoutLPHeight);


            LinearLayout mLogoLayout = (LinearLayout) view.findViewById(R.id.uplogo_layout);
            RelativeLayout.LayoutParams logoLayoutLP = (RelativeLayout.LayoutParams) mLogoLayout.getLayoutParams();
            logoLayoutLP.height = infoLayoutLPHeight;
            mLogoLayout.setMinimumWidth(finalwidth);
            mLogoLayout.setLayoutParams(logoLayoutLP);


            // The info block takes the remaining width, for example 894 - 250 = 644 px.
            int widthInfo = screenWidth - finalwidth;

            infoLayoutLP.width = widthInfo;
            mInfoLayout.setLayoutParams(infoLayoutLP);


            linearLayout.addView(view);
        } else {

            View ll = inflater.inflate(R.layout.unipass_image_layout, null);


            linearLayout.addView(ll);
        }

        // A view can have only one parent, so the reused inner flipper is detached from the page
        // it was last added to before being added here.
        if (innerFlipper != null && innerFlipper.getParent() != null) {
            ((ViewGroup) innerFlipper.getParent()).removeView(innerFlipper);

        }
        if (innerFlipper == null) {
            innerFlipper = (ViewFlipper) inflater.inflate(R.layout.content_flipper_view, null);
        }


        // Both inner pages are re-fetched and emptied each time, but the inner index is not reset,
        // so the form goes into whichever inner page was last current.
        innerUserPageLayouts[0] = (LinearLayout) innerFlipper.findViewById(R.id.content_layout1);
        innerUserPageLayouts[1] = (LinearLayout) innerFlipper.findViewById(R.id.content_layout2);
        innerUserPageLayouts[0].removeAllViews();
        innerUserPageLayouts[1].removeAllViews();

        linearLayout.addView(innerFlipper);


        LinearLayout ll = innerUserPageLayouts[innerUserPageLayoutAct];

        if (!callerActivity.lastHasNetworkId && !callerActivity.lastNotFreeAndHasNetworkId && !callerActivity.lastIsNetworkLogin) {

            //regisztralt mar a networkIdentifier vagy a password ablaknak ?
            if ((callerActivity.lastEmail != null && !callerActivity.lastEmail.equals("")) || (callerActivity.lastUserId != null && !callerActivity.lastUserId.equals(""))) {
                activeSubview = ActiveSubview.PASSWORD;
                createPasswordLayout(inflater);
                ll.addView(formDataPasswordHandler.formLayout);
                // Email takes precedence over user id as the password form's account name.
                if (callerActivity.lastEmail != null && !callerActivity.lastEmail.equals("")) {
                    formDataPasswordHandler.email=callerActivity.lastEmail;
                } else if (callerActivity.lastUserId != null && !callerActivity.lastUserId.equals("")) {
                    formDataPasswordHandler.email=callerActivity.lastUserId;
                }

            } else {
                activeSubview = ActiveSubview.EMAIL;
                createEmailLayout(inflater);
                ll.addView(formDataEmailHandler.formLayout);
            }

        } else {
            activeSubview = ActiveSubview.NETWORK_ID;
            createNetworkIdentifierLayout(inflater);
            ll.addView(formDataNetworkIdentifierHandler.formLayout);
        }

    }

    /**
     * Builds the network id handler once: a fresh inner container, a spacer, one row per form
     * entry in the handler's map order, a closing spacer, then its text watcher. Later calls
     * change nothing, so an inflater is only needed the first time and is fetched when null.
     */
    public void createNetworkIdentifierLayout(LayoutInflater inflater ) {
        if (formDataNetworkIdentifierHandler == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) callerActivity.getSystemService(callerActivity.LAYOUT_INFLATER_SERVICE);

            }
            formDataNetworkIdentifierHandler = new FormDataNetworkIdentifierHandler(callerActivity, formHandler);
            formDataNetworkIdentifierHandler.formLayout = getInnerEmptyLayout(inflater);
            formDataNetworkIdentifierHandler.formLayout.addView(getSpaceLayout(inflater));
            formDataNetworkIdentifierHandler.addFormDatas();
            LinearLayout actLL;
            // Each row view is stored back into its FormRowData so the handler can reach its
            // inputs later; this object is passed as the row callback.
            for (FormRowData fd : formDataNetworkIdentifierHandler.formData.values()) {
                actLL = formHandler.getFormElement(fd, inflater, this);
                fd.setLl(actLL);
                formDataNetworkIdentifierHandler.formLayout.addView(actLL);

            }
            formDataNetworkIdentifierHandler.formLayout.addView(getSpaceLayout(inflater));
            formDataNetworkIdentifierHandler.addNetworkIdentifierTextWatcher();
        }
    }

    /**
     * Same lazy build as the network id form; the email is prefilled before the text watcher is
     * attached.
     */
    public void createEmailLayout(LayoutInflater inflater ) {
        if (formDataEmailHandler == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) callerActivity.getSystemService(callerActivity.LAYOUT_INFLATER_SERVICE);
            }
            formDataEmailHandler = new FormDataEmailHandler(callerActivity, formHandler);
            formDataEmailHandler.formLayout = getInnerEmptyLayout(inflater);
            formDataEmailHandler.formLayout.addView(getSpaceLayout(inflater));
            formDataEmailHandler.addFormDatas();
            LinearLayout actLL;
            for (FormRowData fd : formDataEmailHandler.formData.values()) {
                actLL = formHandler.getFormElement(fd, inflater, this);
                fd.setLl(actLL);
                formDataEmailHandler.formLayout.addView(actLL);

            }
            formDataEmailHandler.formLayout.addView(getSpaceLayout(inflater));
            formDataEmailHandler.setUserIdEmail();
            formDataEmailHandler.addEmailTextWatcher();
        }

    }

    /**
     * Lazy build of the password form; unlike the network id and email forms it attaches no text
     * watcher here.
     */
    public void createPasswordLayout(LayoutInflater inflater ) {
        if (formDataPasswordHandler == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) callerActivity.getSystemService(callerActivity.LAYOUT_INFLATER_SERVICE);
            }
            formDataPasswordHandler = new FormDataPasswordHandler(callerActivity, formHandler);
            formDataPasswordHandler.formLayout = getInnerEmptyLayout(inflater);
            formDataPasswordHandler.formLayout.addView(getSpaceLayout(inflater));
            formDataPasswordHandler.addFormDatas();
            LinearLayout actLL;
            for (FormRowData fd : formDataPasswordHandler.formData.values()) {
                actLL = formHandler.getFormElement(fd, inflater, this);
                fd.setLl(actLL);
                formDataPasswordHandler.formLayout.addView(actLL);

            }
            formDataPasswordHandler.formLayout.addView(getSpaceLayout(inflater));
        }

    }

    /**
     * Lazy build of the registration form with the same row layout.
     */
    public void createRegistrationLayout(LayoutInflater inflater) {
        if (formDataRegistrationHandler == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) callerActivity.getSystemService(callerActivity.LAYOUT_INFLATER_SERVICE);
            }
            formDataRegistrationHandler = new FormDataRegistrationHandler(callerActivity, formHandler);
            formDataRegistrationHandler.formLayout = getInnerEmptyLayout(inflater);
            formDataRegistrationHandler.formLayout.addView(getSpaceLayout(inflater));
            formDataRegistrationHandler.addFormDatas();
            LinearLayout actLL;
            for (FormRowData fd : formDataRegistrationHandler.formData.values()) {
                actLL = formHandler.getFormElement(fd, inflater, this);
                fd.setLl(actLL);
                formDataRegistrationHandler.formLayout.addView(actLL);

            }
            formDataRegistrationHandler.formLayout.addView(getSpaceLayout(inflater));
        }

    }

    /**
     * Lazy build of the activation form, with a large confirm-email text placed above its rows.
     */
    public void createActivationLayout(LayoutInflater inflater ) {
        if (formDataActivationHandler == null) {
            if (inflater == null) {
                inflater = (LayoutInflater) callerActivity.getSystemService(callerActivity.LAYOUT_INFLATER_SERVICE);
            }
            formDataActivationHandler = new FormDataActivationHandler(callerActivity, formHandler);
            formDataActivationHandler.formLayout = getInnerEmptyLayout(inflater);
            formDataActivationHandler.formLayout.addView(getSpaceLayout(inflater));

            TextView mLargeText = (TextView) inflater.inflate(R.layout.largetext_layout, null);
            mLargeText.setText(R.string.confirm_email);
            formDataActivationHandler.formLayout.addView(mLargeText);


            formDataActivationHandler.addFormDatas();
            LinearLayout actLL;
            for (FormRowData fd : formDataActivationHandler.formData.values()) {
                actLL = formHandler.getFormElement(fd, inflater, this);
                fd.setLl(actLL);
                formDataActivationHandler.formLayout.addView(actLL);

            }
            formDataActivationHandler.formLayout.addView(getSpaceLayout(inflater));
        }

    }

    /**
     * Groups the characters in fours joined by dashes, with a shorter last group: 1234567890
     * becomes 1234-5678-90. A null number yields an empty string after logging, and an empty
     * number also yields an empty string.
     */
    public String getFormattedCardNo(String cardNo) {
        StringBuilder formattedCardNo = new StringBuilder();
        if (cardNo == null) {
            System.out.println("cardno is null");
        } else {
            int cardNoLength = cardNo.length();
            //4 szamonkent kotojel
            for (int i = 0; i < cardNoLength; i += 4) {
                if (i != 0) {
                    formattedCardNo.append("-");
                }
                formattedCardNo.append(cardNo.substring(i, Math.min(i + 4, cardNoLength)));

            }
        }
        return formattedCardNo.toString();
    }

    /**
     * Card entry with animation: builds the card form into the next outer page, then flips.
     */
    public void cardRegister() {
        activeView = CardInfoPage.ActiveView.CARD_REGISTER;
        cardRegisterHandler.createCardRegisterForm(userPageLayouts[getIndex()]);

        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
    }

    /**
     * Card entry without animation into the current page. The catch covers the case where no inner
     * flipper has been built yet, when innerUserPageLayouts still holds nulls.
     */
    public void cardRegisterWithoutFlip() {
        try {
            innerUserPageLayouts[0].removeAllViews();
            innerUserPageLayouts[1].removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activeView = CardInfoPage.ActiveView.CARD_REGISTER;

        cardRegisterHandler.createCardRegisterForm(userPageLayouts[userPageLayoutAct]);

    }

    /**
     * Builds the network-identifier page into the current outer page without animation, then
     * prefills the network id field for network-id accounts.
     */
    public void networkIdentifierWithoutFlip() {
        callerActivity.removeKeyboard();

        activeView = CardInfoPage.ActiveView.NETWORK_IDENTIFIER;
        createNetworkIdentifierForm(userPageLayouts[userPageLayoutAct]);

        // The network id field is also prefilled when neither an email nor a user id is known,
        // once its form has been built.
        if (callerActivity.lastHasNetworkId || callerActivity.lastNotFreeAndHasNetworkId || callerActivity.lastIsNetworkLogin) {
            formDataNetworkIdentifierHandler.setUserId();
        } else {
            if (formDataNetworkIdentifierHandler != null && (callerActivity.lastEmail == null || callerActivity.lastEmail.equals("")) && (callerActivity.lastUserId == null || callerActivity.lastUserId.equals(""))) {
                formDataNetworkIdentifierHandler.setUserId();
            }
        }

    }

    /**
     * Toggles between 0 and 1 and returns the new value: 0 gives 1 and 1 gives 0. Every call
     * advances the index, so it must run exactly once per flip.
     */
    public int getIndex() {
        userPageLayoutAct = (userPageLayoutAct + 1) % 2;
        return userPageLayoutAct;
    }

    /**
     * Same toggle for the inner pages.
     */
    public int getInnerIndex() {
        innerUserPageLayoutAct = (innerUserPageLayoutAct + 1) % 2;
        return innerUserPageLayoutAct;
    }

    /**
     * Prepares a page for new content: empties it, adds a top spacer and disables pull-to-refresh
     * on the current page's swipe layout.
     */
    @Override
    public void initNewView(LinearLayout linearLayout, LayoutInflater inflater) {
        linearLayout.removeAllViews();
        linearLayout.addView(getSpaceLayout(inflater));
        getActSwipeRefreshLayout().setEnabled(false);
    }

    /**
     * A fresh container for one inner form, inflated without a parent so it can be added anywhere.
     */
    public LinearLayout getInnerEmptyLayout(LayoutInflater inflater) {
        return (LinearLayout) inflater.inflate(R.layout.inner_empty_layout, null);
    }

    public LinearLayout getSpaceLayout(LayoutInflater inflater) {
        return (LinearLayout) inflater.inflate(R.layout.form_space, null);
    }

    /**
     * Same four-level parent walk as getFirstSwipeRefreshLayout but from the current page, so it
     * returns whichever of the two swipe layouts holds that page.
     */
    public SwipeRefreshLayout getActSwipeRefreshLayout() {
        return (SwipeRefreshLayout) userPageLayouts[userPageLayoutAct].getParent().getParent().getParent().getParent();
    }

    @Override
    public ViewFlipper getViewFlipper() {
        return viewFlipper;
    }

    /**
     * Shows the hint about where to find the CVC.
     */
    public void cvcWhereFindPressed() {
        cardRegisterHandler.addWhereFindAlert();
    }

    /**
     * Leaves card entry without a card: NFC observing is turned off and the card form's listeners
     * are removed before the flip.
     */
    public void skipPressed() {
        callerActivity.observeNFC = false;
        cardRegisterHandler.removeListeners();
        flipToNetworkIdentifier();
    }

    /**
     * A new handler is created on each press; the field keeps only the latest one.
     */
    public void aszfPressed() {
        aszfViewHandler=new AszfViewHandler(callerActivity);
    }

    public void nextPressed() {
        // Checks run in order and stop at the first failure: card number present, card number
        // valid, then the CVC field present and exactly 4 characters long.
        LinkedHashMap<Integer, FormRowData> fd = cardRegisterHandler.formDataAddCard;
        // The CVC row is read before any check runs, so formDataAddCard must contain the
        // CARDADD_CVC entry.
        FormRowData fdElem = fd.get(CardRegisterHandler.CARDADD_CVC);
        TextInputEditText editText = FormStatic.getTextInputEditText(fdElem);

        if (cardRegisterHandler.isEmptyCardNum()) {
            FormStatic.addErrorMessage(callerActivity, callerActivity.getString(R.string.form_cardnum) + " " + callerActivity.getString(R.string.required));
        } else if (cardRegisterHandler.isWrongCardNum()) {
            FormStatic.addErrorMessage(callerActivity, callerActivity.getString(R.string.valid_cardno));
        } else if (FormStatic.isEmpty(editText)) {
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, editText);
        } else if (editText.getText().toString().length() != 4) {
            FormStatic.addErrorMessage(callerActivity, callerActivity.getString(R.string.valid_cvc));
        } else {

            String cardnumber = cardRegisterHandler.getCardNum();
            String sidParam = "&sid=" + callerActivity.sid;
            String cardParam;
            // A 10-character number is sent as a serial parameter, any other length as a card
            // number, each encoded with DekaMethods.getEncoded.
            if (cardnumber.length() == 10) {
                cardParam = "&serial=" + DekaMethods.getEncoded(cardnumber);
            } else {
                cardParam = "&cardno=" + DekaMethods.getEncoded(cardnumber);
            }

            // substring(1) drops the invisible sign that starts the field, so the three digits are
            // encoded and sent.
            String cvc = "&cvc=" + DekaMethods.getEncoded(editText.getText().toString().substring(1));
            callerActivity.cardCheck(cardParam, cvc, null, null, null);
        }

    }


    public void cardaddScanPressed() {
        cardRegisterHandler.takeAPicture();
    }

    /**
     * Returns to card entry and forgets the remembered account. A press is accepted when none
     * happened before or the last accepted one is over 600 ms old; a second press 400 ms after the
     * first is ignored. An existing card form is reused: NFC observing resumes when an adapter
     * exists, focus goes to the first card number field with the keyboard shown only without NFC,
     * and listeners are reattached.
     */
    public void goBackToCardAddView() {
        if (lastClickTime == 0 || lastClickTime + 600 < System.currentTimeMillis()) {

            lastClickTime = System.currentTimeMillis();

            activeView = CardInfoPage.ActiveView.CARD_REGISTER;


            try {
                innerUserPageLayouts[0].removeAllViews();
                innerUserPageLayouts[1].removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!cardRegisterHandler.createdCardRegisterForm) {


                cardRegisterHandler.createCardRegisterForm(userPageLayouts[getIndex()]);
            } else {

                if (callerActivity.mNFCAdapter != null) {
                    callerActivity.observeNFC = true;
                }
                cardRegisterHandler.cardNumEditText1.requestFocus();
                if (callerActivity.mNFCAdapter == null) {
                    callerActivity.addKeyboardFor(cardRegisterHandler.cardNumEditText1);
                } else {
                    callerActivity.removeKeyboard();
                }
                // Advances the outer index even though nothing is built, keeping it in step with
                // the flip below.
                getIndex();
                cardRegisterHandler.addListeners();
            }

            // Deletes the stored file and resets every remembered session field; isLastFree goes
            // to -1 rather than 0.
            DekaMethods.deleteFile(callerActivity);
            callerActivity.sid = null;
            callerActivity.lastUserId = null;
            callerActivity.lastEmail = null;
            callerActivity.lastBearer = null;
            callerActivity.lastCardNo = null;
            callerActivity.lastUid = null;
            callerActivity.lastHasNetworkId = false;
            callerActivity.lastCardTypeName = null;
            callerActivity.lastNotFreeAndHasNetworkId = false;
            callerActivity.lastIsNetworkLogin = false;
            callerActivity.isLastFree = -1;

            savedSerialParam = "";
            savedCvcParam = "";
            savedUidStr = "";

            AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
            // Card inputs are cleared after the flip has been started.
            cardRegisterHandler.clearCardViewInputs();
        }
    }

    /**
     * The card form's row definitions come from cardRegisterHandler.
     */
    @Override
    public void addFormDatas() {
        cardRegisterHandler.addFormDatas();

    }

    /**
     * Left empty; forms are built by the create...Layout methods and cardRegisterHandler instead.
     */
    @Override
    public void createForm() {
    }


    /**
     * Dispatches a button by method name through reflection: getMethod finds only public methods
     * with no parameters, such as nextPressed. A missing name, an exception from the target or an
     * access failure is printed and otherwise ignored, so the press has no further effect.
     */
    @Override
    public void buttonClicked(String methodName) {
        Class<?> formClass = CardRegisterAtFirst.class;
        Method method = null;
        try {
            method = formClass.getMethod(methodName);
            method.invoke(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the network id form to have been built already.
     */
    public void networkIdentifierSendPressed() {
        formDataNetworkIdentifierHandler.networkIdentifierSendPressed();
    }

    /**
     * Accounts without a network id and not logged in by network id go back to the email form; all
     * others go back to card entry. The network id fields are cleared in both cases.
     */
    public void backPressedFromNetworkIdentifier() {
        if (!callerActivity.lastHasNetworkId && !callerActivity.lastIsNetworkLogin) {
            if (formDataNetworkIdentifierHandler != null) {
                formDataNetworkIdentifierHandler.clearInputFields();
            }
            flipToEmailView();
        } else {
            if (formDataNetworkIdentifierHandler != null) {
                formDataNetworkIdentifierHandler.clearInputFields();
            }
            goBackToCardAddView();
        }
    }

    /**
     * Needs the email form to have been built already.
     */
    public void emailNextPressed() {
        formDataEmailHandler.emailNextPressed();
    }

    /**
     * Returns to activation if the email form was reached from a successful activation, otherwise
     * to card entry.
     */
    public void backPressedFromEmail() {
        if (formDataEmailHandler.fromActivation) {
            flipToActivationView();
        } else {
            goBackToCardAddView();
        }
    }

    public void registrationNextPressed() {
        formDataRegistrationHandler.handleRegisterNextButton();
    }

    /**
     * Clears the registration form with false, unlike the outcome paths that pass true, then
     * returns to the email form.
     */
    public void backPressedFromRegistration() {
        formDataRegistrationHandler.clearInputFields(false);
        flipToEmailView();
    }

    public void passwordSendPressed() {
        formDataPasswordHandler.passwordSendPressed();
    }

    /**
     * Clears the password form and returns to the email form.
     */
    public void backPressedFromPassword() {
        formDataPasswordHandler.clearInputFields();
        flipToEmailView();
    }

    public void activationSendPressed() {
        formDataActivationHandler.activationSendPressed();
    }

    /**
     * Clears the activation form and the email handler's fromActivation flag, then returns to the
     * password form if activation was reached from there, otherwise to the email form.
     */
    public void backPressedFromActivation() {
        formDataActivationHandler.clearInputFields();
        if (formDataEmailHandler != null) {
            formDataEmailHandler.fromActivation = false;
        }
        if (formDataActivationHandler.fromPassword) {
            flipToPassword();
        } else {
            flipToEmailView();
        }
    }


    /**
     * Pull-to-refresh only retries the session check after a session error; otherwise it does
     * nothing.
     */
    @Override
    public void onRefresh() {
        if (callerActivity.sessionError) {
            callerActivity.checkSession(MainActivity.SessionFrom.ONCREATE);
        }
    }

    /**
     * True while the network-identifier page is the outer view, whatever inner form it shows.
     */
    public boolean isNetworkIdentifierActive() {
        return activeView == CardInfoPage.ActiveView.NETWORK_IDENTIFIER;
    }

    public boolean isNetworkidActive() {
        return activeSubview == ActiveSubview.NETWORK_ID;
    }

    public boolean isEmailActive() {
        return activeSubview == ActiveSubview.EMAIL;
    }

    public boolean isPasswordActive() {
        return activeSubview == ActiveSubview.PASSWORD;
    }

    public boolean isRegistrationActive() {
        return activeSubview == ActiveSubview.REGISTER;
    }

    public boolean isActivationActive() {
        return activeSubview == ActiveSubview.ACTIVATE;
    }

    /**
     * After activation succeeds, shows the email form and marks it so its back button returns to
     * activation; the flag is set after the flip, which builds the handler if needed.
     */
    public void goToLoginFromActivateOk() {
        formDataActivationHandler.clearInputFields();
        flipToEmailView();
        formDataEmailHandler.fromActivation=true;

    }

    /**
     * Password login found the account not activated: the activation form takes over, remembering
     * that it came from the password form and carrying that form's email.
     */
    public void notActivated() {
        formDataPasswordHandler.clearInputFields();
        flipToActivationView();
        formDataActivationHandler.fromPassword=true;
        formDataActivationHandler.email=formDataPasswordHandler.email;
        formDataActivationHandler.activationRequestFocus();
    }

    /**
     * Clears registration with true and shows the email form with its activation flag off.
     */
    public void registrationAlreadyRegistered(String email) {
        formDataRegistrationHandler.clearInputFields(true);
        flipToEmailView();
        formDataEmailHandler.fromActivation=false;
    }

    /**
     * The activation form receives the newly registered email and takes focus.
     */
    public void registrationOk(String email) {
        formDataRegistrationHandler.clearInputFields(true);
        flipToActivationView();
        formDataActivationHandler.email=email;
        formDataActivationHandler.activationRequestFocus();
    }

    /**
     * Routes the email check result: needsRegister wins over hasNetworkId, and the remaining case
     * goes to the password form. lastNotFreeAndHasNetworkId is cleared first and set again only in
     * the network id case. Each flip runs before its handler is used, because the flip builds the
     * handler on first use.
     */
    public void checkEmailOk(boolean needsRegister, boolean hasNetworkId, String email) {
        callerActivity.lastNotFreeAndHasNetworkId=false;
        if(needsRegister) {
            flipToRegistration();
            String postafiok = "";
            String domain = "";

            String[] emailSplit = email.split("@");
            if (emailSplit.length == 2) {
                postafiok = emailSplit[0];
                domain = emailSplit[1];
            }
            formDataRegistrationHandler.setTextsTo(postafiok, domain);
            formDataRegistrationHandler.passwordRequestFocus();
        }else  if (hasNetworkId) {
            callerActivity.lastNotFreeAndHasNetworkId = true;
            flipToNetworkId();
            String postafiok = "";
            String domain = "";

            String[] emailSplit = email.split("@");
            if (emailSplit.length == 2) {
                postafiok = emailSplit[0];
                domain = emailSplit[1];
            }
            formDataNetworkIdentifierHandler.setTextsTo(postafiok, domain);
            formDataNetworkIdentifierHandler.passwordRequestFocus();
        } else {
            flipToPassword();
            // The password form keeps the full email as its account name.
            formDataPasswordHandler.email=email;
            formDataPasswordHandler.passwordRequestFocus();
        }
    }
}

/*
 * Drives the card tab: a view flipper with two user page layouts that take turns holding the card
 * list and the card registration form. createLayout inflates the flipper, wires both swipe-refresh
 * layouts, registers the button rows and starts the first download. refreshPage then builds the
 * card list once the activity has a session id, or shows an error text. Each button row carries a
 * method name that buttonClicked runs by reflection on this class, so those names must match
 * public no-argument methods here. Registration checks the input, hands encoded values to the
 * activity's cardCheck, and sendCardRegister turns the server reply into toasts.
 */
package com.solneria.unipass.cardinfo;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.solneria.move2mform.FormHandler;
import com.solneria.move2mform.FormInterface;
import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.CompatMethods;
import com.solneria.unipass.DekaMethods;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.MultiSwipeRefreshLayout;
import com.solneria.unipass.MyToast;
import com.solneria.unipass.R;
import com.solneria.unipass.ViewPagerPageParent;
import com.solneria.unipass.animation.AnimationFactory;
import com.solneria.unipass.balance.Card;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CardInfoPage extends ViewPagerPageParent implements FormInterface, CardRegisterInterface, SwipeRefreshLayout.OnRefreshListener {

    public final FormHandler formHandler;
    public NotificationsViewHandler notificationsViewHandler;
    /**
     * Card view rows keyed by their id constant; createCardView sorts the keys, so the rows appear
     * in the order 71, 72, 73.
     */
    private Map<Integer, FormRowData> formDataCardView = new HashMap<>();
    public MultiSwipeRefreshLayout swipeRefreshLayout, swipeRefreshLayout2;
    public CardRegisterHandler cardRegisterHandler;
    public AszfViewHandler aszfViewHandler;
    /**
     * The two pages of the flipper. getIndex alternates which one gets the next form, so one page
     * can be rebuilt while the other is on screen.
     */
    public LinearLayout[] userPageLayouts = new LinearLayout[2];
    /**
     * Index of the page last handed out by getIndex; starting at 0 means the first getIndex call
     * returns 1.
     */
    public int userPageLayoutAct = 0;
    public ViewFlipper viewFlipper;
    private LinearLayout buttonsAndTextLayout;
    private RelativeLayout cardViewLayout;
    public RecyclerView cardRecyclerView;
    public TextView emptyTextView;
    public CardRecyclerViewAdapter cardAdapter;
    private TextView pushSubtitle;
    private LinearLayout noCardAddedTextViewLayout;
    public LinearLayout emptyLayout;
    /**
     * Shared by logoutPressed and aszfPressed, so a press of either within 600 ms of the last
     * accepted press is ignored.
     */
    private long lastClickTime = 0;
    public MainActivity callerActivity;
    public List<PhoneDevice> devices = new ArrayList<>();
    /**
     * Cleared once createLayout has started the first download; refreshPageIfNeeds does nothing
     * while it is still set.
     */
    private boolean needsToDownloadDatasFirst = true;
    /**
     * Which view the flipper shows; refreshPage builds the card list only when this is CARDS.
     */
    public ActiveView activeView = ActiveView.CARDS;

    /**
     * Row ids of the card view; their numeric order decides the order in which createCardView adds
     * the rows.
     */
    public static final int CARDVIEW_ADDCARD_BUTTON = 71;
    private static final int CARDVIEW_LOGOUT_BUTTON = 72;
    private static final int CARDVIEW_ASZF_BUTTON = 73;

    /**
     * Only the form handler is built here; the register handler and every view exist only after
     * createLayout.
     */
    public CardInfoPage(MainActivity caller) {
        this.callerActivity = caller;
        formHandler = new FormHandler(caller);
    }//end Constructor

    /**
     * Registers the three card view buttons, each with the method name buttonClicked will run,
     * then lets the registration handler add its own rows. cardRegisterHandler must already exist,
     * which createLayout ensures by creating it first.
     */
    @Override
    public void addFormDatas() {
        formDataCardView.put(CARDVIEW_ADDCARD_BUTTON, new FormRowData(CARDVIEW_ADDCARD_BUTTON,
                FormRowData.Type.BUTTON_COLORED, callerActivity.getString(R.string.card_add_add), "addCardFormPressed"));
        formDataCardView.put(CARDVIEW_LOGOUT_BUTTON, new FormRowData(CARDVIEW_LOGOUT_BUTTON,
                FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.card_add_logout), "logoutPressed"));
        formDataCardView.put(CARDVIEW_ASZF_BUTTON, new FormRowData(CARDVIEW_ASZF_BUTTON,
                FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.aszf), "aszfPressed"));

        cardRegisterHandler.addFormDatas();
    }

    /**
     * Builds one form element per card view row and appends it to buttonsAndTextLayout; unlike
     * createCardView it does not sort the rows first.
     */
    @Override
    public void createForm() {
        LayoutInflater inflater = (LayoutInflater)callerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll;
        for(FormRowData frd : formDataCardView.values()){
            ll = formHandler.getFormElement(frd, inflater, this);
            buttonsAndTextLayout.addView(ll);
        }
    }

    /**
     * Looks up a public no-argument method of this class by the name stored in the clicked row and
     * calls it on this page. An unknown name, an exception thrown inside the method or an access
     * failure is only printed, so a misspelled name does nothing visible.
     */
    @Override
    public void buttonClicked(String methodName){
        try {
            CardInfoPage.class.getMethod(methodName).invoke(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a press only if none was accepted in the last 600 ms. For example, after a press at
     * time t, a press at t+500 is dropped while one at t+601 logs out.
     */
    public void logoutPressed(){
        if (lastClickTime == 0 || lastClickTime + 600 < System.currentTimeMillis()) {
            lastClickTime = System.currentTimeMillis();
            callerActivity.sendLogout();
        }
    }

    /**
     * Opens the aszf view under the same 600 ms guard that logout uses; each accepted press
     * creates a new handler.
     */
    public void aszfPressed() {
        if (lastClickTime == 0 || lastClickTime + 600 < System.currentTimeMillis()) {
            lastClickTime = System.currentTimeMillis();
            aszfViewHandler = new AszfViewHandler(callerActivity);
        }
    }

    //region registerCardViewButtons
    public void addCardFormPressed(){
        cardRegister();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
            }
        }, 500);
    }

    /**
     * getIndex picks the page not currently shown, the registration form is built there, and the
     * flipper then animates to it.
     */
    public void cardRegister() {
        activeView = ActiveView.CARD_REGISTER;
        cardRegisterHandler.createCardRegisterForm(userPageLayouts[getIndex()]);
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
    }

    /**
     * Builds the form on the other page exactly as cardRegister does, but leaves the flipper on
     * its current child.
     */
    public void cardRegisterWithoutFlip() {
        activeView = ActiveView.CARD_REGISTER;
        cardRegisterHandler.createCardRegisterForm(userPageLayouts[getIndex()]);
    }
    //endregion

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = callerActivity.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Inflates the flipper and prepares both pages. Swipe refresh starts disabled on both and is
     * switched on only when createCardView shows the card list. The first download runs only on
     * the first call, while the session check runs whenever the activity's flag asks for it.
     */
    @Override
    public ViewGroup createLayout(ViewGroup container) {
        // A new layout starts with an empty device list, so setPushState clears the subtitle until
        // devices are filled in again.
        devices = new ArrayList<>();
        // Must be created before addFormDatas, which forwards to this handler.
        cardRegisterHandler = new CardRegisterHandler(callerActivity, this, formHandler, this, false);
        LayoutInflater layoutInflater = (LayoutInflater)callerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewFlipper = (ViewFlipper) layoutInflater.inflate(R.layout.card_tab_layout, container, false);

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

        // Both pages must be looked up before addFormDatas and before any getIndex-based form
        // building.
        userPageLayouts[0] = (LinearLayout) viewFlipper.findViewById(R.id.user_layout);
        userPageLayouts[1] = (LinearLayout) viewFlipper.findViewById(R.id.user_layout2);
        addFormDatas();
        addEmptyView();

        // The flag keeps this to one download per page object, even if the layout is created
        // again.
        if (needsToDownloadDatasFirst) {
            callerActivity.downloadDatas(MainActivity.DownloadDatasFromType.SESSIONOK);
            needsToDownloadDatasFirst = false;
        }
        if (callerActivity.needsToCheckSessionId)
            callerActivity.checkSession(MainActivity.SessionFrom.ONCREATE);

        return viewFlipper;
    }//end createLayout();

    private void setAppearance(SwipeRefreshLayout srl) {
        srl.setColorSchemeColors(MainActivity.getColorCompat(callerActivity, R.color.colorAccent));
    }

    /**
     * A pull while the session is in error checks the session instead of downloading; while the
     * first download is still running, a pull does nothing.
     */
    @Override
    public void onRefresh() {
        if(callerActivity.sessionError) {
            callerActivity.checkSession(MainActivity.SessionFrom.ONCREATE);
        } else if(!callerActivity.firstDownloadIsInProgress) {
            callerActivity.downloadDatas(MainActivity.DownloadDatasFromType.CARD_SWIPE_REFRESH);
        }
    }

    public void refreshPage(){
        refreshPage(false);
    }

    /**
     * Handles four cases. With no session id it shows the login error and removes any card list.
     * With a session error it shows the internet error text. With no card list yet it builds one
     * on page 0 when the cards view is active. Otherwise it only reloads the adapter data, and
     * with refreshRecyclerView true it does nothing.
     */
    public void refreshPage(boolean refreshRecyclerView){
        if(callerActivity.sid==null) {
            loginError();
            emptyLayout.setVisibility(View.VISIBLE);
            if (cardViewLayout!=null) {
                // Leaves the registration form before page 0 is cleared.
                if (viewFlipper.getDisplayedChild() != 0) backPressedFromCardAdd();
                userPageLayouts[0].removeAllViews();

                // Nulling these lets the next refresh with a session rebuild the card list through
                // the cardViewLayout == null branch.
                cardViewLayout = null;
                cardRecyclerView = null;
                cardAdapter = null;
            }
        } else if (callerActivity.sessionError) {
            internetError();
        }
        else if(cardViewLayout==null) {
            if(emptyLayout!=null) emptyLayout.setVisibility(View.GONE);
            if (viewFlipper!=null)
                if(viewFlipper.getDisplayedChild()!=0) backPressedFromCardAdd();
            switch (activeView){
                case CARDS:
                    // The card list is always built on page 0; the registration and network
                    // identifier views keep their current content.
                    createCardView(userPageLayouts[0]);
                    break;
                case CARD_REGISTER:
                    break;
                case NETWORK_IDENTIFIER:
                    break;

            }
        } else if(!refreshRecyclerView && cardAdapter!=null){
            refreshCardDatas();
        }
    }

    /**
     * Requires cardAdapter and noCardAddedTextViewLayout, both of which createCardView creates.
     * Reloads the activity's current card list before redrawing.
     */
    public void refreshCardDatas(){
        cardAdapter.setDataset(getDataSet());
        setVisibilityOfNoCardAddedTextViewLayout();
        cardAdapter.notifyDataSetChanged();
    }

    public void loginError(){
        String str = callerActivity.getString(R.string.login_error);
        emptyTextView.setText(str);
    }

    public void cardError(){
        String str = callerActivity.getString(R.string.card_register_error);
        emptyTextView.setText(str);
    }

    public void internetError(){
        String str = callerActivity.getString(R.string.internetneeds_for_loading);
        emptyTextView.setText(str);
    }

    /**
     * The empty layout starts visible and stays so until refreshPage builds the card list;
     * loginError, cardError and internetError set its text.
     */
    public void addEmptyView(){
        emptyLayout = (LinearLayout)viewFlipper.findViewById(android.R.id.empty);
        emptyLayout.setVisibility(View.VISIBLE);
        emptyTextView = (TextView) viewFlipper.findViewById(R.id.empty_text_view);
    }

    /**
     * Builds the card list page: it clears the page, adds the recycler view over the activity's
     * cards and the no-card text, then adds the buttons in id order with the notifications card
     * after the first one, and ends with a space.
     */
    public void createCardView(LinearLayout userPageLL) {
        LayoutInflater inflater = (LayoutInflater)callerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initNewView(userPageLL, inflater);
        // initNewView has just disabled the swipe refresh of the page at userPageLayoutAct;
        // enabling it here lets the card list be pulled to refresh.
        getActSwipeRefreshLayout().setEnabled(true);
        cardViewLayout = (RelativeLayout) inflater.inflate(R.layout.cardview_content, null);
        cardRecyclerView = (RecyclerView) cardViewLayout.findViewById(R.id.my_recycler_view);
        cardRecyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(callerActivity);
        cardRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets the activity's own list, so refreshCardDatas only needs to pass it
        // again and notify.
        cardAdapter = new CardRecyclerViewAdapter(getDataSet(), callerActivity, this);
        cardRecyclerView.setAdapter(cardAdapter);
        userPageLL.addView(cardViewLayout);

        noCardAddedTextViewLayout = getTextViewLayoutLarge(inflater, callerActivity.getString(R.string.card_add_error));
        userPageLL.addView(noCardAddedTextViewLayout);
        setVisibilityOfNoCardAddedTextViewLayout();

        LinearLayout ll;
        // Copying and sorting the keys gives a fixed order, which the HashMap does not guarantee.
        List<Integer> sortedList = new ArrayList<>(formDataCardView.keySet());
        Collections.sort(sortedList);
        FormRowData formRowData;
        int count = 0;
        for (Integer key : sortedList) {
            formRowData = formDataCardView.get(key);
            ll = formHandler.getFormElement(formRowData, inflater, this);
            // Storing the row's view lets getButton and the edit text getters find its widgets
            // later.
            formRowData.setLl(ll);
            userPageLL.addView(ll);
            // the notifications card goes right after the first button
            if(count==0) addPushCardView(inflater, userPageLL);
            count++;
        }

        userPageLL.addView(getSpaceLayout(inflater));
    }

    /**
     * Adds a space, then the notifications card; each tap on the card creates a new notifications
     * handler. pushSubtitle is assigned here, and setPushState writes to it.
     */
    public void addPushCardView (LayoutInflater inflater, LinearLayout rl) {
        final LinearLayout spaceLayout2 = getSpaceLayout(inflater);
        rl.addView(spaceLayout2);

        LinearLayout cardViewLayout2 = (LinearLayout) inflater.inflate(R.layout.cardview_push, null);
        final CardView card_view = (CardView) cardViewLayout2.findViewById(R.id.card_view);
        rl.addView(cardViewLayout2);
        card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View cardView) {
                notificationsViewHandler = new NotificationsViewHandler(callerActivity, CardInfoPage.this);
            }
        });
        RelativeLayout top_datas = (RelativeLayout) card_view.findViewById(R.id.top_datas);
        TextView title = (TextView) card_view.findViewById(R.id.notifications_textview);
        pushSubtitle = (TextView) card_view.findViewById(R.id.notifications_isenabled);
        ImageView overflow = (ImageView) card_view.findViewById(R.id.overflow);
        overflow.setImageResource(R.drawable.arrow);

        title.setText(R.string.notifications);
        setPushState();

        // make the arrow column as tall as the text block
        LinearLayout notifications_texts_layout = (LinearLayout) card_view.findViewById(R.id.notifications_texts_layout);
        RelativeLayout.LayoutParams width_notifications_texts_layout = (RelativeLayout.LayoutParams) notifications_texts_layout.getLayoutParams();
        // The text block is measured here, before layout, because its height must be known now to
        // size the arrow column.
        notifications_texts_layout.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int heightOfMainItem = notifications_texts_layout.getMeasuredHeight();
        LinearLayout overflow_layout = (LinearLayout) card_view.findViewById(R.id.overflow_layout);
        RelativeLayout.LayoutParams width_overflow_layout = (RelativeLayout.LayoutParams) overflow_layout.getLayoutParams();
        // Gives the arrow column the measured height of the text block, so the arrow lines up with
        // both text lines.
        width_overflow_layout.height = heightOfMainItem;
        overflow_layout.setLayoutParams(width_overflow_layout);
        notifications_texts_layout.setLayoutParams(width_notifications_texts_layout);
    }

    /**
     * Shows on or off for the device whose player id equals the activity's oneSignalUserId. With
     * no devices the subtitle is cleared, and if no device matches it is left unchanged. Any
     * exception, including pushSubtitle not existing yet, is only printed.
     */
    public void setPushState () {
        try {
            if (devices.size() == 0) {
                pushSubtitle.setText("");
            } else {
                for (PhoneDevice phoneDevice : devices) {
                    // A null oneSignalUserId matches no device.
                    if (callerActivity.oneSignalUserId != null && callerActivity.oneSignalUserId.equals(phoneDevice.getPlayerId())) {
                        if (phoneDevice.isEnabled()){
                            pushSubtitle.setText(R.string.notifications_on);
                            pushSubtitle.setTextColor(CompatMethods.getColorCompat(callerActivity, R.color.colorPrimary));
                        } else {
                            pushSubtitle.setText(R.string.notifications_off);
                            pushSubtitle.setTextColor(Color.RED);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the no-card text when the activity's card list is null or empty, and hides it
     * otherwise.
     */
    public void setVisibilityOfNoCardAddedTextViewLayout() {
        if(getDataSet()==null || getDataSet().size()==0)
            noCardAddedTextViewLayout.setVisibility(View.VISIBLE);
        else
            noCardAddedTextViewLayout.setVisibility(View.GONE);

    }

    //region Card Add
    public void cardaddPressed(){
        // Checks in order and stops at the first failure: empty card number, invalid card number,
        // empty CVC, CVC not exactly 4 characters. Only when all pass are the encoded values sent
        // to cardCheck together with the session id.
        LinkedHashMap<Integer, FormRowData> formDataAddCard = cardRegisterHandler.formDataAddCard;
        TextInputEditText cvcEditText = getTextInputEditText(formDataAddCard.get(CardRegisterHandler.CARDADD_CVC));
        if (cardRegisterHandler.isEmptyCardNum()) {
            addErrorMessage(callerActivity.getString(R.string.form_cardnum) + " " + callerActivity.getString(R.string.required));
        } else if (cardRegisterHandler.isWrongCardNum()) {
            addErrorMessage(callerActivity.getString(R.string.valid_cardno));
        } else if (isEmpty(cvcEditText)) {
            addRequiredErrorMessageForEditText(cvcEditText);
        } else if (cvcEditText.getText().toString().length() != 4) {
            addErrorMessage(callerActivity.getString(R.string.valid_cvc));
        } else {
            String cardnum = cardRegisterHandler.getCardNum();
            String sidParam = "&sid=" + callerActivity.sid;

            // A 10-character number is sent as serial and any other length as cardno; for example,
            // 1234567890 goes out as serial.
            String cardParam =  cardnum.length() == 10 ? "&serial=" + DekaMethods.getEncoded(cardnum) : "&cardno=" + DekaMethods.getEncoded(cardnum);

            String cvcParam = "&cvc=" + DekaMethods.getEncoded(cvcEditText.getText().toString().substring(1));
            callerActivity.cardCheck(cardParam, cvcParam, null, null, sidParam);
        }
    }

    /**
     * Sends the registration request with a timestamp and the session id. Result 1 shows success,
     * flips back to the card list and downloads the data again. Error codes 1 to 5 each show their
     * own message and set observeNFC. Any other code, including a missing one read as 0, triggers
     * a session check.
     */
    public void sendCardRegister(String sidParam){
        String urlParameters = "https://payments.example/services/cardregister.php?timestamp="+System.currentTimeMillis() + sidParam;
        AndroidNetworking.get(urlParameters)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int result, error;
                        try {
                            // A missing result field counts as failure and falls into the error
                            // branch.
                            result =response.getInt("result");
                        }catch (JSONException ex) {
                            result=0; ex.printStackTrace();
                        }
                        if(result==1) //result=1 means success
                        {
                            MyToast.makeText(callerActivity, callerActivity.getString(R.string.cardadd_success), MyToast.Type.SUCCESS);
                            backPressedFromCardAdd();
                            callerActivity.downloadDatas(MainActivity.DownloadDatasFromType.CARDREGISTER_OK);
                        } else {
                            try {
                                error =response.getInt("error");
                            }catch (JSONException ex) {
                                ex.printStackTrace();
                                error=0;
                            }
                            if(error==1){ //card already registered to other
                                // Each known error sets observeNFC so the user can try again.
                                callerActivity.observeNFC = true;
                                MyToast.makeText(callerActivity, callerActivity.getString(R.string.cardadd1_already_registered_other), MyToast.Type.CONFUSING);
                            }
                            else if(error==2){// card already registered to me
                                callerActivity.observeNFC = true;
                                MyToast.makeText(callerActivity, callerActivity.getString(R.string.cardadd2_already_registered_me), MyToast.Type.CONFUSING);
                            }
                            else if(error==3){ //card not found
                                callerActivity.observeNFC = true;
                                MyToast.makeText(callerActivity, callerActivity.getString(R.string.cardadd3_notfound), MyToast.Type.CONFUSING);
                            }
                            else if(error==4){ // another phone linked to the account
                                callerActivity.observeNFC = true;
                                MyToast.makeText(callerActivity, callerActivity.getString(R.string.cardadd4_another), MyToast.Type.CONFUSING);
                            }
                            else if(error==5){ // pin is wrong
                                callerActivity.observeNFC = true;
                                MyToast.makeText(callerActivity, callerActivity.getString(R.string.cardadd5_pin), MyToast.Type.CONFUSING);
                            }
                            else{
                                callerActivity.checkSession(MainActivity.SessionFrom.CARDREGISTER);
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A request failure also sets observeNFC, as the known error codes do.
                        MyToast.makeText(callerActivity, callerActivity.getString(R.string.cardadd_error), MyToast.Type.ERROR);
                        callerActivity.observeNFC = true;
                    }

                });
    }

    /**
     * Does nothing when the card list is already shown. Otherwise it stops NFC observation,
     * detaches the form listeners, hides the keyboard, flips back and clears the form values.
     */
    public void backPressedFromCardAdd() {
        if(activeView!= ActiveView.CARDS){
            callerActivity.observeNFC = false;
            cardRegisterHandler.removeListeners();
            callerActivity.removeKeyboard();
            // Moves userPageLayoutAct so it again names the page being returned to. For example,
            // with cards on 0 and the form built on 1, this sets it back to 0.
            userPageLayoutAct = getIndex();
            activeView = ActiveView.CARDS;
            AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 0);
            cardRegisterHandler.resetValues();
        }
    }

    /**
     * States of the flipper; refreshPage builds content only for CARDS.
     */
    public enum ActiveView{
        CARDS, CARD_REGISTER, NETWORK_IDENTIFIER, CARD_REGISTER_NFC
    }

    public void cvcWhereFindPressed(){
        cardRegisterHandler.addWhereFindAlert();

    }

    public void cardaddScanPressed(){
        cardRegisterHandler.takeAPicture();
    }

    //endregion
    //region validations
    public void addRequiredErrorMessageForEditText(View v) {
        // Reads the hint two parents up, so the edit text must sit two levels inside a
        // TextInputLayout; the message is that hint followed by the required text.
        addErrorMessage(((TextInputLayout)v.getParent().getParent()).getHint() + " " + callerActivity.getString(R.string.required));
    }

    /**
     * A null view, null text or empty string counts as empty; whitespace alone does not.
     */
    public boolean isEmpty(TextInputEditText tet) {
        return tet == null || tet.getText() == null || tet.getText().toString().equals("");
    }

    public Button getButton(FormRowData frd) {
        // Needs frd.ll, the row view stored when the row was built; before that it is null.
        return (Button) frd.ll.findViewById(R.id.form_button);
    }

    public TextInputEditText getTextInputEditText(FormRowData frd) {
        return (TextInputEditText) frd.ll.findViewById(R.id.text_input_edit_text);
    }

    public TextInputEditText getTextInputEditText2(FormRowData frd) {
        return (TextInputEditText) frd.ll.findViewById(R.id.text_input_edit_text2);
    }
    //endregion
    //region toasts and messages
    public void addErrorMessage(final CharSequence errorMessage) {
        // Posts the toast to the UI thread so this can also be called from network callbacks.
        callerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.makeText(callerActivity, errorMessage.toString(), MyToast.Type.ERROR);
            }
        });
    }

    public void addSuccessMessage(final CharSequence successMessage) {
        callerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.makeText(callerActivity, successMessage.toString(), MyToast.Type.SUCCESS);
            }
        });
    }
    //endregion
    public ArrayList<Card> getDataSet() {
        // The activity owns this list; the adapter and the no-card check read it directly, so
        // changes show after refreshCardDatas.
        return callerActivity.cards;
    }

    // toggles between the two user page layouts of the flipper
    public int getIndex(){
        // Changes state on every call, mapping 0 to 1 and 1 to 0, so two calls in a row return to
        // the same page.
        userPageLayoutAct = (userPageLayoutAct+1)%2;
        return userPageLayoutAct;
    }

    @Override
    public void initNewView(LinearLayout userPageLL, LayoutInflater inflater) {
        // Clears a page and starts it with a space; the current page's swipe refresh stays off
        // until createCardView turns it on again.
        userPageLL.removeAllViews();
        userPageLL.addView(getSpaceLayout(inflater));
        getActSwipeRefreshLayout().setEnabled(false);
        cardRegisterHandler.setLargeTextAndNFCHand();
    }

    @Override
    public ViewFlipper getViewFlipper() {
        return viewFlipper;
    }

    public LinearLayout getSpaceLayout(LayoutInflater inflater){
        return (LinearLayout) inflater.inflate(R.layout.form_space, null);
    }

    public LinearLayout getTextViewLayoutLarge(LayoutInflater inflater, String text){
        LinearLayout textViewLayout = (LinearLayout) inflater.inflate(R.layout.form_textview_large, null);
        TextView textView = (TextView)textViewLayout.findViewById(R.id.form_textview_large);
        textView.setText(text);
        return textViewLayout;
    }

    public void requestFocusFor(EditText et){
        if(et!=null) {
            // Focuses the field and forces the soft keyboard open; a null field is ignored.
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager)callerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public SwipeRefreshLayout getActSwipeRefreshLayout(){
        // Walks four parents up from the current page to its swipe refresh layout, so it depends
        // on card_tab_layout keeping this nesting.
        return (SwipeRefreshLayout)userPageLayouts[userPageLayoutAct].getParent().getParent().getParent().getParent();
    }

    public SwipeRefreshLayout getFirstSwipeRefreshLayout(){
        // Same four-parent walk, fixed to page 0.
        return (SwipeRefreshLayout)userPageLayouts[0].getParent().getParent().getParent().getParent();
    }

    public RelativeLayout getSecondRelativeLayout(){
        // Three parents up from page 1.
        return (RelativeLayout)userPageLayouts[1].getParent().getParent().getParent();
    }

    public void refreshPageIfNeeds() {
        // Refreshes only when the balances are stale and the first download has already been
        // started.
        if(needsToRefresh() && !needsToDownloadDatasFirst)
            onRefresh();
    }

    // balances are refreshed at most every 15 minutes
    public boolean needsToRefresh() {
        // 900000 ms is 15 minutes; for example, a refresh at 1000 s makes the next one due from
        // 1900 s.
        return callerActivity.lastCardBalancesRefreshTime+900000L <= System.currentTimeMillis();
    }

}

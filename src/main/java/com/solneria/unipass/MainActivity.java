/*
 * Runs the app in one activity. onCreate restores the session and account fields from a settings
 * file, then wires the background, NFC and push; the drawer's page brings in the fragment from
 * UnipassInstatiator. That fragment's outer flipper has two children: 0 is the first-run card form
 * (CardRegisterAtFirst) and 1 the tabbed main pages, and getDisplayedChild picks which form gets
 * NFC, camera and scan results. Every backend call goes through request, whose ServiceAnswer
 * splits replies into ok, failed and unreachable. Logins and card checks fill sid and the last*
 * fields and persist them; card changes end in downloadDatas, which refills cards and balanceTypes
 * and redraws the card page.
 */
package com.solneria.unipass;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.onesignal.OneSignal;
import com.solneria.common.MainActivityBase;
import com.solneria.common.background.BackgroundImageView;
import com.solneria.common.menu.MenuAdapter;
import com.solneria.unipass.balance.BalanceType;
import com.solneria.unipass.balance.Card;
import com.solneria.unipass.barcode.BarcodeCaptureActivity;
import com.solneria.unipass.cardinfo.CardInfoPage;
import com.solneria.unipass.cardinfo.CardRegisterHandler;
import com.solneria.unipass.cardinfo.PhoneDevice;
import com.solneria.unipass.cardregisteratfirst.CardRegisterAtFirst;
import com.solneria.unipass.desfire.DesfireEV1InternalReaderTask;
import com.solneria.unipass.purchase.PurchasePage;
import com.solneria.unipass.user.RegistrationData;
import com.solneria.unipass.user.UserPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's activity. It owns the session and the account's data, talks to the backend's
 * services and moves between the first-run screen and the main tabs.
 */
public class MainActivity extends MainActivityBase {

    /**
     * Assigned in onCreate to the newest activity, giving other classes a static way to reach it;
     * this class never clears it.
     */
    public static MainActivity instance;

    /**
     * Tells checkSession what to do once the session is valid: the two AFTER_TOPUP values resume
     * the card adapter's waiting step, while the others show the tabs or refresh the card page.
     */
    public enum SessionFrom {
        ONCREATE,
        CARDREGISTER,
        AFTER_TOPUP_BUTTON,
        AFTER_TOPUP_NEXT
    }

    public enum DownloadDatasFromType {
        SESSIONOK,
        CARD_SWIPE_REFRESH,
        CARDREGISTER_OK,
        CARD_CHANGED
    }

    public enum NotificationsFrom {
        OPEN_NOTIFICATIONS_VIEW
    }

    private static final String SERVICES = "https://payments.example/services/";

    public UnipassInstatiator unipassInstatiator;
    public CardRegisterAtFirst cardRegisterAtFirst;
    public ViewPager viewPager;
    private CardInfoPage cardInfoPage;
    private PurchasePage purchasePage;
    private UserPage userPage;

    /**
     * Session id sent as sid to the services; null means no session. Restored from the file,
     * replaced by a login, dropped by logout and by a rejected session check.
     */
    public String sid;
    /**
     * True while a restored sid still has to pass checkSession; unipassViewCreated shows the tabs
     * at once only when this is false.
     */
    public boolean needsToCheckSessionId;
    /**
     * Set when the server could not be reached during a session check or data download; a
     * successful download or session reply clears it.
     */
    public boolean sessionError;
    /**
     * True only from the start of the first downloadDatas (lastCardBalancesRefreshTime still 0)
     * until its answer arrives.
     */
    public boolean firstDownloadIsInProgress;
    public String lastUserId;
    public String lastEmail;
    public String lastUid;
    public String lastBearer;
    public String lastCardNo;
    public String lastCardTypeName;
    public boolean lastHasNetworkId;
    public boolean lastNotFreeAndHasNetworkId;
    public boolean lastIsNetworkLogin;
    /**
     * The card check's free value; stays -1 until a card check with a PIN succeeds, and a missing
     * field reads as 0.
     */
    public int isLastFree = -1;
    /**
     * Only while this is true does onNewIntent read a tapped card; cardCheck clears it for the
     * request and sets it again after a failure.
     */
    public boolean observeNFC;
    public NfcAdapter mNFCAdapter;
    public String oneSignalUserId;
    public boolean hasUserViewController = true;
    /**
     * A jump to the last tab that waits until the main tabs are on screen.
     */
    private boolean openTransactionsWhenShown;

    public ArrayList<Card> cards = new ArrayList<>();
    public Map<Integer, BalanceType> balanceTypes = new HashMap<>();
    /**
     * Time of the last successful download in milliseconds; 0 means there has been none yet.
     */
    public long lastCardBalancesRefreshTime;
    public RegistrationData registrationData;
    public Map<String, Integer> imagesUnderDownload = new HashMap<>();
    public int numberOfImages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before the restore and before super.onCreate, so instance already points here
        // while the base class sets up.
        instance = this;
        // Fields are restored only when the settings file exists; on a first start each keeps its
        // default and sid stays null.
        if (new File(getFilesDir(), "settings.txt").exists()) {
            sid = DekaMethods.getParamFromFile(this, "sid");
            // A restored sid still has to pass checkSession before unipassViewCreated will show
            // the tabs.
            needsToCheckSessionId = sid != null;
            lastUserId = DekaMethods.getParamFromFile(this, "lastUserId");
            lastEmail = DekaMethods.getParamFromFile(this, "lastEmail");
            lastUid = DekaMethods.getParamFromFile(this, "lastUid");
            lastBearer = DekaMethods.getParamFromFile(this, "lastBearer");
            lastCardNo = DekaMethods.getParamFromFile(this, "lastCardNo");
            lastCardTypeName = DekaMethods.getParamFromFile(this, "lastCardTypeName");
            // saveSession writes flags as "1" or "0"; any other value, including a missing one,
            // reads as false.
            lastHasNetworkId = "1".equals(DekaMethods.getParamFromFile(this, "lastHasNetworkId"));
            lastIsNetworkLogin = "1".equals(DekaMethods.getParamFromFile(this, "lastIsNetworkLogin"));
        }
        // Null on a device without NFC; onResume and onPause then skip the foreground dispatch.
        mNFCAdapter = NfcAdapter.getDefaultAdapter(this);
        super.onCreate(savedInstanceState);
        mAdapter = new MenuAdapter(this, pages, this);
        mAdapter.setListener(new MenuAdapter.MenuListener() {
            @Override
            public void onActiveViewChanged(View v) {
            }
        });
        // Added at index 0 of mContent's parent, so the background is drawn first, behind the
        // content, filling the parent.
        final BackgroundImageView background = BackgroundImageView.getInstance(this);
        ((ViewGroup) mContent.getParent()).addView(background.backgroundImageView, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener is never removed, so the background is set again on every layout pass of
        // mContent's tree.
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                background.setBackground(false, mContent);
            }
        });
        // The id arrives asynchronously; oneSignalUserId stays null until this callback runs.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                oneSignalUserId = userId;
            }
        });
        // hasPush returns true in this class, so registration always runs here.
        if (hasPush()) {
            registerForGCM(true);
        }
        // Handles a launch from a notification; onNewIntent does the same for intents delivered to
        // the running activity.
        showPushMessage(getIntent());
    }

    /**
     * A OneSignal notification the user opened: its message, then the transactions tab.
     */
    private void showPushMessage(Intent intent) {
        // Only intents carrying needstoopentransactions as true show the dialog; all others return
        // here.
        if (!intent.getBooleanExtra("needstoopentransactions", false)) {
            return;
        }
        // The extra is removed so handling the same intent again shows nothing.
        intent.removeExtra("needstoopentransactions");
        new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("push_title"))
                .setMessage(intent.getStringExtra("push_message"))
                .setPositiveButton(R.string.alertok, null)
                .show();
        // If the tabs are not on screen yet, the flag stays set until showMainTabs calls
        // openTransactionsIfNeeded.
        openTransactionsWhenShown = true;
        openTransactionsIfNeeded();
    }

    private void openTransactionsIfNeeded() {
        // Needs the pager built and flipper child 1 showing. The last adapter page is
        // PurchasePage, added last in showMainTabs: with the user tab 3 pages give index 2,
        // without it 2 pages give index 1.
        if (openTransactionsWhenShown && viewPager != null && getDisplayedChild() == 1) {
            openTransactionsWhenShown = false;
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Base-class flag cleared while the activity is in front and set again in onPause.
        isInBackground = false;
        if (mNFCAdapter != null) {
            // SINGLE_TOP makes a tag tapped while this activity is on top arrive here through
            // onNewIntent instead of starting a new instance.
            Intent tagIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Null filters and tech lists send every tag to this activity while it is in front;
            // the PendingIntent is mutable so the system can add the tag extras.
            mNFCAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, tagIntent, PendingIntent.FLAG_MUTABLE), null, null);
        }
        if (unipassInstatiator != null) {
            unipassInstatiator.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInBackground = true;
        if (mNFCAdapter != null) {
            // Foreground dispatch has to be turned off before the activity leaves the front,
            // pairing with the enable in onResume.
            mNFCAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * A card held to the phone while the card form waits for it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showPushMessage(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // A tag is read only while the card form waits for one (observeNFC) and the tag supports
        // ISO-DEP; anything else is ignored.
        if (tag != null && observeNFC && IsoDep.get(tag) != null) {
            readCard(IsoDep.get(tag));
        }
    }

    /**
     * Reads the card's UID in the background; the card check follows with it.
     */
    public void readCard(IsoDep isoDep) {
        // Marks the NFC start on the handler of the screen in front before the reader task runs.
        activeCardRegisterHandler().setNFCStart();
        new DesfireEV1InternalReaderTask(isoDep, this).execute();
    }

    private CardRegisterHandler activeCardRegisterHandler() {
        // Child 0 uses the first-run screen's handler, child 1 the card page's; cardInfoPage is
        // built by showMainTabs in the same call that shows child 1.
        return getDisplayedChild() == 0 ? cardRegisterAtFirst.cardRegisterHandler : cardInfoPage.cardRegisterHandler;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 100's result is handled; every outcome goes to the handler of the screen in
        // front.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activeCardRegisterHandler().startTakeAPicture();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                activeCardRegisterHandler().takeAPictureDenied();
            } else {
                activeCardRegisterHandler().takeAPictureDeniedNever();
            }
        }
    }

    /**
     * A scanned card number goes into the card form's number fields.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String code = null;
        // Request 104 is answered by BarcodeCaptureActivity with the code in its extra; any other
        // result code gives no code.
        if (requestCode == 104) {
            code = resultCode == RESULT_OK ? data.getStringExtra(BarcodeCaptureActivity.BarcodeObject) : null;
        } else {
            // Any other request goes to the ZXing helper, which returns null for requests it did
            // not start.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            code = result == null ? null : result.getContents();
        }
        // Only a non-null code reaches the form, so cancels and unrelated results change nothing.
        if (code != null) {
            activeCardRegisterHandler().setReadedQr(code);
        }
    }

    @Override
    public void onBackPressed() {
        // With no fragment set up the default back handling runs; otherwise it runs only when
        // backPressed returns true.
        if (unipassInstatiator == null || unipassInstatiator.backPressed()) {
            super.onBackPressed();
        }
    }

    //region MainActivityBase
    @Override
    public void setAsyncTasksToNull() {
    }

    @Override
    public boolean isAppXmlRefreshOn() {
        return true;
    }

    @Override
    public boolean isRunningAsyncTask() {
        return false;
    }

    @Override
    public boolean isNeedsToFade() {
        return true;
    }

    @Override
    public boolean isHasDrawer() {
        // The drawer is used only when there is more than one page.
        return pages.size() > 1;
    }

    @Override
    public boolean isOnlyPortrait() {
        return true;
    }

    @Override
    public boolean isOnlyBold() {
        return false;
    }

    @Override
    public boolean isRoadMonitor() {
        return false;
    }

    /**
     * Shows the drawer page at that position; the "unipass" page is the app's own fragment.
     */
    @Override
    public void changeContentView(int position) {
        setActivePosition(position);
        // Positions past the list, or pages of another type, only set the active position; nothing
        // is shown for them.
        if (position >= pages.size() || !"unipass".equals(pages.get(position).getType())) {
            return;
        }
        getSupportActionBar().setTitle(pages.get(position).getTitle());
        // Made once and reused, so later selections put the same fragment back instead of a new
        // one.
        if (unipassInstatiator == null) {
            unipassInstatiator = new UnipassInstatiator(this, position);
        }
        setContentViewDrawer(getLayoutInflater().inflate(R.layout.unipass_content, mContent, false));
        getSupportFragmentManager().beginTransaction().replace(R.id.content_view2, unipassInstatiator.unipassFragment).commit();
    }

    @Override
    public void itemClickEvent(View aView, int aPosition) {
        changeContentView(aPosition);
    }

    @Override
    public void drawerIsOpened() {
    }

    @Override
    public boolean hasPush() {
        return true;
    }

    @Override
    public void pushRegisterSuccess() {
    }

    @Override
    public void pushRegisterFailed() {
    }
    //endregion

    /**
     * Called by the fragment once its view exists: builds the first-run screen, and the main tabs
     * when a session is already known to be valid.
     */
    public void unipassViewCreated() {
        // Built again each time the fragment's view is created.
        cardRegisterAtFirst = new CardRegisterAtFirst(this);
        // Tabs are shown at once only for a sid that needs no check; a restored sid waits for
        // checkSession's answer, and with no sid nothing is switched here.
        if (sid != null && !needsToCheckSessionId) {
            showMainTabs();
        }
    }

    public int getDisplayedChild() {
        // unipassInstatiator must exist, so this is only usable after changeContentView has built
        // the fragment.
        return unipassInstatiator.unipassFragment.flipperViewOuter.getDisplayedChild();
    }

    public CardInfoPage getCardInfoPage() {
        return cardInfoPage;
    }

    public PurchasePage getPurchasePage() {
        return purchasePage;
    }

    /**
     * The tabs: the user data (when hasUserViewController), the cards and the transactions. They
     * are built once; a later login reloads their data.
     */
    public void showMainTabs() {
        // The flipper is switched first, so getDisplayedChild is 1 for everything that follows.
        unipassInstatiator.unipassFragment.flipperViewOuter.setDisplayedChild(1);
        // The first call builds the pager; later calls, after a new login, only reload the data of
        // the existing pages.
        if (viewPager == null) {
            View root = unipassInstatiator.unipassFragment.unipassView;
            viewPager = (ViewPager) root.findViewById(R.id.view_pager);
            ArrayList<ViewPagerPageParent> pageParents = new ArrayList<>();
            if (hasUserViewController) {
                userPage = new UserPage(this);
                pageParents.add(userPage);
            }
            cardInfoPage = new CardInfoPage(this);
            pageParents.add(cardInfoPage);
            purchasePage = new PurchasePage(this);
            pageParents.add(purchasePage);
            final MyViewPagerAdapter adapter = new MyViewPagerAdapter(this, pageParents);
            // With the limit equal to the page count every page stays alive off screen and keeps
            // its views when the user swipes away.
            viewPager.setOffscreenPageLimit(pageParents.size());
            viewPager.setAdapter(adapter);
            // Opens on the cards tab: index 1 with the user tab, 0 without it.
            viewPager.setCurrentItem(pageParents.indexOf(cardInfoPage));
            ((TabLayout) root.findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The tab titles carry the selection tint, so they are made again.
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            // Reloads cards, registration data and the purchase list for the session that has just
            // been confirmed.
            downloadDatas(DownloadDatasFromType.SESSIONOK);
            userPage.downloadRegistrationData();
            purchasePage.myRefreshList();
        }
        // Carries out a jump to the transactions tab that a notification asked for before the tabs
        // were shown.
        openTransactionsIfNeeded();
    }

    /**
     * Goes back to the first-run screen's card form with no session.
     */
    private void showFirstRunScreen() {
        needsToCheckSessionId = false;
        cardRegisterAtFirst.emptyLayout.setVisibility(View.GONE);
        // From the tabs the flipper goes back to child 0 and the form returns to its card-adding
        // view; on the first-run screen its first layout is built again.
        if (getDisplayedChild() == 1) {
            unipassInstatiator.unipassFragment.flipperViewOuter.setDisplayedChild(0);
            cardRegisterAtFirst.goBackToCardAddView();
        } else {
            cardRegisterAtFirst.createFirstViewLayout();
        }
    }

    //region backend
    /**
     * A service answer: result 1 is success, anything else carries an error code (0 when none).
     */
    private abstract class ServiceAnswer implements JSONObjectRequestListener {
        /**
         * Runs only for result 1; a JSONException thrown inside is caught in onResponse and
         * handled as failed(0).
         */
        abstract void ok(JSONObject response) throws JSONException;

        /**
         * The default failed and unreachable only show a toast; subclasses override them and may
         * call super to keep that toast.
         */
        void failed(int error) {
            MyToast.makeText(MainActivity.this, getString(R.string.service_error), MyToast.Type.ERROR);
        }

        void unreachable() {
            MyToast.makeText(MainActivity.this, getString(R.string.internetneeds_for_loading), MyToast.Type.ERROR);
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // optInt gives 0 for a missing result, so such a reply counts as a failure, and a
                // missing error code reaches failed as 0.
                if (response.optInt("result") == 1) {
                    ok(response);
                } else {
                    failed(response.optInt("error"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failed(0);
            }
        }

        @Override
        public void onError(ANError anError) {
            // Every ANError, whatever its cause, goes to unreachable rather than failed.
            unreachable();
        }
    }

    private void request(String service, String params, ServiceAnswer answer) {
        // Builds SERVICES + service + ".php?timestamp=" + current millis + params; params are
        // appended as given, so each piece needs its own leading & and encoding. E.g. checksession
        // with "&sid=abc" asks checksession.php?timestamp=<millis>&sid=abc; the timestamp makes
        // every URL differ.
        AndroidNetworking.get(SERVICES + service + ".php?timestamp=" + System.currentTimeMillis() + params)
                .build()
                .getAsJSONObject(answer);
    }

    private static String decoded(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Writes each session field under the same key that onCreate reads back, with booleans stored
     * as "1" or "0".
     */
    private void saveSession() {
        DekaMethods.writeParamToFile(this, "sid", sid);
        DekaMethods.writeParamToFile(this, "lastUserId", lastUserId);
        DekaMethods.writeParamToFile(this, "lastEmail", lastEmail);
        DekaMethods.writeParamToFile(this, "lastUid", lastUid);
        DekaMethods.writeParamToFile(this, "lastBearer", lastBearer);
        DekaMethods.writeParamToFile(this, "lastCardNo", lastCardNo);
        DekaMethods.writeParamToFile(this, "lastCardTypeName", lastCardTypeName);
        DekaMethods.writeParamToFile(this, "lastHasNetworkId", lastHasNetworkId ? "1" : "0");
        DekaMethods.writeParamToFile(this, "lastIsNetworkLogin", lastIsNetworkLogin ? "1" : "0");
    }

    /**
     * Ends the spinner on each pull-to-refresh layout that exists so far.
     */
    private void stopRefreshing() {
        for (SwipeRefreshLayout layout : swipeRefreshLayouts()) {
            layout.setRefreshing(false);
        }
    }

    /**
     * Takes the first-run screen's two layouts and, once the card page has built its layout, the
     * card page's two; screens not built yet add nothing.
     */
    private ArrayList<SwipeRefreshLayout> swipeRefreshLayouts() {
        ArrayList<SwipeRefreshLayout> layouts = new ArrayList<>();
        if (cardRegisterAtFirst != null) {
            layouts.add(cardRegisterAtFirst.swipeRefreshLayout);
            layouts.add(cardRegisterAtFirst.swipeRefreshLayout2);
        }
        if (cardInfoPage != null && cardInfoPage.swipeRefreshLayout != null) {
            layouts.add(cardInfoPage.swipeRefreshLayout);
            layouts.add(cardInfoPage.swipeRefreshLayout2);
        }
        return layouts;
    }

    /**
     * Checks the stored session. Valid: the caller's step goes on. Expired: back to the first-run
     * screen. Unreachable: sessionError, the message in the empty view and pull-to-refresh retries.
     */
    public void checkSession(final SessionFrom from) {
        request("checksession", "&sid=" + sid, new ServiceAnswer() {
            @Override
            void ok(JSONObject response) {
                // A valid session clears both flags and turns off the first-run pull-to-refresh
                // that unreachable had enabled for retries.
                sessionError = false;
                needsToCheckSessionId = false;
                stopRefreshing();
                cardRegisterAtFirst.emptyLayout.setVisibility(View.GONE);
                cardRegisterAtFirst.getFirstSwipeRefreshLayout().setEnabled(false);
                // The two top-up cases resume the card adapter's step that waited on this check;
                // otherwise the first-run screen switches to the tabs, and on the tabs only the
                // card page is refreshed.
                if (from == SessionFrom.AFTER_TOPUP_BUTTON) {
                    cardInfoPage.cardAdapter.uploadClickedAfterSessionOk();
                } else if (from == SessionFrom.AFTER_TOPUP_NEXT) {
                    cardInfoPage.cardAdapter.uploadNextClickedAfterSessionOk();
                } else if (getDisplayedChild() == 0) {
                    showMainTabs();
                } else {
                    cardInfoPage.refreshPage();
                }
            }

            @Override
            void failed(int error) {
                // Any non-success reply ends the session: sid is dropped in memory and written
                // empty to the file, and the first-run screen comes back.
                sessionError = false;
                stopRefreshing();
                sid = null;
                DekaMethods.writeParamToFile(MainActivity.this, "sid", "");
                MyToast.makeText(MainActivity.this, getString(R.string.session_expired), MyToast.Type.CONFUSING);
                showFirstRunScreen();
            }

            @Override
            void unreachable() {
                // The pull-to-refresh of the screen in front is enabled so the user can retry the
                // check.
                sessionError = true;
                stopRefreshing();
                if (getDisplayedChild() == 0) {
                    cardRegisterAtFirst.emptyLayout.setVisibility(View.VISIBLE);
                    cardRegisterAtFirst.emptyTextView.setText(R.string.internetneeds_for_loading);
                    cardRegisterAtFirst.getFirstSwipeRefreshLayout().setEnabled(true);
                } else {
                    cardInfoPage.refreshPage();
                    cardInfoPage.getActSwipeRefreshLayout().setEnabled(true);
                }
            }
        });
    }

    /**
     * Asks the server about a card. Without a PIN the card is only checked and the PIN dialog of
     * the screen in front follows; with one (first-run screen) the card's data and account come
     * back and the login form for that account is shown.
     */
    public void cardCheck(final String cardParam, final String cvcParam, final String uidParam, final String pinParam, String sidParam) {
        // Tapped cards are ignored while this check runs; failed and unreachable turn reading back
        // on.
        observeNFC = false;
        String params = "";
        // Each non-null piece is appended unchanged in this order and null ones are skipped, e.g.
        // "A", null, null, "B", null give "AB".
        for (String param : new String[]{cardParam, cvcParam, uidParam, pinParam, sidParam}) {
            if (param != null) {
                params += param;
            }
        }
        request("cardcheck", params, new ServiceAnswer() {
            @Override
            void ok(JSONObject response) throws JSONException {
                endNFC();
                // Without a PIN the card values go to the active form's PIN dialog and no account
                // field changes.
                if (pinParam == null) {
                    activeCardRegisterHandler().addPinAlertWithInput(cardParam, cvcParam, uidParam);
                    return;
                }
                // bearer, cardno and cardtypename are required: if one is missing getString
                // throws, and ServiceAnswer turns that into failed(0). The other fields fall back
                // to empty or 0.
                lastBearer = response.getString("bearer");
                lastCardNo = response.getString("cardno");
                lastCardTypeName = response.getString("cardtypename");
                lastUid = response.optString("uid");
                lastEmail = response.optString("email");
                lastUserId = response.optString("userid");
                lastHasNetworkId = response.optInt("hasnetworkid") == 1;
                lastIsNetworkLogin = response.optInt("isnetworklogin") == 1;
                isLastFree = response.optInt("free");
                // Card inputs are kept as empty strings rather than null for the form's later
                // steps.
                cardRegisterAtFirst.savedSerialParam = cardParam == null ? "" : cardParam;
                cardRegisterAtFirst.savedCvcParam = cvcParam == null ? "" : cvcParam;
                cardRegisterAtFirst.savedUidStr = uidParam == null ? "" : uidParam;
                // Persisted before the form moves on, so the card's account is restored after a
                // restart; sid is not set here.
                saveSession();
                cardRegisterAtFirst.flipToNetworkIdentifier();
            }

            @Override
            void failed(int error) {
                endNFC();
                observeNFC = true;
                int message = R.string.card_register_error;
                // Errors 3, 5 and 6 each get their own message; any other code, including 0, shows
                // card_register_error.
                if (error == 3) {
                    message = R.string.cardadd3_notfound;
                } else if (error == 5) {
                    message = R.string.cardadd5_pin;
                } else if (error == 6) {
                    message = R.string.valid_cvc;
                }
                MyToast.makeText(MainActivity.this, getString(message), MyToast.Type.CONFUSING);
            }

            @Override
            void unreachable() {
                endNFC();
                observeNFC = true;
                super.unreachable();
            }

            /** A card read by NFC is done: the form's rows come back. */
            void endNFC() {
                // Only a check started from an NFC read, with a uid, has NFC state on the form to
                // end.
                if (uidParam != null) {
                    activeCardRegisterHandler().setNFCEnd();
                    activeCardRegisterHandler().removeNFCLayoutIfNeeds();
                }
            }
        });
    }

    public void checkEmail(String email) {
        // The caller passes the email already URL-encoded; the decoded form is what goes back to
        // the screen.
        final String plainEmail = decoded(email);
        request("checkemail", "&email=" + email, new ServiceAnswer() {
            @Override
            void ok(JSONObject response) {
                cardRegisterAtFirst.checkEmailOk(response.optInt("needsregister") == 1, response.optInt("hasnetworkid") == 1, plainEmail);
            }
        });
    }

    /**
     * Shared by both logins: success stores the new sid and account fields, persists them and
     * opens the tabs.
     */
    private ServiceAnswer loginAnswer(final String userId, final boolean networkLogin) {
        return new ServiceAnswer() {
            @Override
            void ok(JSONObject response) throws JSONException {
                sid = response.getString("sid");
                lastUserId = userId;
                lastEmail = response.optString("email");
                lastIsNetworkLogin = networkLogin;
                lastHasNetworkId = response.optInt("hasnetworkid") == 1;
                saveSession();
                showMainTabs();
            }

            @Override
            void failed(int error) {
                // Error 2 goes to notActivated with no toast; error 3 shows unknown_account and
                // any other code wrong_password.
                if (error == 2) {
                    cardRegisterAtFirst.notActivated();
                    return;
                }
                // A failed network login also empties the password field.
                if (networkLogin) {
                    cardRegisterAtFirst.formDataNetworkIdentifierHandler.resetPasswordField();
                }
                MyToast.makeText(MainActivity.this, getString(error == 3 ? R.string.unknown_account : R.string.wrong_password), MyToast.Type.ERROR);
            }
        };
    }

    public void login(String email, String password) {
        // login encodes the email itself, while loginNetwork and register take encoded input and
        // decode it for the stored or shown value.
        request("login", "&email=" + DekaMethods.getEncoded(email) + "&password=" + password, loginAnswer(email, false));
    }

    public void loginNetwork(String userEmail, String password) {
        request("loginnetwork", "&userid=" + userEmail + "&password=" + password, loginAnswer(decoded(userEmail), true));
    }

    public void register(String email, String password) {
        final String plainEmail = decoded(email);
        request("register", "&email=" + email + "&password=" + password, new ServiceAnswer() {
            @Override
            void ok(JSONObject response) {
                cardRegisterAtFirst.registrationOk(plainEmail);
            }

            // Any failure code, whatever it is, is handled as an account that is already
            // registered.
            @Override
            void failed(int error) {
                MyToast.makeText(MainActivity.this, getString(R.string.already_registered), MyToast.Type.CONFUSING);
                cardRegisterAtFirst.registrationAlreadyRegistered(plainEmail);
            }
        });
    }

    public void registrationActivate(String email, String code) {
        request("activate", "&email=" + DekaMethods.getEncoded(email) + "&code=" + code, new ServiceAnswer() {
            @Override
            void ok(JSONObject response) {
                MyToast.makeText(MainActivity.this, getString(R.string.activation_ok), MyToast.Type.SUCCESS);
                cardRegisterAtFirst.goToLoginFromActivateOk();
            }

            @Override
            void failed(int error) {
                MyToast.makeText(MainActivity.this, getString(R.string.wrong_activation_code), MyToast.Type.ERROR);
            }
        });
    }

    /**
     * Ends the session on the server and here, and goes back to the first-run screen.
     */
    public void sendLogout() {
        // A failed reply still logs out locally, but when the server cannot be reached the session
        // stays and only the toast is shown.
        request("logout", "&sid=" + sid, new ServiceAnswer() {
            @Override
            void ok(JSONObject response) {
                loggedOut();
            }

            @Override
            void failed(int error) {
                loggedOut();
            }
        });
    }

    private void loggedOut() {
        // cards is emptied before refreshPage, so the card page redraws with no cards.
        sid = null;
        cards.clear();
        cardInfoPage.refreshPage();
        showFirstRunScreen();
    }

    /**
     * Loads the account's cards with their balances and the balance types.
     */
    public void downloadDatas(DownloadDatasFromType from) {
        // Only the first download, with no refresh time recorded yet, sets the flag; later calls
        // set it false.
        firstDownloadIsInProgress = lastCardBalancesRefreshTime == 0;
        request("carddatas", "&sid=" + sid, new ServiceAnswer() {
            @Override
            void ok(JSONObject response) throws JSONException {
                // A JSON error in this body goes to failed(0), which leads to a session check like
                // any other failure.
                JSONArray types = response.getJSONArray("balancetypes");
                balanceTypes.clear();
                for (int i = 0; i < types.length(); i++) {
                    // Keyed by each type's id; a repeated id keeps the last entry.
                    balanceTypes.put(types.getJSONObject(i).getInt("id"), new BalanceType(types.getJSONObject(i)));
                }
                JSONArray cardList = response.getJSONArray("cards");
                cards.clear();
                for (int i = 0; i < cardList.length(); i++) {
                    cards.add(new Card(cardList.getJSONObject(i)));
                }
                sessionError = false;
                firstDownloadIsInProgress = false;
                lastCardBalancesRefreshTime = System.currentTimeMillis();
                stopRefreshing();
                cardInfoPage.refreshPage();
            }

            @Override
            void failed(int error) {
                // Any failed download leads to a session check, whose outcome decides between the
                // tabs, a refresh and the first-run screen.
                firstDownloadIsInProgress = false;
                checkSession(SessionFrom.ONCREATE);
            }

            @Override
            void unreachable() {
                firstDownloadIsInProgress = false;
                // The card page is redrawn in its error state, and its pull-to-refresh is enabled
                // for a retry.
                sessionError = true;
                stopRefreshing();
                cardInfoPage.refreshPage();
                cardInfoPage.getActSwipeRefreshLayout().setEnabled(true);
            }
        });
    }

    /**
     * A card change on the server (params carry the session); the list reloads when it is done.
     */
    private void cardChange(String service, String params, final AlertDialog dialog) {
        request(service, params, new ServiceAnswer() {
            @Override
            void ok(JSONObject response) {
                // On success the dialog, if any, closes and the card list reloads; a failure
                // leaves the dialog open.
                if (dialog != null) {
                    dialog.dismiss();
                }
                downloadDatas(DownloadDatasFromType.CARD_CHANGED);
            }

            @Override
            void failed(int error) {
                MyToast.makeText(MainActivity.this, getString(error == 3 ? R.string.cardactivate_error3 : R.string.service_error), MyToast.Type.ERROR);
            }
        });
    }

    public void selectCard(String params, boolean fromTransfer) {
        cardChange("selectcard", params, null);
    }

    public void inactivateCard(String params) {
        cardChange("cardstate", params, null);
    }

    public void activateCardGetCvc(String params, String cardNoParam) {
        // Only opens the card page's prompt; no request is sent here.
        cardInfoPage.cardRegisterHandler.addWhereFindAlertWithInput(params, cardNoParam);
    }

    public void activateCard(String params, AlertDialog alertDialog, String cardNo) {
        cardChange("cardstate", params, alertDialog);
    }

    public void deleteCard(String params, String usage) {
        // The card's stored picture, named after usage, is removed before the request, whatever
        // the server answers.
        new File(getFilesDir(), usage + ".jpg").delete();
        cardChange("deletecard", params, null);
    }

    public void cardTransfer(String fromCardNo, String toCardNo) {
        cardChange("cardtransfer", "&sid=" + sid + "&from=" + fromCardNo + "&to=" + toCardNo, null);
    }

    /**
     * Loads the account's phones into the card page's devices, then builds the switches.
     */
    public void pushDevices(NotificationsFrom from) {
        request("pushdevices", "&sid=" + sid, new ServiceAnswer() {
            @Override
            void ok(JSONObject response) throws JSONException {
                JSONArray list = response.getJSONArray("devices");
                // The device list is rebuilt from scratch; the form is added only when its handler
                // exists, and the push state is updated every time.
                cardInfoPage.devices.clear();
                for (int i = 0; i < list.length(); i++) {
                    cardInfoPage.devices.add(new PhoneDevice(list.getJSONObject(i)));
                }
                if (cardInfoPage.notificationsViewHandler != null) {
                    cardInfoPage.notificationsViewHandler.addForm();
                }
                cardInfoPage.setPushState();
            }
        });
    }

    /**
     * Stores a device's switch on the server; a failure sets the switch back.
     */
    public void pushDevices(final SwitchCompat switchCompat, final PhoneDevice phoneDevice, final boolean enabled) {
        // The player id is URL-encoded and the switch's new value is sent as 1 or 0.
        request("pushdevice", "&sid=" + sid + "&playerid=" + DekaMethods.getEncoded(phoneDevice.getPlayerId()) + "&enabled=" + (enabled ? 1 : 0), new ServiceAnswer() {
            @Override
            void ok(JSONObject response) {
                // The local device changes only after the server accepts the new value.
                phoneDevice.setEnabled(enabled);
                cardInfoPage.setPushState();
            }

            @Override
            void failed(int error) {
                // The base toast is kept, then the switch is put back to its previous value,
                // !enabled.
                super.failed(error);
                cardInfoPage.notificationsViewHandler.setBackSwitchStateTo(switchCompat, !enabled);
            }

            @Override
            void unreachable() {
                super.unreachable();
                cardInfoPage.notificationsViewHandler.setBackSwitchStateTo(switchCompat, !enabled);
            }
        });
    }

    public boolean getPermissionEnabled() {
        // Reports whether this app's notifications are allowed in the system settings.
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }
    //endregion

    //region helpers
    public static int getColorCompat(Context context, int colorRes) {
        return CompatMethods.getColorCompat(context, colorRes);
    }

    public void setBackgroundDrawableCompat(View view, android.graphics.drawable.Drawable drawable) {
        view.setBackground(drawable);
    }

    public void removeKeyboard() {
        View focus = getCurrentFocus();
        // Falls back to mContent when nothing has focus; removeKeyboard(View) is inherited, since
        // this class does not define it.
        removeKeyboard(focus != null ? focus : mContent);
    }

    public void addKeyboardFor(EditText editText) {
        // Focus comes first so the soft keyboard attaches to this field; SHOW_IMPLICIT is a
        // request the system may decline.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
    //endregion
}

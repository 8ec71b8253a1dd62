/*
 * Runs the logged-in main screen against the in-process backend: the three tabs, card rows and
 * balances, the row menu actions, adding a card, top-up, notification switches, terms and logout.
 * startWithCards logs in to a seeded account and waits until the list holds the expected count,
 * and row() lays the window out at phone size first, because the layout manager finds only rows
 * that are laid out. Several tests edit backend.cards or backend.accounts in place, then trigger a
 * reload or an action and check both the app and the backend. The native graphics mode makes
 * drawing, and so savePicture, give real pixels.
 */
package com.solneria.unipass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solneria.unipass.balance.Card;
import com.solneria.unipass.cardinfo.CardInfoPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The main tabs and the card tab against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTabTest extends AppTestBase {

    private CardInfoPage page() {
        return activity.getCardInfoPage();
    }

    private void startWithCards(String email, int count) {
        startLoggedIn(email);
        // Both conditions are needed, because the adapter can exist before the cards have filled
        // in. screen() then lays out the rows.
        waitUntil("the cards", () -> page().cardAdapter != null && activity.cards.size() == count);
        screen();
    }

    private View row(int position) {
        screen();
        // Gives null for a row that is not laid out, so callers rely on the layout done just
        // above.
        return page().cardRecyclerView.getLayoutManager().findViewByPosition(position);
    }

    private void pause() {
        // The card buttons ignore taps within 600 ms of the last one.
        try {
            Thread.sleep(650);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the row's menu and taps the item with that title in the popup's list. */
    private void menu(int position, int title) {
        // The popup opens in a window of its own, so the menu is searched under the last root
        // WindowManagerGlobal knows of, not under the activity's window.
        row(position).findViewById(R.id.overflow).performClick();
        idle();
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (View view : shownViews(windows.getRootView(names[names.length - 1]))) {
            if (view instanceof android.widget.ListView) {
                android.widget.ListView list = (android.widget.ListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // Items are matched by their text, which here is each menu item's title; the
                    // click passes the position as the id too.
                    if (list.getAdapter().getItem(i).toString().equals(string(title))) {
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + string(title));
    }

    /** Each date on the card picture has a WCAG contrast of 4.5 or more to the bottom of the gradient under it. */
    private void assertReadableDates(View row) {
        // colors[0] is the bottom of the gradient. The WCAG ratio is (lighter + 0.05) / (darker +
        // 0.05), and max over min makes the order of text and background irrelevant; white on
        // black gives 1.05 / 0.05 = 21.
        double under = luminance(((GradientDrawable) row.findViewById(R.id.center_gradient).getBackground()).getColors()[0]) + 0.05;
        for (int id : new int[]{R.id.validuntil, R.id.usagestarted, R.id.registered}) {
            double text = luminance(((TextView) row.findViewById(id)).getCurrentTextColor()) + 0.05;
            assertTrue(Math.max(text, under) / Math.min(text, under) >= 4.5);
        }
    }

    private static double luminance(int color) {
        double[] weights = {0.2126, 0.7152, 0.0722};
        double luminance = 0;
        for (int i = 0; i < 3; i++) {
            // Shifts of 16, 8 and 0 take red, green and blue in the order of the weights, and
            // alpha is ignored. Each channel is linearised as sRGB: a channel of 0x80 is 0.502,
            // which gives ((0.502 + 0.055) / 1.055)^2.4, about 0.216, so a grey of 0x808080 has a
            // luminance of about 0.216.
            double channel = (color >> (16 - 8 * i) & 0xFF) / 255.0;
            luminance += weights[i] * (channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4));
        }
        return luminance;
    }

    /**
     * Returns the backend's own object, so changes made to it reach the server's answers; an
     * unknown serial fails the test.
     */
    private JSONObject seedCard(String serial) {
        for (JSONObject card : backend.cards) {
            if (card.optString("serial").equals(serial)) {
                return card;
            }
        }
        throw new AssertionError(serial);
    }

    @Test
    public void tabsWithTheirTitlesAndTheCardTabInFront() {
        startWithCards("anna@gmail.com", 2);
        ViewPager pager = activity.viewPager;
        // Three tabs whose titles start with two spaces, and the card tab at index 1 is the one
        // shown first.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("  " + string(R.string.datas), pager.getAdapter().getPageTitle(0).toString());
        assertEquals("  " + string(R.string.card), pager.getAdapter().getPageTitle(1).toString());
        assertEquals("  " + string(R.string.transactions), pager.getAdapter().getPageTitle(2).toString());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void cardRowsPicturesAndReloads() throws Exception {
        startWithCards("anna@gmail.com", 2);
        // The first row shows the holder, the grouped number, three dates and the chosen label;
        // the second row lacks the label.
        assertTrue(shownTexts(row(0)).containsAll(java.util.Arrays.asList("Kiss Anna", "1234-5678-90", "2022.08.31.", "2018.09.03.", "2018.09.05.", string(R.string.choosen_card))));
        assertFalse(shownTexts(row(1)).contains(string(R.string.choosen_card)));
        assertReadableDates(row(0));
        // Once the downloads end, only the first card has a picture file; the second is marked as
        // having none.
        waitUntil("the pictures", () -> activity.numberOfImages == 0 && activity.cards.get(1).imageState == Card.ImageState.NOT_EXISTS);
        assertTrue(new File(activity.getFilesDir(), "u1001.jpg").exists());
        assertFalse(new File(activity.getFilesDir(), "u1002.jpg").exists());
        savePicture("cards");

        // A pulled refresh reloads at once and shows the new 7000.
        seedCard("1234567890").getJSONObject("balances").put("1", 7000);
        page().onRefresh();
        waitUntil("the pulled reload", () -> activity.cards.get(0).getCardBalances().get(0).getBalanceValue() == 7000);

        seedCard("1234567890").getJSONObject("balances").put("1", 6000);
        // Straight after a reload, refreshPageIfNeeds must not reload, so 7000 stays; moving the
        // last refresh 15 minutes back makes it fetch 6000.
        page().refreshPageIfNeeds();
        idle();
        assertEquals(7000, activity.cards.get(0).getCardBalances().get(0).getBalanceValue());
        activity.lastCardBalancesRefreshTime -= 15 * 60 * 1000;
        page().refreshPageIfNeeds();
        waitUntil("the reload after 15 minutes", () -> activity.cards.get(0).getCardBalances().get(0).getBalanceValue() == 6000);
    }

    @Test
    public void anAccountWithoutCardsSaysSo() {
        startLoggedIn("cili@gmail.com");
        // An account without cards shows the card_add_error text in place of a list.
        waitUntil("the empty list", () -> showing(string(R.string.card_add_error)));
    }

    @Test
    public void balanceFlipsTheRowToItsBoxes() {
        startWithCards("anna@gmail.com", 2);
        // The balance button flips the row to child 1, where the balance boxes and the chosen
        // label show.
        row(0).findViewById(R.id.balance_btn).performClick();
        idle();
        ViewFlipper flipper = row(0).findViewById(R.id.flipper_view1);
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(shownTexts(flipper).containsAll(java.util.Arrays.asList("Étkezés", "12 000 Ft", "Nyomtatás", "500 Ft", string(R.string.choosen_card))));
        // Waits out the tap guard, or the back button would ignore the tap.
        pause();
        row(0).findViewById(R.id.back_btn).performClick();
        idle();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void theRowMenuChangesTheCardsOnTheServer() throws Exception {
        startWithCards("anna@gmail.com", 2);
        // Choosing the second card must make it selected and move it to the top, leaving the other
        // unselected.
        menu(1, R.string.choose_this_card);
        waitUntil("the second card chosen and listed first", () -> activity.cards.get(0).getCardNo().equals("2345678901") && activity.cards.get(0).isCardSelected());
        assertFalse(activity.cards.get(1).isCardSelected());

        // Inactivating must show the inactive label, and the dates must still be readable on the
        // inactive card's gradient.
        menu(1, R.string.inactivate_card);
        waitUntil("the inactive card", () -> !activity.cards.get(1).isCardActive());
        assertTrue(shownTexts(row(1)).contains(string(R.string.inactive_card)));
        assertReadableDates(row(1));

        // Activation asks for the CVC: a wrong one shows an error and keeps the dialog open for a
        // retry, and the right one activates the card and closes it.
        menu(1, R.string.activate_card);
        AlertDialog cvcDialog = dialog();
        ((EditText) cvcDialog.findViewById(R.id.edittext)).setText("999");
        cvcDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the wrong CVC", () -> string(R.string.cardactivate_error3).equals(lastToast()));
        ((EditText) cvcDialog.findViewById(R.id.edittext)).setText("123");
        cvcDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the active card", () -> activity.cards.get(1).isCardActive());
        assertFalse(cvcDialog.isShowing());

        // The transfer empties the row's balances and must add them on the server to the chosen
        // card, which then holds 15000 and 500.
        menu(1, R.string.transfer_balance);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the transfer", () -> activity.cards.get(1).getCardBalances().isEmpty());
        assertEquals(15000, seedCard("2345678901").getJSONObject("balances").getInt("1"));
        assertEquals(500, seedCard("2345678901").getJSONObject("balances").getInt("2"));

        // Deleting the card must drop it from the list and remove its owner on the server.
        menu(1, R.string.delete_card);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the deletion", () -> activity.cards.size() == 1);
        assertFalse(seedCard("1234567890").has("owner"));
    }

    @Test
    public void aRowMenuFollowsItsCardWhenAnEarlierRowGoes() {
        startWithCards("anna@gmail.com", 2);
        // Removing row 0 straight through the adapter shifts the second card to position 0; the
        // menu there must act on that card, not on the removed one.
        page().cardAdapter.deleteItem(0);
        menu(0, R.string.choose_this_card);
        waitUntil("the second card chosen", () -> activity.cards.get(0).getCardNo().equals("2345678901") && activity.cards.get(0).isCardSelected());
    }

    @Test
    public void aNetworkIdCardWithBalanceIsNotDeleted() {
        // This account's single card holds a balance, so deletion must be refused with a message
        // even after inactivating it, and the card keeps its owner.
        startWithCards("bela@unideb.hu", 1);
        menu(0, R.string.inactivate_card);
        waitUntil("the inactive card", () -> !activity.cards.get(0).isCardActive());
        menu(0, R.string.delete_card);
        assertEquals(string(R.string.carddelete_error_balance_not_zero), lastToast());
        assertTrue(seedCard("3456789012").has("owner"));
    }

    private void openCardForm() {
        press(string(R.string.card_add_add));
        // Advances the looper by a full second, longer than idle()'s 100 ms, before checking that
        // the card form is active.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(CardInfoPage.ActiveView.CARD_REGISTER, page().activeView);
    }

    private void registerCard(String number, String cvc, String pin) {
        // The number is set as if it had been scanned. The CVC field is found under key 61 of
        // formDataAddCard and set with a leading zero-width space.
        page().cardRegisterHandler.setReadedQr(number);
        idle();
        ((EditText) page().cardRegisterHandler.formDataAddCard.get(61).ll.findViewById(R.id.text_input_edit_text)).setText("\u200B" + cvc);
        press(string(R.string.form_card_send));
        enterPin(pin);
    }

    @Test
    public void addingACardRegistersItAndReloadsTheList() {
        startWithCards("anna@gmail.com", 2);
        openCardForm();
        // The attempts run in order: a wrong PIN, a card of another account, a card already on
        // this account, then a valid card, which adds a third row, shows success and returns to
        // the card list.
        registerCard("4567890123", "456", "0000");
        waitUntil("the wrong PIN", () -> string(R.string.cardadd5_pin).equals(lastToast()));
        registerCard("3456789012", "345", "3333");
        waitUntil("the card of another", () -> string(R.string.cardadd1_already_registered_other).equals(lastToast()));
        registerCard("1234567890", "123", "1111");
        waitUntil("a card already mine", () -> string(R.string.cardadd2_already_registered_me).equals(lastToast()));
        registerCard("4567890123", "456", "4444");
        waitUntil("the new card", () -> activity.cards.size() == 3);
        assertEquals(string(R.string.cardadd_success), lastToast());
        assertEquals(CardInfoPage.ActiveView.CARDS, page().activeView);
    }

    @Test
    public void topUpPicksTheAmountAndOpensThePayment() {
        startWithCards("anna@gmail.com", 2);
        // The top-up starts only after the registration data has loaded.
        waitUntil("the registration data", () -> activity.registrationData != null);
        row(0).findViewById(R.id.upload_btn).performClick();
        AlertDialog amount = dialog();
        NumberPicker picker = amount.findViewById(R.id.dialog_number_picker);
        // The picker starts at value 5, and index 49 of its labels must read 50 000 Ft.
        assertEquals(5, picker.getValue());
        assertEquals("50 000 Ft", picker.getDisplayedValues()[49]);
        // Confirming value 3 must open the payment web view, and back must hide the panel again.
        picker.setValue(3);
        amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the payment panel", () -> page().cardAdapter.topupViewHandler != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topup_webview).getVisibility());
        assertTrue(showing(string(R.string.topup_title)));
        activity.onBackPressed();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.topup_layout).getVisibility());
    }

    @Test
    public void notificationSwitchesAreStoredOnTheServer() throws Exception {
        startWithCards("anna@gmail.com", 2);
        // The player id is set before the device list is opened.
        activity.oneSignalUserId = "player-anna-phone";
        ((View) page().userPageLayouts[0].findViewById(R.id.notifications_textview).getParent().getParent().getParent()).performClick();
        waitUntil("the devices", () -> page().devices.size() == 2 && showing("Anna tabletje"));
        assertEquals(string(R.string.notifications_on), ((android.widget.TextView) page().userPageLayouts[0].findViewById(R.id.notifications_isenabled)).getText().toString());
        SwitchCompat tablet = null;
        for (View view : shownViews(screen())) {
            // The last unchecked switch on the screen is taken as the tablet's.
            if (view instanceof SwitchCompat && !((SwitchCompat) view).isChecked()) {
                tablet = (SwitchCompat) view;
            }
        }
        assertNotNull(tablet);
        tablet.performClick();
        waitUntil("the stored switch", () -> backend.accounts.get("anna@gmail.com").optJSONArray("devices").optJSONObject(1).optInt("enabled") == 1);

        // With the devices emptied on the server the next toggle must fail, and the switch must
        // turn back to checked.
        backend.accounts.get("anna@gmail.com").put("devices", new org.json.JSONArray());
        final SwitchCompat failing = tablet;
        failing.performClick();
        waitUntil("the switch set back", () -> failing.isChecked());
        activity.onBackPressed();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.topup_layout).getVisibility());
    }

    @Test
    public void termsAndLogout() {
        startWithCards("anna@gmail.com", 2);
        // The terms open in the same panel as the top-up. After back, the pause waits out the tap
        // guard before logout.
        press(string(R.string.aszf));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topup_layout).getVisibility());
        activity.onBackPressed();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        pause();
        press(string(R.string.card_add_logout));
        // Logout must return to the first-run child, end the backend session, remove the stored
        // sid and rebuild the first-run card form.
        waitUntil("the first-run screen", () -> activity.getDisplayedChild() == 0);
        assertTrue(backend.sessions.isEmpty());
        assertEquals(null, DekaMethods.getParamFromFile(activity, "sid"));
        assertTrue(activity.cardRegisterAtFirst.cardRegisterHandler.createdCardRegisterForm);
    }
}

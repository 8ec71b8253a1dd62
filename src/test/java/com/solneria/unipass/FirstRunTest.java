/*
 * Drives the activity's first screen under Robolectric through the shared base-class helpers: each
 * test starts the activity, acts on the forms, then waits for a condition, a toast or a change of
 * the displayed child. The card tests supply a number, CVC and PIN and check the fields the
 * activity fills from the stub backend. The address tests check which form each address leads to.
 * The session tests seed the stored settings file before start() so the activity reads it while
 * starting. Displayed child 1 stands for reaching the main screen throughout, and 0 for staying on
 * the first screen.
 */
package com.solneria.unipass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.solneria.unipass.cardinfo.CardRegisterHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first-run screen: the card form, the login forms, registration and activation, the stored
 * session, and going back.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTestBase {

    /**
     * Fills the card form in the way a scan would. The number goes in through setReadedQr, and
     * idle() lets its effects run before the CVC field is looked up by its form index. The CVC is
     * set with a leading zero-width space character, and then the next button is pressed, so every
     * call ends on a submit attempt.
     */
    private void enterCard(String number, String cvc) {
        CardRegisterHandler handler = activity.cardRegisterAtFirst.cardRegisterHandler;
        handler.setReadedQr(number);
        idle();
        ((EditText) handler.formDataAddCard.get(61).ll.findViewById(R.id.text_input_edit_text)).setText("\u200B" + cvc);
        press(string(R.string.form_card_next));
    }

    @Test
    public void aCardCheckedWithItsPinShowsTheCardAndTheLoginForItsAccount() {
        start();
        enterCard("1234567890", "123");
        enterPin("1111");
        // The wait polls lastCardNo as the sign that the card check has come back; the other
        // fields are asserted only after it.
        waitUntil("the card's account", () -> activity.lastCardNo != null);
        assertEquals("Kiss Anna", activity.lastBearer);
        assertEquals("UniPass diákkártya", activity.lastCardTypeName);
        assertEquals("anna@gmail.com", activity.lastEmail);
        // The ten digits are expected on screen grouped 4-4-2 with hyphens.
        assertTrue(showing("1234-5678-90"));
        // This card's account has an address with a password, so the password form follows the
        // card check.
        assertTrue(activity.cardRegisterAtFirst.isPasswordActive());
        type(string(R.string.form_password), "secret1");
        press(string(R.string.form_send));
        waitUntil("the main screen", () -> activity.getDisplayedChild() == 1);
    }

    @Test
    public void aSessionEndingAfterTheCheckOfACardWithoutAccountShowsTheEmailForm() {
        start();
        enterCard("4567890123", "456");
        enterPin("4444");
        waitUntil("the card's data", () -> activity.lastCardNo != null);
        // Calling checkSession as if the activity were being created again, right after the card
        // check, leads to the expired-session toast and the fall back to the email form.
        activity.checkSession(MainActivity.SessionFrom.ONCREATE);
        waitUntil("the expired session", () -> string(R.string.session_expired).equals(lastToast()));
        assertTrue(activity.cardRegisterAtFirst.isEmailActive());
    }

    @Test
    public void cardErrorsShowTheirMessages() {
        start();
        enterCard("1234567890", "12");
        // A two-digit CVC is rejected at once with no wait. The later cases need the backend's
        // answer first.
        assertEquals(string(R.string.valid_cvc), lastToast());
        enterCard("9999999999", "123");
        waitUntil("unknown card", () -> string(R.string.cardadd3_notfound).equals(lastToast()));
        enterCard("1234567890", "124");
        waitUntil("wrong CVC", () -> string(R.string.valid_cvc).equals(lastToast()));
        enterCard("1234567890", "123");
        enterPin("9999");
        waitUntil("wrong PIN", () -> string(R.string.cardadd5_pin).equals(lastToast()));
        // After these four failures, no card number has been stored.
        assertNull(activity.lastCardNo);
    }

    @Test
    public void skipWhereToFindAndTermsWithBack() {
        start();
        press(string(R.string.cvc_where_find));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The help dialog has to be dismissed, or the terms button behind it could not be pressed.
        ShadowDialog.getLatestDialog().dismiss();
        press(string(R.string.aszf));
        View panel = activity.findViewById(R.id.topup_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topup_webview).getVisibility());
        assertTrue(showing(string(R.string.aszf)));
        activity.onBackPressed();
        // The main looper is idled for a second after back, so delayed work that hides the terms
        // panel has run before its visibility is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
        press(string(R.string.form_skip));
        assertTrue(activity.cardRegisterAtFirst.isEmailActive());
        activity.onBackPressed();
        // Back from the email form must not lead on to the network identifier form.
        assertFalse(activity.cardRegisterAtFirst.isNetworkIdentifierActive());
    }

    @Test
    public void theEmailDecidesTheForm() {
        start();
        press(string(R.string.form_skip));
        // Three addresses lead to three forms: registration, the network identifier form and the
        // password form. Back after each returns to the address field, so the next address can be
        // typed.
        typeAddress(string(R.string.form_email), "new", "gmail.com");
        press(string(R.string.form_next));
        waitUntil("registration", () -> activity.cardRegisterAtFirst.isRegistrationActive());
        activity.onBackPressed();
        typeAddress(string(R.string.form_email), "bela", "unideb.hu");
        press(string(R.string.form_next));
        waitUntil("network id form", () -> activity.cardRegisterAtFirst.isNetworkidActive());
        activity.onBackPressed();
        typeAddress(string(R.string.form_email), "anna", "gmail.com");
        press(string(R.string.form_next));
        waitUntil("password form", () -> activity.cardRegisterAtFirst.isPasswordActive());
    }

    @Test
    public void passwordLoginKeepsTheSessionAndShowsTheMainScreen() {
        // A settings file that holds text that is not JSON is written before start. The login must
        // still work, and it must leave the session id and last user readable from that same file
        // afterwards.
        DekaMethods.writeToFile("not json", "settings.txt", null, org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get());
        start();
        loginWithPassword("anna", "gmail.com", "wrong1");
        waitUntil("wrong password", () -> string(R.string.wrong_password).equals(lastToast()));
        type(string(R.string.form_password), "secret1");
        press(string(R.string.form_send));
        waitUntil("the main screen", () -> activity.getDisplayedChild() == 1);
        assertEquals(activity.sid, DekaMethods.getParamFromFile(activity, "sid"));
        assertEquals("anna@gmail.com", DekaMethods.getParamFromFile(activity, "lastUserId"));
    }

    @Test
    public void networkLoginAndItsWrongPassword() {
        start();
        press(string(R.string.form_skip));
        typeAddress(string(R.string.form_email), "bela", "unideb.hu");
        press(string(R.string.form_next));
        waitUntil("network id form", () -> activity.cardRegisterAtFirst.isNetworkidActive());
        type(string(R.string.form_password), "wrong1");
        press(string(R.string.form_send));
        waitUntil("wrong password", () -> string(R.string.wrong_password).equals(lastToast()));
        // A wrong password empties the password field of the network form, which is read by its
        // form index.
        assertEquals("", ((EditText) activity.cardRegisterAtFirst.formDataNetworkIdentifierHandler.formData.get(82).ll.findViewById(R.id.text_input_edit_text)).getText().toString());
        type(string(R.string.form_password), "netpass1");
        press(string(R.string.form_send));
        waitUntil("the main screen", () -> activity.getDisplayedChild() == 1);
        assertTrue(activity.lastIsNetworkLogin);
    }

    @Test
    public void registrationActivationThenLogin() {
        start();
        press(string(R.string.form_skip));
        typeAddress(string(R.string.form_email), "anna", "gmail.com");
        press(string(R.string.form_next));
        waitUntil("password form", () -> activity.cardRegisterAtFirst.isPasswordActive());
        // Going back from an existing account's password form also checks that back returns to the
        // address form before a new address is registered.
        activity.onBackPressed();
        typeAddress(string(R.string.form_email), "dora", "gmail.com");
        press(string(R.string.form_next));
        waitUntil("registration", () -> activity.cardRegisterAtFirst.isRegistrationActive());
        type(string(R.string.form_password), "dorapass");
        type(string(R.string.form_password_again), "dorapass");
        press(string(R.string.form_next));
        waitUntil("activation", () -> activity.cardRegisterAtFirst.isActivationActive());
        // A malformed code gets the wrong-code toast. The accepted code is then read from the stub
        // backend's record for the new account.
        type(string(R.string.activation_code), "000000x");
        press(string(R.string.activate));
        waitUntil("wrong code", () -> string(R.string.wrong_activation_code).equals(lastToast()));
        type(string(R.string.activation_code), backend.accounts.get("dora@gmail.com").optString("activationcode"));
        press(string(R.string.activate));
        // A successful activation returns to the email form, and the new account then logs in with
        // its password.
        waitUntil("back to the email form", () -> activity.cardRegisterAtFirst.isEmailActive());
        typeAddress(string(R.string.form_email), "dora", "gmail.com");
        press(string(R.string.form_next));
        waitUntil("password form", () -> activity.cardRegisterAtFirst.isPasswordActive());
        type(string(R.string.form_password), "dorapass");
        press(string(R.string.form_send));
        waitUntil("the main screen", () -> activity.getDisplayedChild() == 1);
    }

    @Test
    public void anAccountNotActivatedGoesToActivation() {
        start();
        loginWithPassword("cili", "gmail.com", "secret3");
        // An account that is not yet activated is sent to activation by the login, and back from
        // there returns to the password form.
        waitUntil("activation", () -> activity.cardRegisterAtFirst.isActivationActive());
        activity.onBackPressed();
        assertTrue(activity.cardRegisterAtFirst.isPasswordActive());
    }

    @Test
    public void aStoredSessionIsChecked() {
        // A plain activity serves only as a context for writing the settings file before
        // MainActivity exists.
        android.app.Activity context = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get();
        DekaMethods.writeParamToFile(context, "sid", "stale");
        start();
        // A stored sid that the backend does not know leads to the expired-session toast, clears
        // sid and keeps the first screen.
        waitUntil("the expired session", () -> string(R.string.session_expired).equals(lastToast()));
        assertEquals(0, activity.getDisplayedChild());
        assertNull(activity.sid);
        // The first activity is torn down so the next start() builds a fresh one, which reads the
        // newly stored sid.
        controller.pause().stop().destroy();

        backend.sessions.put("valid", "anna@gmail.com");
        DekaMethods.writeParamToFile(context, "sid", "valid");
        String backendUrl = System.getProperty("stubs.backend");
        // The backend address is pointed at port 1 on the loopback address, where nothing answers.
        // A known sid then fails on the network rather than as expired. The old value is kept so
        // it can be restored.
        System.setProperty("stubs.backend", "http://127.0.0.1:1");
        start();
        waitUntil("the session error", () -> activity.sessionError);
        assertEquals(string(R.string.internetneeds_for_loading), activity.cardRegisterAtFirst.emptyTextView.getText().toString());
        // The network failure shows the loading error text and enables pull-to-refresh as the way
        // to retry.
        assertTrue(activity.cardRegisterAtFirst.swipeRefreshLayout.isEnabled());

        System.setProperty("stubs.backend", backendUrl);
        // With the backend restored, onRefresh retries the session check, which now reaches the
        // main screen and clears sessionError.
        activity.cardRegisterAtFirst.onRefresh();
        waitUntil("the main screen", () -> activity.getDisplayedChild() == 1);
        assertFalse(activity.sessionError);
    }
}

/*
 * Tests the two other ways of entering a card: reading it by NFC and scanning its number. card()
 * builds an IsoDep whose shadow hands back queued answers, and the CardTakenAway shadow closes the
 * tag after the final frame, so the app sees the card leave once the exchange is over. NFC tests
 * first switch on the hardware, the system feature and the adapter, then pass the tag to readCard,
 * answer the PIN dialog and wait for the card number the backend links to that UID. The camera
 * tests answer the permission request with refusals, and feed scan results back through the shadow
 * activity's result queue.
 */
package com.solneria.unipass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.solneria.unipass.barcode.BarcodeCaptureActivity;
import com.solneria.unipass.cardinfo.CardInfoPage;
import com.solneria.unipass.cardinfo.CardRegisterHandler;
import com.solneria.unipass.desfire.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The two other ways of entering a card: reading it by NFC and scanning its number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardReadTest.CardTakenAway.class)
public class CardReadTest extends AppTestBase {

    /** A DESFire EV1 card answering GetVersion in its three frames, the last with its UID. */
    private static IsoDep card(String uid) {
        // The tag needs no hardware, and the shadow returns the queued frames in order, one per
        // transceive call. The last frame is the UID followed by a fixed tail, so the UID the app
        // reads is the hex passed in.
        IsoDep isoDep = ShadowIsoDep.newInstance();
        shadowOf(isoDep).setTransceiveResponseQueue(new ArrayDeque<>(Arrays.asList(
                Utils.hexStringToByteArray("04 01 01 01 00 18 05 91 AF"),
                Utils.hexStringToByteArray("04 01 01 01 04 18 05 91 AF"),
                Utils.concatByteArray(Utils.hexStringToByteArray(uid), Utils.hexStringToByteArray("BA 34 49 50 50 19 12 91 00")))));
        // Each call builds a fresh queue, so a test that reads twice needs a new tag each time.
        return isoDep;
    }

    /** The card is taken away from the phone once it has given its last answer. */
    @Implements(IsoDep.class)
    public static class CardTakenAway extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] command) throws IOException {
            // An empty answer would make the index below throw, so each queued frame must be
            // non-empty.
            byte[] answer = super.transceive(command);
            // Of the three frames queued in card(), only the last ends in a zero byte, so the tag
            // closes after the third command. The answer is still returned, so the app gets that
            // frame from a tag that is already closed.
            if (answer[answer.length - 1] == 0) {
                close();
            }
            return answer;
        }
    }

    /**
     * Must run before start(), so the activity finds an adapter that is present and enabled when
     * it starts.
     */
    private static void nfcOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(org.robolectric.RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @Test
    public void aCardHeldToThePhoneIsCheckedByItsUid() throws Exception {
        nfcOn();
        start();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // After start the activity must be the one the adapter dispatches tags to, must observe
        // NFC and must show the NFC prompt.
        assertEquals(activity, shadowOf(adapter).getEnabledActivity());
        assertTrue(activity.observeNFC);
        assertTrue(showing(string(R.string.nfc_message)));

        // readCard is called directly with the tag. After PIN 1111 the UID must map to card
        // 1234567890, and the first-run screen must move on to the password form.
        activity.readCard(card("04A1B2C3D4E5F6"));
        enterPin("1111");
        waitUntil("the card's account", () -> "1234567890".equals(activity.lastCardNo));
        assertEquals("04A1B2C3D4E5F6", activity.lastUid);
        assertTrue(activity.cardRegisterAtFirst.isPasswordActive());
    }

    @Test
    public void withTheOrLabelAReadCardIsCheckedToo() {
        // orLayoutIsActive is static and outlives the test, so the finally block resets it even
        // when a wait times out, and later tests keep the default layout.
        CardRegisterHandler.orLayoutIsActive = true;
        try {
            nfcOn();
            start();
            activity.readCard(card("04A1B2C3D4E5F6"));
            enterPin("1111");
            waitUntil("the card's account", () -> "1234567890".equals(activity.lastCardNo));
        } finally {
            CardRegisterHandler.orLayoutIsActive = false;
        }
    }

    @Test
    public void onTheCardTabTheReadCardIsAdded() throws Exception {
        nfcOn();
        // On the logged-in card tab a read card opens the card form, and the PIN adds it, taking
        // the list from 2 to 3 cards.
        startLoggedIn("anna@gmail.com");
        waitUntil("the cards", () -> activity.getCardInfoPage().cardAdapter != null);
        activity.readCard(card("04D4E5F6071829"));
        waitUntil("the card form", () -> activity.getCardInfoPage().activeView == CardInfoPage.ActiveView.CARD_REGISTER);
        enterPin("4444");
        waitUntil("the added card", () -> activity.cards.size() == 3);

        // With sid cleared the same read must only show the log-in message.
        activity.sid = null;
        activity.readCard(card("04D4E5F6071829"));
        waitUntil("the login message", () -> string(R.string.log_in_before_card_add).equals(lastToast()));
    }

    @Test
    public void theCameraPermissionIsAskedAndItsRefusalsAnswered() {
        start();
        ShadowActivity shadow = shadowOf((Activity) activity);
        // With no camera permission granted, pressing scan must request it with code 100.
        press(string(R.string.form_cardnum_scan2));
        assertEquals(100, shadow.getLastRequestedPermission().requestCode);

        // When the rationale is to be shown, a refusal opens the denied dialog, whose positive
        // button asks again; a new request object proves the second request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.riporter_camera_denied), ((android.widget.TextView) again.findViewById(android.R.id.message)).getText().toString());
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(first != shadow.getLastRequestedPermission());

        // Without a rationale the refusal counts as final: that dialog's button opens the app's
        // details settings with request code 101.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog never = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.riporter_camera_denied_never), ((android.widget.TextView) never.findViewById(android.R.id.message)).getText().toString());
        never.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(101, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
    }

    @Test
    public void aScannedNumberFillsTheFields() {
        // The permission is granted before start, so the scan button goes straight to the ZXing
        // scan intent, whose SCAN_RESULT extra carries the number.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        ShadowActivity shadow = shadowOf((Activity) activity);
        CardRegisterHandler handler = activity.cardRegisterAtFirst.cardRegisterHandler;
        press(string(R.string.form_cardnum_scan2));
        ShadowActivity.IntentForResult zxing = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", zxing.intent.getAction());
        shadow.receiveResult(zxing.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2345678901"));
        idle();
        assertEquals("2345678901", handler.getCardNum());

        // goScan2 uses the in-app BarcodeCaptureActivity with request code 104 and autofocus on.
        // The test builds that activity from the same intent; codeRead finishes it, and its result
        // code and intent are handed back by hand to fill the number.
        handler.goScan2();
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(104, capture.requestCode);
        assertTrue(capture.intent.getBooleanExtra(BarcodeCaptureActivity.AutoFocus, false));
        BarcodeCaptureActivity screen = Robolectric.buildActivity(BarcodeCaptureActivity.class, capture.intent).setup().get();
        screen.codeRead("1234567890");
        assertTrue(screen.isFinishing());
        shadow.receiveResult(capture.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals("1234567890", handler.getCardNum());
    }
}

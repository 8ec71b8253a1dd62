/*
 * Exercises push messages, the remote app.xml refresh, the downloaded images and the deep-link
 * activity under Robolectric with native graphics, so decoded images become bitmap drawables. A
 * shadow reports Play services as present. GoogleCloudMessaging.serviceAvailable is a static flag
 * that one test clears and serviceBack sets again after every test, so the next test starts with
 * the service available. Dialog text is read from the latest dialog's message view. Pushes are
 * delivered by broadcasting a receive intent and then running the intent service that was started.
 */
package com.solneria.unipass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.solneria.common.GcmIntentService;
import com.solneria.common.background.BackgroundImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Push messages, the app.xml refresh, the downloaded images and the deep link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PushAndRefreshTest.PlayServicesInstalled.class, instrumentedPackages = "com.google.android.gms.common")
public class PushAndRefreshTest extends AppTestBase {

    /** The device has Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesInstalled {
        /**
         * Any caller of this check gets SUCCESS, so the app takes its Play services path. The
         * library's package is listed as instrumented in the config, which lets the shadow apply.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @After
    public void serviceBack() {
        GoogleCloudMessaging.serviceAvailable = true;
    }

    /**
     * A dialog must exist: with none, getLatestDialog returns null and this throws, which is why
     * the failure test checks for null first.
     */
    private String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void anOpenedNotificationShowsItsMessageAndTheTransactions() {
        startLoggedIn("anna@gmail.com");
        // The open result is built by hand with only a title and body, and the application's
        // handler is called directly rather than through the push library.
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.title = "Top-up";
        result.notification.payload.body = "5 000 Ft arrived on your card";
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        application.new ExampleNotificationOpenedHandler().notificationOpened(result);
        Intent opened = shadowOf((Application) application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The intent the handler started is handed to the running activity with newIntent, as it
        // would be for an app that is already open.
        controller.newIntent(opened);
        idle();
        assertEquals("5 000 Ft arrived on your card", dialogMessage());
        // Pager item 2 is expected to be the transactions page.
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    @Test
    public void gcmRegistersThePhoneWithTheBackend() {
        start();
        waitUntil("the registration", () -> !backend.pushTokens.isEmpty());
        // The token the stub backend received has to match what the activity saved under
        // registration_id in its MainActivityBase preferences.
        assertEquals(backend.pushTokens.get(0), activity.getSharedPreferences("MainActivityBase", Context.MODE_PRIVATE).getString("registration_id", null));
    }

    @Test
    public void aFailedGcmRegistrationSaysSo() {
        // Clearing the flag makes the registration fail. No token reaches the backend, and an
        // alert reports the failure.
        GoogleCloudMessaging.serviceAvailable = false;
        start();
        waitUntil("the failure alert", () -> ShadowDialog.getLatestDialog() != null
                && string(R.string.failedtoregisterforpush).equals(dialogMessage()));
        assertTrue(backend.pushTokens.isEmpty());
    }

    private void push(String page, String alert) {
        // The receive action and the app's package category address the broadcast. The receiver
        // has to start GcmIntentService, and Robolectric only records that start. The service is
        // therefore built and its handleIntent run here. Extra p carries the page and alert
        // carries the text.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.solneria.unipass")
                .putExtra("p", page).putExtra("alert", alert);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
        Intent toService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), toService.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, toService).create().handleIntent();
        idle();
    }

    @Test
    public void aGcmPushIsAnAlertInFrontAndANotificationBehind() {
        start();
        push("unipass", "The canteen opens at 11");
        assertEquals("The canteen opens at 11", dialogMessage());
        // While the activity is paused, the same kind of push no longer shows a dialog. It posts
        // one notification instead, whose tap intent carries the text under alert and the page
        // under page.
        controller.pause();
        push("unipass", "Closed tomorrow");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("Closed tomorrow", tap.getStringExtra("alert"));
        assertEquals("unipass", tap.getStringExtra("page"));
    }

    private String bundledAppXml() throws Exception {
        // The path is relative to the working directory, so it needs the tests to run from the
        // module directory.
        return new String(Files.readAllBytes(Paths.get("src/main/res/raw/app.xml")), StandardCharsets.UTF_8);
    }

    @Test
    public void aNewerAppXmlIsAppliedAndAnUnchangedOneChangesNothing() throws Exception {
        start();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // At start, the bundled file gives one page, and with no newer version no dialog is shown.
        assertEquals(1, activity.pages.size());
        assertNull(ShadowDialog.getLatestDialog());

        activity.xmlReader.refreshTime = 0;
        // The served file is the bundled one with its version raised from 1 to 2, the action bar
        // color changed, a background image named and a second webview page inserted before the
        // closing tag. Each replace works only if the bundled text contains that exact substring.
        backend.appXml = bundledAppXml().replace("version=\"1\"", "version=\"2\"")
                .replace("#1565C0", "#2E7D32").replace("background_image=\"\"", "background_image=\"777_480\"")
                .replace("</app>", "    <page id=\"2\" index=\"2\" icon=\"bullet_list\" type=\"webview\"><![CDATA[{\"title_en\":\"News\",\"id\":\"2\"}]]></page>\n</app>");
        activity.downloadAppXML();
        waitUntil("the refresh", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && string(R.string.successrefresh).equals(dialogMessage()));
        assertEquals(2, activity.pages.size());
        assertEquals("News", activity.pages.get(1).getTitle());
        // The new color is expected with full alpha, 0xFF before the six hex digits.
        assertEquals(0xFF2E7D32, com.solneria.common.Configuration.getActionbarBackgroundColor());
        // The background image is saved in the files directory under its name plus .png, and the
        // downloaded app.xml replaces the stored copy.
        assertTrue(new java.io.File(activity.getFilesDir(), "777_480.png").exists());
        assertTrue(new String(Files.readAllBytes(new java.io.File(activity.getFilesDir(), "app.xml").toPath()), StandardCharsets.UTF_8).contains("version=\"2\""));
    }

    @Test
    public void theDrawerHeaderAndTheBackgroundAreShown() throws Exception {
        start();
        // The header image name is set in Configuration before setNavigationDrawerImage, and the
        // wait covers the download. After it, a bitmap header is added to the drawer and the file
        // is kept in the files directory.
        com.solneria.common.Configuration.setHeaderImage("123_480.png");
        com.solneria.common.menu.NavigationDrawerImage.setNavigationDrawerImage(activity);
        waitUntil("the drawer header", () -> activity.navigationView.getHeaderCount() == 1);
        ImageView header = (ImageView) activity.navigationView.getHeaderView(0);
        assertTrue(header.getDrawable() instanceof BitmapDrawable);
        assertTrue(new java.io.File(activity.getFilesDir(), "123_480.png").exists());

        screen();
        // After screen() and idle(), the shared background image view must be attached to a parent
        // and hold a bitmap.
        idle();
        ImageView background = BackgroundImageView.getInstance(activity).backgroundImageView;
        assertNotNull(background.getParent());
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theDeepLinkActivityStartsFromALink() {
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("unipass://cards"))).setup().get();
        assertFalse(deepLink.isFinishing());
        assertEquals(Uri.parse("unipass://cards"), deepLink.getIntent().getData());
    }
}

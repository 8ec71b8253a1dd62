package com.solneria.unipass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The start: MainApplication and MainActivity come up as the system makes them, with the toolbar
 * and the app's own fragment on screen. Also the README's start command: it prints the screen's
 * texts and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {
    @Test
    public void startsWithToolbarAndTheAppsFragment() throws Exception {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("UniPass", toolbar.getTitle().toString());
        assertNotNull(activity.unipassInstatiator.unipassFragment.getView());
        assertEquals(0, activity.getDisplayedChild());

        List<String> texts = shownTexts(screen());
        System.out.println("Screen texts: " + texts);
        assertTrue(texts.contains(activity.getString(R.string.form_card_next)));
        // Without an NFC adapter there is no NFC text and the keyboard opens for the card number.
        assertFalse(texts.contains(activity.getString(R.string.nfc_message_off)) || texts.contains(activity.getString(R.string.nfc_message)));
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        savePicture("screen");

        // -Dlogin=EMAIL:PASSWORD logs in to a seeded account through the password form.
        String login = System.getProperty("login");
        if (login != null) {
            String[] parts = login.split("[@:]");
            loginWithPassword(parts[0], parts[1], parts[2]);
            waitUntil("the card list", () -> activity.getDisplayedChild() == 1 && activity.getCardInfoPage().cardAdapter != null);
            System.out.println("Screen texts after login: " + shownTexts(activity.getCardInfoPage().viewFlipper));
            savePicture("screen-logged-in");
        }
    }
}

package com.solneria.unipass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backendstub.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in around each test and drives the app as the system would.
 */
public abstract class AppTestBase {
    protected BackendStandIn backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStandIn.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts logged in to the seeded account, as after a login in an earlier run. */
    protected MainActivity startLoggedIn(String email) {
        backend.sessions.put("session-" + email, email);
        DekaMethods.writeParamToFile(Robolectric.buildActivity(android.app.Activity.class).get(), "sid", "session-" + email);
        start();
        waitUntil("the main screen", () -> activity.getDisplayedChild() == 1);
        return activity;
    }

    /** Saves what the window shows to target/NAME.png. */
    protected void savePicture(String name) throws java.io.IOException {
        View root = screen();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper until the condition holds, while the network answers come in. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        idle();
    }

    /** Lets the main looper run for a moment of its clock, so frames are laid out and drawn. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    protected static String lastToast() {
        TextView text = ShadowToast.getLatestToast() == null ? null
                : (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage);
        return text == null ? null : text.getText().toString();
    }

    /** The shown views under the root, in layout order (only the current child of a flipper). */
    protected static List<View> shownViews(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return views;
        }
        views.add(view);
        if (view instanceof android.widget.ViewAnimator) {
            views.addAll(shownViews(((android.widget.ViewAnimator) view).getCurrentView()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(shownViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** The window, laid out at 720x1280 as a phone shows it. */
    protected View screen() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /** Presses the shown button with that text, as a person would. */
    protected void press(String text) {
        for (View view : shownViews(screen())) {
            if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equalsIgnoreCase(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + text + " in " + shownTexts(screen()));
    }

    /** Types into the shown field whose hint is that text (the second field of a pair with index 1). */
    protected void type(String hint, int index, String text) {
        for (View view : shownViews(screen())) {
            if (view instanceof android.support.design.widget.TextInputLayout && hint.equals(String.valueOf(((android.support.design.widget.TextInputLayout) view).getHint()))) {
                android.widget.EditText editText = ((android.support.design.widget.TextInputLayout) view).getEditText();
                if (index-- == 0) {
                    editText.setText(text);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no field " + hint + " in " + shownTexts(screen()));
    }

    /** Types an address into the field with that hint and the domain field beside it. */
    protected void typeAddress(String hint, String local, String domain) {
        List<View> views = shownViews(screen());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof android.support.design.widget.TextInputLayout && hint.equals(String.valueOf(((android.support.design.widget.TextInputLayout) views.get(i)).getHint()))) {
                ((android.support.design.widget.TextInputLayout) views.get(i)).getEditText().setText(local);
                for (View next : views.subList(i + 1, views.size())) {
                    if (next instanceof android.support.design.widget.TextInputLayout) {
                        ((android.support.design.widget.TextInputLayout) next).getEditText().setText(domain);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no field " + hint + " in " + shownTexts(screen()));
    }

    protected void type(String hint, String text) {
        type(hint, 0, text);
    }

    /** The shown dialog, once one is up. */
    protected android.support.v7.app.AlertDialog dialog() {
        waitUntil("a dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        return (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Types the PIN into the PIN dialog and confirms it. */
    protected void enterPin(String pin) {
        android.support.v7.app.AlertDialog pinDialog = dialog();
        ((android.widget.EditText) pinDialog.findViewById(R.id.edittext)).setText(pin);
        pinDialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Skips the card, gives the email and logs in with the password. */
    protected void loginWithPassword(String local, String domain, String password) {
        press(string(R.string.form_skip));
        typeAddress(string(R.string.form_email), local, domain);
        press(string(R.string.form_next));
        waitUntil("the password form", () -> activity.cardRegisterAtFirst.isPasswordActive());
        type(string(R.string.form_password), password);
        press(string(R.string.form_send));
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    protected boolean showing(String text) {
        return shownTexts(screen()).contains(text);
    }

    /** The texts of the shown text views under the view, in layout order. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        for (View shown : shownViews(view)) {
            if (shown instanceof TextView && ((TextView) shown).getText().length() > 0) {
                texts.add(((TextView) shown).getText().toString());
            }
        }
        return texts;
    }
}

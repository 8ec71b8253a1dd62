/*
 * Static helpers shared by the form handlers: field lookups inside a row's layout, emptiness and
 * domain checks, and error toasts posted to the UI thread.
 */
package com.solneria.unipass.cardregisteratfirst;

import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.view.View;

import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.MyToast;
import com.solneria.unipass.R;

public class FormStatic {
    /**
     * Lowest accepted password length: a length of 4 fails and 5 passes.
     */
    public static final int MIN_PASSWORD_LENGTH = 5;

    public static boolean isValidDomain(String domain) {
        // find() succeeds if any part of the text matches the top-level-domain pattern, not only
        // the whole string.
        return Patterns.TOP_LEVEL_DOMAIN.matcher(domain).find();
    }

    /**
     * A null field and null text both count as empty.
     */
    public static boolean isEmpty(TextInputEditText input) {
        return input == null || input.getText() == null || input.getText().toString().equals("");

    }

    /**
     * The view's grandparent must be a TextInputLayout, or the cast throws; the message is its
     * hint, a space, then the required text.
     */
    public static void addRequiredErrorMessageForEditText(MainActivity callerActivity, View view) {
        addErrorMessage(callerActivity, ((TextInputLayout) view.getParent().getParent()).getHint() + " " + callerActivity.getString(R.string.required));
    }

    public static void addErrorMessage(final MainActivity callerActivity, final CharSequence errorMessage) {
        // runOnUiThread lets callers on background threads show the toast.
        callerActivity.runOnUiThread(new Runnable() {
            public void run() {
                MyToast.makeText(callerActivity, errorMessage.toString(), MyToast.Type.ERROR);
            }
        });
    }

    /**
     * formRowData.ll must already be set; the lookup searches only inside that row's layout.
     */
    public static TextInputEditText getTextInputEditText(FormRowData formRowData) {
        return (TextInputEditText) formRowData.ll.findViewById(R.id.text_input_edit_text);
    }

    public static TextInputEditText getTextInputEditText2(FormRowData formRowData) {
        return (TextInputEditText) formRowData.ll.findViewById(R.id.text_input_edit_text2);
    }
}

/*
 * Shows a password-only login form and sends the entered password, with a preset email, to
 * callerActivity.login. The caller must set email before passwordSendPressed runs; email starts
 * empty and is passed without encoding, while the password goes through DekaMethods.getEncoded.
 */
package com.solneria.unipass.cardregisteratfirst;

import android.support.design.widget.TextInputEditText;

import com.solneria.move2mform.FormHandler;
import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.DekaMethods;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

public class FormDataPasswordHandler extends FormDataAnchorHandler {

    public static final int PASSWORD_INPUT = 90;
    public static final int PASSWORD_SEND_BUTTON = 91;
    public static final int PASSWORD_BACK_BUTTON = 92;

    /**
     * Nothing in this class assigns this beyond its empty default.
     */
    public String email = "";

    public FormDataPasswordHandler(MainActivity callerActivity, FormHandler formHandler) {
        super(callerActivity, formHandler);
    }

    @Override
    public void addFormDatas() {
        formData.put(PASSWORD_INPUT, new FormRowData(PASSWORD_INPUT, FormRowData.Type.EDITTEXT_PASSWORD, callerActivity.getString(R.string.form_password), R.drawable.users_locked));
        formData.put(PASSWORD_SEND_BUTTON, new FormRowData(PASSWORD_SEND_BUTTON, FormRowData.Type.BUTTON_COLORED, callerActivity.getString(R.string.form_send), "passwordSendPressed"));
        formData.put(PASSWORD_BACK_BUTTON, new FormRowData(PASSWORD_BACK_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.form_back), "backPressedFromPassword"));
    }

    @Override
    public void createForm() {

    }

    @Override
    public void buttonClicked(String method) {

    }

    /**
     * Reports only the first failure: empty password first, then a length below
     * MIN_PASSWORD_LENGTH. So "abcd" (4 < 5) gets the short_password message, and "abcde" goes on
     * to login.
     */
    public void passwordSendPressed() {
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(PASSWORD_INPUT));
        if (passwordInput.getText() == null || passwordInput.getText().toString().equals("")) {
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, passwordInput);
        } else if (passwordInput.getText().length() < FormStatic.MIN_PASSWORD_LENGTH) {
            FormStatic.addErrorMessage(callerActivity, String.format(callerActivity.getString(R.string.short_password), FormStatic.MIN_PASSWORD_LENGTH));
        } else {
            final String passwordText = DekaMethods.getEncoded(passwordInput.getText().toString());
            callerActivity.removeKeyboard();
            callerActivity.login(email, passwordText);
        }
    }

    public void clearInputFields() {
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(PASSWORD_INPUT));
        passwordInput.setText("");
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * Unlike the network form's passwordRequestFocus, this one also brings up the keyboard.
     */
    public void passwordRequestFocus() {
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(PASSWORD_INPUT));
        passwordInput.requestFocus();
        callerActivity.addKeyboardFor(passwordInput);
    }
}

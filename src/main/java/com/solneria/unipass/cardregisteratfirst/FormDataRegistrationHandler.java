/*
 * Builds the registration form, with an email name plus domain field, a password, a repeated
 * password, and next and back buttons. handleRegisterNextButton validates the input and turns it
 * into a callerActivity.register call with the encoded name and domain joined by "@".
 * networkIdentifierSendPressed runs the same checks on the same fields, except the repeat field,
 * and calls loginNetwork instead. Widgets are found through FormStatic on the rows in formData, so
 * the rows must be built first, and the domain field is reached through the email row's other.
 */
package com.solneria.unipass.cardregisteratfirst;

import android.support.design.widget.TextInputEditText;

import com.solneria.move2mform.FormHandler;
import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.DekaMethods;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

public class FormDataRegistrationHandler extends FormDataAnchorHandler {

    public static final int REGISTER_EMAIL_INPUT = 90;
    public static final int REGISTER_EMAIL_DOMAIN = 91;
    public static final int REGISTER_PASSWORD = 92;
    public static final int REGISTER_PASSWORD_AGAIN = 93;
    public static final int REGISTER_NEXT_BUTTON = 94;
    public static final int REGISTER_BACK_BUTTON = 95;

    public FormDataRegistrationHandler(MainActivity callerActivity, FormHandler formHandler) {
        super(callerActivity, formHandler);
    }

    @Override
    public void addFormDatas() {
        FormRowData formRowData = new FormRowData(REGISTER_EMAIL_INPUT, FormRowData.Type.EDITTEXT, callerActivity.getString(R.string.form_email), R.drawable.users);
        formRowData.other = new FormRowData(REGISTER_EMAIL_DOMAIN, FormRowData.Type.EDITTEXT_DOMAIN, "", null);
        formData.put(REGISTER_EMAIL_INPUT, formRowData);
        // Name and domain get equal weights of 5; these are set after put but on the same object
        // the map holds.
        formRowData.weight = 5;
        formRowData.other.weight = 5;
        formData.put(REGISTER_PASSWORD, new FormRowData(REGISTER_PASSWORD, FormRowData.Type.EDITTEXT_PASSWORD, callerActivity.getString(R.string.form_password), R.drawable.users_locked));
        formData.put(REGISTER_PASSWORD_AGAIN, new FormRowData(REGISTER_PASSWORD_AGAIN, FormRowData.Type.EDITTEXT_PASSWORD, callerActivity.getString(R.string.form_password_again), R.drawable.users_locked, true));
        formData.put(REGISTER_NEXT_BUTTON, new FormRowData(REGISTER_NEXT_BUTTON, FormRowData.Type.BUTTON_COLORED, callerActivity.getString(R.string.form_next), "registrationNextPressed"));
        formData.put(REGISTER_BACK_BUTTON, new FormRowData(REGISTER_BACK_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.form_back), "backPressedFromRegistration"));
    }

    @Override
    public void createForm() {

    }

    /**
     * Same order of checks as handleRegisterNextButton without the repeated password: empty email
     * name, invalid non-empty domain, empty password, short password. An empty domain is replaced
     * by the unidebhu resource in the field before encoding.
     */
    public void networkIdentifierSendPressed() {
        final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(REGISTER_EMAIL_INPUT));
        final TextInputEditText networkIdentifierDomain = FormStatic.getTextInputEditText2(formData.get(REGISTER_EMAIL_INPUT));
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(REGISTER_PASSWORD));
        if (FormStatic.isEmpty(networkIdentifierInput)) {
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, networkIdentifierInput);
        } else if (networkIdentifierDomain.getText().toString().length() > 0 && !FormStatic.isValidDomain(networkIdentifierDomain.getText().toString())) {
            FormStatic.addErrorMessage(callerActivity, callerActivity.getString(R.string.valid_domain));
        } else if (passwordInput.getText() == null || passwordInput.getText().toString().equals("")) {
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, passwordInput);
        } else if (passwordInput.getText().length() < FormStatic.MIN_PASSWORD_LENGTH) {
            FormStatic.addErrorMessage(callerActivity, String.format(callerActivity.getString(R.string.short_password), FormStatic.MIN_PASSWORD_LENGTH));
        } else {
            if (FormStatic.isEmpty(networkIdentifierDomain)) {
                networkIdentifierDomain.setText(R.string.unidebhu);
            }
            final String networkIdentifier = DekaMethods.getEncoded(networkIdentifierInput.getText().toString());
            final String networkIdentifierDomainString = DekaMethods.getEncoded(networkIdentifierDomain.getText().toString());
            final String passwordText = DekaMethods.getEncoded(passwordInput.getText().toString());
            callerActivity.removeKeyboard();
            final String userEmail = networkIdentifier + "@" + networkIdentifierDomainString;
            callerActivity.loginNetwork(userEmail, passwordText);
        }
    }

    /**
     * Clears only the first password field; the repeated one keeps its text.
     */
    public void resetPasswordField() {
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(REGISTER_PASSWORD));
        passwordInput.setText("");
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * Six checks, and the first failure wins: empty email name, a non-empty domain failing
     * isValidDomain, empty password, a password under MIN_PASSWORD_LENGTH, empty repeat, and a
     * repeat that differs from the password. For example, "secret1" and "secret2" pass the length
     * check (7 >= 5) but fail equality, which gives the equal_password message. The repeat is only
     * compared and never sent.
     */
    public void handleRegisterNextButton() {
        final TextInputEditText registerEmailInput = FormStatic.getTextInputEditText(formData.get(REGISTER_EMAIL_INPUT));
        final TextInputEditText registerEmailDomain = FormStatic.getTextInputEditText2(formData.get(REGISTER_EMAIL_INPUT));
        final TextInputEditText registerPasswordInput = FormStatic.getTextInputEditText(formData.get(REGISTER_PASSWORD));
        final TextInputEditText registerPasswordAgainInput = FormStatic.getTextInputEditText(formData.get(REGISTER_PASSWORD_AGAIN));
        if (FormStatic.isEmpty(registerEmailInput)) {
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, registerEmailInput);
        } else if (registerEmailDomain.getText().toString().length() > 0 && !FormStatic.isValidDomain(registerEmailDomain.getText().toString())) {
            FormStatic.addErrorMessage(callerActivity, callerActivity.getString(R.string.valid_domain));
        } else if (registerPasswordInput.getText() == null || registerPasswordInput.getText().toString().equals("")) {
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, registerPasswordInput);
        } else if (registerPasswordInput.getText().length() < FormStatic.MIN_PASSWORD_LENGTH) {
            FormStatic.addErrorMessage(callerActivity, String.format(callerActivity.getString(R.string.short_password), FormStatic.MIN_PASSWORD_LENGTH));
        } else if (FormStatic.isEmpty(registerPasswordAgainInput)) {
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, registerPasswordAgainInput);
        } else if (!registerPasswordAgainInput.getText().toString().equals(registerPasswordInput.getText().toString())) {
            FormStatic.addErrorMessage(callerActivity, callerActivity.getString(R.string.equal_password));
        } else {
            // The checks above allow an empty domain, and it is filled here with the unidebhu
            // resource, which also shows in the field.
            if (FormStatic.isEmpty(registerEmailDomain)) {
                registerEmailDomain.setText(R.string.unidebhu);
            }
            // Name and domain are encoded separately and joined with a literal "@"; only the first
            // password is encoded and sent.
            final String networkIdentifier = DekaMethods.getEncoded(registerEmailInput.getText().toString());
            final String networkIdentifierDomainString = DekaMethods.getEncoded(registerEmailDomain.getText().toString());
            final String passwordText = DekaMethods.getEncoded(registerPasswordInput.getText().toString());
            callerActivity.removeKeyboard();
            final String userEmail = networkIdentifier + "@" + networkIdentifierDomainString;
            callerActivity.register(userEmail, passwordText);
        }
    }

    @Override
    public void buttonClicked(String method) {

    }

    /**
     * Fills and disables both email fields; nothing in this class enables them again.
     */
    public void setTextsTo(String firstText, String secondText) {
        final TextInputEditText networkIdentifierDomain = FormStatic.getTextInputEditText2(formData.get(REGISTER_EMAIL_INPUT));
        final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(REGISTER_EMAIL_INPUT));
        networkIdentifierInput.setText(firstText);
        networkIdentifierDomain.setText(secondText);
        networkIdentifierInput.setSelection(networkIdentifierInput.getText().length());
        networkIdentifierDomain.setSelection(networkIdentifierDomain.getText().length());
        networkIdentifierDomain.setEnabled(false);
        networkIdentifierInput.setEnabled(false);
    }

    /**
     * With withoutMail true, the email name and domain are kept and only the two password fields
     * are cleared; false clears all four. The fields' enabled state is left unchanged.
     */
    public void clearInputFields(boolean withoutMail) {
        if (!withoutMail) {
            final TextInputEditText networkIdentifierDomain = FormStatic.getTextInputEditText2(formData.get(REGISTER_EMAIL_INPUT));
            final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(REGISTER_EMAIL_INPUT));
            networkIdentifierInput.setText("");
            networkIdentifierDomain.setText("");
            networkIdentifierInput.setSelection(networkIdentifierInput.getText().length());
            networkIdentifierDomain.setSelection(networkIdentifierDomain.getText().length());
        }
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(REGISTER_PASSWORD));
        final TextInputEditText passwordAgainInput = FormStatic.getTextInputEditText(formData.get(REGISTER_PASSWORD_AGAIN));
        passwordInput.setText("");
        passwordAgainInput.setText("");
        passwordInput.setSelection(passwordInput.getText().length());
        passwordAgainInput.setSelection(passwordAgainInput.getText().length());
    }

    /**
     * Focuses the first password field and shows the keyboard for it.
     */
    public void passwordRequestFocus() {
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(REGISTER_PASSWORD));
        passwordInput.requestFocus();
        callerActivity.addKeyboardFor(passwordInput);
    }

}

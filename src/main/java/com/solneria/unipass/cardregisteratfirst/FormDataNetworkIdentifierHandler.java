/*
 * Builds the network-login form and drives it for MainActivity. The form has an identifier field
 * paired with a domain field, a password field, and send and back buttons. addFormDatas registers
 * the rows in formData, and every other method finds the live widgets through FormStatic lookups
 * on those rows, so those methods may run only after the rows' layouts exist.
 * networkIdentifierSendPressed validates the fields and, on success, joins the encoded parts as
 * id@domain for callerActivity.loginNetwork. The other methods prefill, lock, unlock, clear or
 * focus the same widgets, and a text watcher moves a typed "@" over to the domain field.
 */
package com.solneria.unipass.cardregisteratfirst;

import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;

import com.solneria.move2mform.FormHandler;
import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.DekaMethods;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

public class FormDataNetworkIdentifierHandler extends FormDataAnchorHandler {
    /**
     * These are the keys into formData and the ids given to FormRowData; id 81 belongs only to the
     * identifier row's other and is never a map key of its own.
     */
    public static final int NETWORK_IDENTIFIER_INPUT = 80;
    public static final int NETWORK_IDENTIFIER_DOMAIN = 81;
    public static final int NETWORK_IDENTIFIER_PASSWORD = 82;
    public static final int NETWORK_IDENTIFIER_SEND_BUTTON = 83;
    public static final int NETWORK_IDENTIFIER_BACK_BUTTON = 84;

    public FormDataNetworkIdentifierHandler(MainActivity callerActivity, FormHandler formHandler) {
        super(callerActivity, formHandler);
    }

    @Override
    public void addFormDatas() {
        // The domain field hangs off the identifier row as other instead of being put in formData,
        // so code reaches it with getTextInputEditText2 on the NETWORK_IDENTIFIER_INPUT row.
        FormRowData formRowData = new FormRowData(NETWORK_IDENTIFIER_INPUT, FormRowData.Type.EDITTEXT, callerActivity.getString(R.string.form_network_identifier), R.drawable.users);
        formRowData.other = new FormRowData(NETWORK_IDENTIFIER_DOMAIN, FormRowData.Type.EDITTEXT_DOMAIN, "", null);
        formData.put(NETWORK_IDENTIFIER_INPUT, formRowData);
        // The weights are set after put and still apply, because formData holds this same object.
        formRowData.weight = 4;
        formRowData.other.weight = 6;
        formData.put(NETWORK_IDENTIFIER_PASSWORD, new FormRowData(NETWORK_IDENTIFIER_PASSWORD, FormRowData.Type.EDITTEXT_PASSWORD, callerActivity.getString(R.string.form_password), R.drawable.users_locked, true));
        // The last argument matches the name of this class's public send method.
        formData.put(NETWORK_IDENTIFIER_SEND_BUTTON, new FormRowData(NETWORK_IDENTIFIER_SEND_BUTTON, FormRowData.Type.BUTTON_COLORED, callerActivity.getString(R.string.form_send), "networkIdentifierSendPressed"));
        formData.put(NETWORK_IDENTIFIER_BACK_BUTTON, new FormRowData(NETWORK_IDENTIFIER_BACK_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.form_back), "backPressedFromNetworkIdentifier"));
    }


    @Override
    public void createForm() {

    }

    /**
     * Checks run in a fixed order and only the first failure is reported: empty identifier, a
     * non-empty domain failing isValidDomain, empty password, then a password shorter than
     * MIN_PASSWORD_LENGTH. For example, identifier "id", empty domain and password "abcd" pass the
     * first three checks and fail the fourth because 4 < 5, so the short_password text is shown
     * with 5 formatted in.
     */
    public void networkIdentifierSendPressed() {
        final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_INPUT));
        final TextInputEditText networkIdentifierDomain = FormStatic.getTextInputEditText2(formData.get(NETWORK_IDENTIFIER_INPUT));
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_PASSWORD));
        if (FormStatic.isEmpty(networkIdentifierInput)) {
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, networkIdentifierInput);
        } else if (networkIdentifierDomain.getText().toString().length() > 0 && !FormStatic.isValidDomain(networkIdentifierDomain.getText().toString())) {
            FormStatic.addErrorMessage(callerActivity, callerActivity.getString(R.string.valid_domain));
        } else if (passwordInput.getText() == null || passwordInput.getText().toString().equals("")) {
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, passwordInput);
        } else if (passwordInput.getText().length() < FormStatic.MIN_PASSWORD_LENGTH) {
            FormStatic.addErrorMessage(callerActivity, String.format(callerActivity.getString(R.string.short_password), FormStatic.MIN_PASSWORD_LENGTH));
        } else {
            // The unidebhu resource is written into the field itself, so it is what gets sent and
            // also what the user sees afterwards.
            if (FormStatic.isEmpty(networkIdentifierDomain)) {
                networkIdentifierDomain.setText(R.string.unidebhu);
            }
            // Each part is encoded on its own and joined with a literal "@" afterwards, so the
            // separator never passes through getEncoded.
            final String networkIdentifier = DekaMethods.getEncoded(networkIdentifierInput.getText().toString());
            final String networkIdentifierDomainString = DekaMethods.getEncoded(networkIdentifierDomain.getText().toString());
            final String passwordText = DekaMethods.getEncoded(passwordInput.getText().toString());
            callerActivity.removeKeyboard();
            final String userEmail = networkIdentifier + "@" + networkIdentifierDomainString;
            callerActivity.loginNetwork(userEmail, passwordText);
        }
    }

    @Override
    public void buttonClicked(String method) {

    }

    /**
     * Clears only the password and keeps identifier and domain; setting the selection to the
     * length puts the cursor at the end, here position 0.
     */
    public void resetPasswordField() {
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_PASSWORD));
        passwordInput.setText("");
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * Prefills the fields from callerActivity.lastUserId. A value that splits into exactly two
     * parts on "@", such as "id@dom", fills both fields and moves focus to the password. Any other
     * value falls back to the whole string as identifier and the unidebhu resource as domain: "id"
     * gives one part, "id@" also gives one because split drops trailing empty strings, and "a@b@c"
     * gives three. With no stored id, only the domain is prefilled, and the identifier field gets
     * focus and the keyboard.
     */
    public void setUserId() {
        final TextInputEditText networkIdentifierDomain = FormStatic.getTextInputEditText2(formData.get(NETWORK_IDENTIFIER_INPUT));
        if (callerActivity.lastUserId != null) {
            final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_INPUT));
            final String[] lastIdentifierParts = callerActivity.lastUserId.split("@");
            if (lastIdentifierParts.length == 2) { //both id and domain given
                final String id = lastIdentifierParts[0];
                networkIdentifierInput.setText(id);
                networkIdentifierInput.setSelection(networkIdentifierInput.getText().length());
                final String domainGiven = lastIdentifierParts[1];
                networkIdentifierDomain.setText(domainGiven);
                networkIdentifierDomain.setSelection(networkIdentifierDomain.getText().length());
            } else {
                networkIdentifierInput.setText(callerActivity.lastUserId);
                networkIdentifierInput.setSelection(networkIdentifierInput.getText().length());
                networkIdentifierDomain.setText(R.string.unidebhu);
                networkIdentifierDomain.setSelection(networkIdentifierDomain.getText().length());
            }
            final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_PASSWORD));
            passwordInput.requestFocus();
        } else {
            networkIdentifierDomain.setText(R.string.unidebhu);
            networkIdentifierDomain.setSelection(networkIdentifierDomain.getText().length());
            final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_INPUT));
            networkIdentifierInput.requestFocus();
            callerActivity.addKeyboardFor(networkIdentifierInput);
        }
    }

    /**
     * Fills both fields and disables them; they stay disabled until setEnabledInputs runs, because
     * clearInputFields does not re-enable them.
     */
    public void setTextsTo(String firstText, String secondText) {
        final TextInputEditText networkIdentifierDomain = FormStatic.getTextInputEditText2(formData.get(NETWORK_IDENTIFIER_INPUT));
        final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_INPUT));
        networkIdentifierInput.setText(firstText);
        networkIdentifierDomain.setText(secondText);
        networkIdentifierInput.setSelection(networkIdentifierInput.getText().length());
        networkIdentifierDomain.setSelection(networkIdentifierDomain.getText().length());
        networkIdentifierDomain.setEnabled(false);
        networkIdentifierInput.setEnabled(false);
    }

    public void passwordRequestFocus() {
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_PASSWORD));
        passwordInput.requestFocus();
    }

    public void clearInputFields() {
        final TextInputEditText networkIdentifierDomain = FormStatic.getTextInputEditText2(formData.get(NETWORK_IDENTIFIER_INPUT));
        final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_INPUT));
        networkIdentifierInput.setText("");
        networkIdentifierDomain.setText("");
        networkIdentifierInput.setSelection(networkIdentifierInput.getText().length());
        networkIdentifierDomain.setSelection(networkIdentifierDomain.getText().length());
        final TextInputEditText passwordInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_PASSWORD));
        passwordInput.setText("");
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * It reads formData when the text changes, not when the watcher is created, so it can exist
     * before the rows are built; addNetworkIdentifierTextWatcher attaches it to the identifier
     * field only.
     */
    public TextWatcher networkIdentifierTextChangedWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_INPUT));
            final TextInputEditText networkIdentifierDomain = FormStatic.getTextInputEditText2(formData.get(NETWORK_IDENTIFIER_INPUT));
            // When "@" appears, keeps the identifier text before the first "@" and moves focus to
            // the domain. Typing "id@" sets the field to "id"; that setText fires this callback
            // again, but with no "@" it goes no further.
            if (s.toString().contains("@")) {
                // A field holding only "@" splits into an empty array, so index 0 throws; the
                // catch logs it, the text stays as it is and focus still moves.
                try {
                    networkIdentifierInput.setText(networkIdentifierInput.getText().toString().split("@")[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                networkIdentifierDomain.requestFocus();
            }
        }
    };

    public void addNetworkIdentifierTextWatcher() {
        final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_INPUT));
        networkIdentifierInput.addTextChangedListener(networkIdentifierTextChangedWatcher);

    }

    /**
     * Undoes the disabling done by setTextsTo.
     */
    public void setEnabledInputs() {
        final TextInputEditText networkIdentifierDomain = FormStatic.getTextInputEditText2(formData.get(NETWORK_IDENTIFIER_INPUT));
        final TextInputEditText networkIdentifierInput = FormStatic.getTextInputEditText(formData.get(NETWORK_IDENTIFIER_INPUT));
        networkIdentifierDomain.setEnabled(true);
        networkIdentifierInput.setEnabled(true);
    }
}

/*
 * Supplies the activation-code step of first card registration: an input, an activate button and a
 * back button, with ids 120 to 122. The button rows carry the method names activationSendPressed
 * and backPressedFromActivation as strings. The send method checks the code and passes it to the
 * activity together with the email set on this object.
 */
package com.solneria.unipass.cardregisteratfirst;

import android.support.design.widget.TextInputEditText;

import com.solneria.move2mform.FormHandler;
import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.DekaMethods;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

public class FormDataActivationHandler extends FormDataAnchorHandler {


    public static final int ACTIVATION_INPUT =120;
    public static final int ACTIVATION_SEND_BUTTON = 121;
    public static final int ACTIVATION_BACK_BUTTON = 122;
    /**
     * Must be set by the caller before a code is sent, or an empty string is passed to
     * registrationActivate.
     */
    public String email = "";
    public boolean fromPassword;


    public FormDataActivationHandler(MainActivity mainActivity, FormHandler formHandler) {
        super(mainActivity, formHandler);
    }

    @Override
    public void addFormDatas() {
        formData.put(ACTIVATION_INPUT, new FormRowData(ACTIVATION_INPUT, FormRowData.Type.EDITTEXT,  callerActivity.getString(R.string.activation_code), R.drawable.users_locked, true));
        formData.put(ACTIVATION_SEND_BUTTON, new FormRowData(ACTIVATION_SEND_BUTTON, FormRowData.Type.BUTTON_COLORED, callerActivity.getString(R.string.activate), "activationSendPressed"));
        formData.put(ACTIVATION_BACK_BUTTON, new FormRowData(ACTIVATION_BACK_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.form_back), "backPressedFromActivation"));
    }

    /**
     * A null or empty input shows the required-field error and returns. Otherwise the code is
     * encoded, the keyboard is hidden, and registrationActivate receives the email and the encoded
     * code.
     */
    public void activationSendPressed() {
        TextInputEditText firstTextEdit = FormStatic.getTextInputEditText(formData.get(ACTIVATION_INPUT));
        boolean valid = true;
        if (firstTextEdit.getText() == null || firstTextEdit.getText().toString().equals("")) {
            valid = false;
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, firstTextEdit);
        }
        if (!valid) {
            return;
        }
        String activationCodeInput = firstTextEdit.getText().toString();
        String  activationCodeEncoded = DekaMethods.getEncoded(activationCodeInput);
        callerActivity.removeKeyboard();

        callerActivity.registrationActivate(email, activationCodeEncoded);
    }


    @Override
    public void buttonClicked(String tag) {

    }

    @Override
    public void createForm() {

    }

    public void clearInputFields() {
        TextInputEditText firstTextEdit = FormStatic.getTextInputEditText(formData.get(ACTIVATION_INPUT));

        firstTextEdit.setText("");
        // The text is now empty, so this puts the cursor at position 0.
        firstTextEdit.setSelection(firstTextEdit.getText().length());
    }

    /**
     * Focuses the code field and opens the keyboard for it.
     */
    public void activationRequestFocus() {
        TextInputEditText firstTextEdit = FormStatic.getTextInputEditText(formData.get(ACTIVATION_INPUT));

        firstTextEdit.requestFocus();
        callerActivity.addKeyboardFor(firstTextEdit);
    }


}

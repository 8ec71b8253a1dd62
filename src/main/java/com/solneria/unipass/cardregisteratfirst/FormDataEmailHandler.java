/*
 * Supplies the email step of first card registration, where the address is typed as a local part
 * and a domain in two fields of one row. addFormDatas defines the rows, and setUserIdEmail
 * pre-fills them from the activity's last email. A text watcher reacts to a typed "@", and
 * emailNextPressed checks both parts and passes the joined address to checkEmail.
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

public class FormDataEmailHandler extends FormDataAnchorHandler {


    public static final int EMAIL_DOMAIN = 101;
    /**
     * EMAIL_DOMAIN is the id of the domain row nested in the input row's other field; it is not a
     * key of formData.
     */
    public static final int EMAIL_INPUT = 100;
    public static final int EMAIL_NEXT_BUTTON = 102;
    public static final int EMAIL_BACK_BUTTON = 103;
    public boolean fromActivation = false;


    public FormDataEmailHandler(MainActivity mainActivity, FormHandler formHandler) {
        super(mainActivity, formHandler);
    }

    @Override
    public void addFormDatas() {
        FormRowData formRowData = new FormRowData(EMAIL_INPUT, FormRowData.Type.EDITTEXT, callerActivity.getString(R.string.form_email), R.drawable.users);
        // The domain field lives in the input row's other row, so both fields are reached through
        // the EMAIL_INPUT entry. The weights are set after the put and still apply, because the
        // map holds the same object.
        formRowData.other = new FormRowData(EMAIL_DOMAIN, FormRowData.Type.EDITTEXT_DOMAIN, "", null);
        formData.put(EMAIL_INPUT, formRowData);
        formRowData.weight = 5;
        formRowData.other.weight = 5;
        formData.put(EMAIL_NEXT_BUTTON, new FormRowData(EMAIL_NEXT_BUTTON, FormRowData.Type.BUTTON_COLORED, callerActivity.getString(R.string.form_next), "emailNextPressed"));
        formData.put(EMAIL_BACK_BUTTON, new FormRowData(EMAIL_BACK_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.form_back), "backPressedFromEmail"));
    }


    public void emailNextPressed() {

        TextInputEditText firstTextEdit = FormStatic.getTextInputEditText(formData.get(EMAIL_INPUT));
        TextInputEditText secondTextEdit = FormStatic.getTextInputEditText2(formData.get(EMAIL_INPUT));
        boolean valid = true;
        // Checks stop at the first failure, so only one error is shown, in this order: empty local
        // part, empty domain, invalid domain.
        if (FormStatic.isEmpty(firstTextEdit)) {
            valid = false;
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, firstTextEdit);
        } else if (FormStatic.isEmpty(secondTextEdit)){
            valid = false;
            FormStatic.addRequiredErrorMessageForEditText(callerActivity, secondTextEdit);
        } else if (secondTextEdit.getText().toString().length() > 0 && !FormStatic.isValidDomain(secondTextEdit.getText().toString())){
            valid = false;
            FormStatic.addErrorMessage(callerActivity, callerActivity.getString(R.string.valid_domain));
        }

        if (!valid) {
            return;
        }
        String emailInputString = firstTextEdit.getText().toString();
        String emailDomainString = secondTextEdit.getText().toString();
        // Each part is encoded on its own and then joined, so the separating "@" is never passed
        // through the encoder.
        emailInputString =  DekaMethods.getEncoded(emailInputString);
        emailDomainString =  DekaMethods.getEncoded(emailDomainString);
        callerActivity.removeKeyboard();
        String email = emailInputString + "@" +  emailDomainString;

        callerActivity.checkEmail(email);
    }

    /**
     * A stored email with exactly one "@" is split across both fields. Any other stored value goes
     * whole into the first field, with the default domain string in the second. With no stored
     * email, the first field is cleared and gets the default domain, and only in this case does
     * the name field take focus and open the keyboard. Each setSelection puts the cursor at the
     * end.
     */
    public void setUserIdEmail() {

    TextInputEditText secondTextEdit = FormStatic.getTextInputEditText2(formData.get(EMAIL_INPUT));
        TextInputEditText firstTextEdit = FormStatic.getTextInputEditText(formData.get(EMAIL_INPUT));

        if (callerActivity.lastEmail != null) {
            // For example, "a@b@c" splits into three parts and takes the else branch.
            String[] split = callerActivity.lastEmail.split("@");
            if (split.length == 2) {
                firstTextEdit.setText(split[0]);
                firstTextEdit.setSelection(firstTextEdit.getText().length());
                secondTextEdit.setText(split[1]);
                secondTextEdit.setSelection(secondTextEdit.getText().length());
            } else {
                firstTextEdit.setText(callerActivity.lastEmail);
                firstTextEdit.setSelection(firstTextEdit.getText().length());
                secondTextEdit.setText(R.string.gmailcom);
                secondTextEdit.setSelection(secondTextEdit.getText().length());
            }
        } else {
            firstTextEdit.setText("");

            firstTextEdit.setSelection(firstTextEdit.getText().length());
            secondTextEdit.setText(R.string.gmailcom);
            secondTextEdit.setSelection(secondTextEdit.getText().length());

            firstTextEdit.requestFocus();

            callerActivity.addKeyboardFor(firstTextEdit);
        }
    }


    @Override
    public void buttonClicked(String tag) {

    }

    @Override
    public void createForm() {
    }

    /**
     * Call this only after the rows are built, because it looks up the input's edit text.
     */
    public void addEmailTextWatcher() {
        FormStatic.getTextInputEditText(formData.get(EMAIL_INPUT)).addTextChangedListener(emailTextChangedWatcher);
    }

    public TextWatcher emailTextChangedWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This watcher is attached only to the first field, so s is that field's text.
            TextInputEditText firstTextEdit = FormStatic.getTextInputEditText(formData.get(EMAIL_INPUT));
            TextInputEditText secondTextEdit = FormStatic.getTextInputEditText2(formData.get(EMAIL_INPUT));

            String text = s.toString();

            // Typing "@" moves the domain part over to the second field
            if (text.contains("@")) {
                try {
                    String firstInputString = firstTextEdit.getText().toString();
                    // Keeps only the text before the first "@" in this field. Setting the text
                    // runs this watcher again, and that call stops because the new text has no
                    // "@". An input of just "@" splits into an empty array, so the index throws,
                    // the catch prints the trace, and the field keeps the "@".
                    firstTextEdit.setText(firstInputString.split("@")[0]);
                } catch (Exception ex ){
                    ex.printStackTrace();
                }
                // Focus moves to the domain field even when the split threw.
                secondTextEdit.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}

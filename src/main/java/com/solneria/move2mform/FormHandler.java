/*
 * Builds the views of a form from data objects. getFormSection inflates a section header layout
 * chosen by section type, sets its title, and then either shows an icon or hides the icon area.
 * getFormElement inflates a row layout chosen by rowType, sets hints and gives the last field the
 * Done keyboard action. It also wires buttons to FormInterface.buttonClicked with a method-name
 * string and tints the row icon through setIconColor. Each inflated view is returned unattached
 * for the caller to add to a container. The activity passed to the constructor supplies the
 * context for spinner adapters and the resources for icon tinting.
 */
package com.solneria.move2mform;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.ganfra.materialspinner.MaterialSpinner;

public class FormHandler
{
    /**
     * Context for the spinner ArrayAdapter and the source of resources when getFormElement tints
     * row icons.
     */
    private final AppCompatActivity callerActivity;

    public FormHandler(AppCompatActivity callerActivity)
    {
        this.callerActivity = callerActivity;
    }

    /*========================================================= F O R M   S E C T I O N =========================================================*/
    public LinearLayout getFormSection(final FormSectionData formSectionData, LayoutInflater inflater)
    {
        LinearLayout llSection;

        // Any type other than SIMPLE or SIMPLE_FOOTER, null included, gets the accented layout.
        if (formSectionData.formSectionType == FormSectionData.FormSectionType.SIMPLE)
        {
            // Inflated with no parent, so the section comes back unattached and the caller adds
            // it.
            llSection = (LinearLayout) inflater.inflate(R.layout.form_section_simple, null);
        }
        else if(formSectionData.formSectionType == FormSectionData.FormSectionType.SIMPLE_FOOTER)
        {
            llSection = (LinearLayout) inflater.inflate(R.layout.form_section_simple_footer, null);
        }
        else
        {
            llSection = (LinearLayout) inflater.inflate(R.layout.form_section_accented, null);
        }

        TextView aktualFormSectionTextView = (TextView) llSection.findViewById(R.id.section_textview);
        aktualFormSectionTextView.setText(formSectionData.sectionTitle);

        /*============================================= F O R M   S E C T I O N  -   I M A G E =============================================*/
        if (formSectionData.sectionIconResId != 0)
        {
            // A non-zero sectionIconResId is used as a drawable resource and shown untinted,
            // unlike row icons, which go through setIconColor.
            ImageView imageView = (ImageView) llSection.findViewById(R.id.from_section_image_view);
            imageView.setImageResource(formSectionData.sectionIconResId);
        }
        else
        {
            // Without an icon the minimum height drops to 0, so the header can shrink to fit its
            // title.
            llSection.setMinimumHeight(0);

            LinearLayout formSectionImageLayout = (LinearLayout) llSection.findViewById(R.id.form_section_image_layout);

            // findViewById returns null when a layout has no such view, and hiding is then
            // skipped.
            if (formSectionImageLayout != null){
                formSectionImageLayout.setVisibility(View.GONE);
            }
        }
        /*============================================= F O R M   S E C T I O N  -   I M A G E =============================================*/

        return llSection;
    }
    /*========================================================= F O R M   S E C T I O N =========================================================*/

    /*============================================================ F O R M   R O W  =============================================================*/
    public LinearLayout getFormElement(final FormRowData formRowData, LayoutInflater inflater, final FormInterface formInterface)
    {
        // Shortcut for rows that are not spinners: it passes no spinner entries and selection 0.
        return getFormElement(formRowData, inflater, formInterface, null, 0);
    }

    public LinearLayout getFormElement(final FormRowData formRowData, LayoutInflater inflater, final FormInterface formInterface, String[] spinnerList, int spinnerSelection)
    {
        // This stays null when no branch matches, for example EDITTEXT_DOUBLE, or an EDITTEXT row
        // paired with an other row of a kind not handled below. The method then skips the icon
        // step and returns null.
        LinearLayout llFormRow = null;

        // The type checks are separate ifs, but a row has a single rowType, so at most one branch
        // builds the row.
        if (formRowData.rowType == FormRowData.Type.EDITTEXT)
        {
            // other, when set, is a second row data object shown on the same line. Without one,
            // the row is a single text field.
            if (formRowData.other == null)
            {
                llFormRow = (LinearLayout) inflater.inflate(R.layout.form_edittext, null);

                TextInputLayout textInputLayout = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout);
                textInputLayout.setHint(formRowData.rowTitle);

                // Only a field marked as last gets the Done keyboard action; the others keep their
                // layout's setting.
                if (formRowData.isLastElement)
                {
                    TextInputEditText textInputEditText = (TextInputEditText) llFormRow.findViewById(R.id.text_input_edit_text);
                    textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }
            else if (formRowData.other.rowType == FormRowData.Type.EDITTEXT)
            {
                // Two text fields on one line, hinted with this row's title and other's title.
                llFormRow = (LinearLayout) inflater.inflate(R.layout.form_edittext_street_number, null);

                TextInputLayout textInputLayout = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout);
                textInputLayout.setHint(formRowData.rowTitle);

                TextInputLayout textInputLayout2 = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout2);
                textInputLayout2.setHint(formRowData.other.rowTitle);

                // Weights are applied only when both are non-zero; otherwise the layout's own
                // weights remain. In this branch the first field takes other.weight and the second
                // takes this row's weight, so a row weight of 2 and an other weight of 1 give the
                // first field 1 and the second 2.
                if (formRowData.weight != 0 && formRowData.other.weight != 0)
                {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textInputLayout.getLayoutParams();
                    params.weight = formRowData.other.weight;
                    textInputLayout.setLayoutParams(params);

                    params = (LinearLayout.LayoutParams) textInputLayout2.getLayoutParams();
                    params.weight = formRowData.weight;
                    textInputLayout2.setLayoutParams(params);
                }

                // Only other.isLastElement is checked here, and Done goes to the second field.
                // This row's own isLastElement is not read.
                if (formRowData.other.isLastElement)
                {
                    TextInputEditText textInputEditText = (TextInputEditText) llFormRow.findViewById(R.id.text_input_edit_text2);
                    textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }
            else if (formRowData.other.rowType == FormRowData.Type.EDITTEXT_DOMAIN)
            {
                llFormRow = (LinearLayout) inflater.inflate(R.layout.form_edittext_domain, null);

                TextInputLayout textInputLayout = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout);
                textInputLayout.setHint(formRowData.rowTitle);

                TextInputLayout textInputLayout2 = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout2);
                textInputLayout2.setHint(formRowData.other.rowTitle);

                // Same non-zero rule, but the weights follow field order: a row weight of 3 and an
                // other weight of 1 give the fields a 3 to 1 split.
                if (formRowData.weight != 0 && formRowData.other.weight != 0)
                {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textInputLayout.getLayoutParams();
                    params.weight = formRowData.weight;
                    textInputLayout.setLayoutParams(params);

                    params = (LinearLayout.LayoutParams) textInputLayout2.getLayoutParams();
                    params.weight = formRowData.other.weight;
                    textInputLayout2.setLayoutParams(params);
                }

                if (formRowData.other.isLastElement)
                {
                    TextInputEditText textInputEditText = (TextInputEditText) llFormRow.findViewById(R.id.text_input_edit_text2);
                    textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }
        }

        if (formRowData.rowType == FormRowData.Type.EDITTEXT_EMAIL)
        {
            // Email, password, multiline and plain number rows all follow the same pattern with
            // their own layouts: the hint comes from rowTitle, and Done goes on a field marked
            // last.
            llFormRow = (LinearLayout) inflater.inflate(R.layout.form_edittext_email, null);

            TextInputLayout textInputLayout = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout);
            textInputLayout.setHint(formRowData.rowTitle);

            if (formRowData.isLastElement)
            {
                TextInputEditText textInputEditText = (TextInputEditText) llFormRow.findViewById(R.id.text_input_edit_text);
                textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }

        if (formRowData.rowType == FormRowData.Type.EDITTEXT_PASSWORD)
        {
            llFormRow = (LinearLayout) inflater.inflate(R.layout.form_edittext_password, null);

            TextInputLayout textInputLayout = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout);
            textInputLayout.setHint(formRowData.rowTitle);

            if (formRowData.isLastElement)
            {
                TextInputEditText textInputEditText = (TextInputEditText) llFormRow.findViewById(R.id.text_input_edit_text);
                textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }

        if (formRowData.rowType == FormRowData.Type.EDITTEXT_MULTILINE)
        {
            llFormRow = (LinearLayout) inflater.inflate(R.layout.form_edittext_multiline, null);

            TextInputLayout textInputLayout = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout);
            textInputLayout.setHint(formRowData.rowTitle);

            if (formRowData.isLastElement)
            {
                TextInputEditText textInputEditText = (TextInputEditText) llFormRow.findViewById(R.id.text_input_edit_text);
                textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }

        if (formRowData.rowType == FormRowData.Type.EDITTEXT_NUMBER)
        {
            if (formRowData.other == null)
            {
                llFormRow = (LinearLayout) inflater.inflate(R.layout.form_edittext_number, null);

                TextInputLayout textInputLayout = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout);
                textInputLayout.setHint(formRowData.rowTitle);

                if (formRowData.isLastElement)
                {
                    TextInputEditText textInputEditText = (TextInputEditText) llFormRow.findViewById(R.id.text_input_edit_text);
                    textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }
            else if (formRowData.other != null)
            {
                // With a second row data object, the number field gets a button beside it whose
                // text comes from other.rowTitle.
                llFormRow = (LinearLayout) inflater.inflate(R.layout.form_edittext_with_button, null);

                TextInputLayout textInputLayout = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout);
                textInputLayout.setHint(formRowData.rowTitle);

                if (formRowData.isLastElement)
                {
                    TextInputEditText textInputEditText = (TextInputEditText) llFormRow.findViewById(R.id.text_input_edit_text);
                    textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }

                Button formButton = (Button) llFormRow.findViewById(R.id.form_button);
                formButton.setText(formRowData.other.rowTitle);
                formButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // other.buttonTouchMethod is read when the button is pressed, so the host
                        // receives whatever string other holds at that moment.
                        formInterface.buttonClicked(formRowData.other.buttonTouchMethod);
                    }
                });
            }
        }

        if (formRowData.rowType == FormRowData.Type.SPINNER)
        {
            llFormRow = (LinearLayout) inflater.inflate(R.layout.form_spinner, null);

            // The entries come from spinnerList, which the shorter overload leaves null, so
            // spinner rows need the full overload.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(callerActivity, android.R.layout.simple_spinner_item, spinnerList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final MaterialSpinner aktualSpinner = (MaterialSpinner) llFormRow.findViewById(R.id.spinner);
            aktualSpinner.setAdapter(dataAdapter);
            aktualSpinner.setHint(formRowData.rowTitle);
            // The selection is shifted by one: spinnerSelection 0 selects adapter position 1.
            aktualSpinner.setSelection(spinnerSelection+1);
        }

        if (formRowData.rowType == FormRowData.Type.EDITTEXT_PHONE)
        {
            llFormRow = (LinearLayout) inflater.inflate(R.layout.form_edittext_phone, null);

            TextInputLayout textInputLayout = (TextInputLayout) llFormRow.findViewById(R.id.text_input_layout);
            textInputLayout.setHint(formRowData.rowTitle);

            final TextInputEditText textInputEditText = (TextInputEditText) llFormRow.findViewById(R.id.text_input_edit_text);
            // The field is cleared first so only the fixed prefix appended next is shown, whatever
            // text the layout held.
            textInputEditText.setText("");
            textInputEditText.append("+36");

            if (formRowData.isLastElement)
            {
                textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            // The watcher is added after the prefix is written, so the initial setText and append
            // do not reach it.
            textInputEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // When the field is emptied it is refilled with a plus sign and the cursor is
                    // placed after it. That setText runs afterTextChanged again, but the length is
                    // then 1, so the recursion stops there.
                    if (s.toString().length() == 0)
                    {
                        textInputEditText.setText("+");
                        textInputEditText.setSelection(1);
                    }
                }
            });
        }
        else if (formRowData.rowType == FormRowData.Type.BUTTON_COLORED)
        {
            // This else-if chain hangs off the phone check, but each row has one rowType, so it
            // behaves like the separate ifs above.
            llFormRow = (LinearLayout) inflater.inflate(R.layout.form_button_colored, null);

            Button startButton = (Button) llFormRow.findViewById(R.id.form_button);
            startButton.setText(formRowData.rowTitle);
            // A click passes only the row's buttonTouchMethod string; the FormInterface
            // implementation decides what it means.
            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    formInterface.buttonClicked(formRowData.buttonTouchMethod);
                }
            });
        }
        else if (formRowData.rowType == FormRowData.Type.BUTTON_SIMPLE)
        {
            llFormRow = (LinearLayout) inflater.inflate(R.layout.form_button_simple, null);

            Button startButton = (Button) llFormRow.findViewById(R.id.form_button);
            startButton.setText(formRowData.rowTitle);
            startButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    formInterface.buttonClicked(formRowData.buttonTouchMethod);
                }
            });
        }
        else if (formRowData.rowType == FormRowData.Type.SWITCH)
        {
            llFormRow = (LinearLayout) inflater.inflate(R.layout.form_switch, null);

            TextView textView = (TextView) llFormRow.findViewById(R.id.text);
            // The title is set as both hint and text, so it still shows if the text is later
            // cleared.
            textView.setHint(formRowData.rowTitle);
            textView.setText(formRowData.rowTitle);
        }

        // Row icons are tinted with one fixed color through setIconColor. A row with no icon has
        // its image area hidden when the layout has one, and a null row skips both steps.
        if (formRowData.rowIconResId != 0 && llFormRow != null)
        {
            ImageView imageView = (ImageView) llFormRow.findViewById(R.id.form_row_image_view);
            imageView.setImageDrawable(setIconColor(0xFF888888, formRowData.rowIconResId, callerActivity));
        }
        else
        {
            if (llFormRow != null)
            {
                LinearLayout formRowImageLayout = (LinearLayout) llFormRow.findViewById(R.id.form_row_image_layout);

                if (formRowImageLayout != null)
                {
                    formRowImageLayout.setVisibility(View.GONE);
                }
            }
        }

        return llFormRow;
    }

    /**
     * Returns a tinted copy for bitmap drawables, tints vector drawables in place, and returns any
     * other drawable unchanged.
     */
    public static Drawable setIconColor(int iconColor, int drawableRes, Activity activity)
    {
        if (iconColor == 0)
        {
            // A color of 0 is replaced with a fixed default before tinting.
            iconColor = 0xFFFFFFFF;
        }

        Resources resources = activity.getResources();
        // The class of the loaded drawable decides which branch below runs.
        Drawable drawable = resources.getDrawable(drawableRes);

        //Bitmap
        if (drawable instanceof BitmapDrawable)
        {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // A new ARGB_8888 bitmap receives a copy, so the source bitmap's pixels are left
            // untouched.
            Bitmap resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);

            canvas.drawBitmap(bitmap, 0, 0, null);

            Paint paint = new Paint();
            paint.setColor(iconColor);
            // SRC_ATOP paints the color only where the copied icon already has coverage and keeps
            // its alpha. Transparent pixels stay transparent, and opaque ones take the color
            // fully.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(0F, 0F, (float) bitmapWidth, (float) bitmapHeight, paint);

            // Passing resources sets the new drawable's target density from them.
            return new BitmapDrawable(resources, resultBitmap);
        }

        //VectorDrawable
        if (drawable instanceof VectorDrawable)
        {
            // For vectors, the same SRC_ATOP mode is applied as a color filter on the loaded
            // drawable itself rather than on a copy.
            drawable.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP));

            return drawable;
        }

        //Other cases
        return drawable;
    }

    /**
     * Method to check email.
     */
    public final static boolean isValidEmail(CharSequence target)
    {
        if (TextUtils.isEmpty(target))
        {
            // Null and empty input return false before the pattern runs.
            return false;
        }
        else
        {
            // matches() requires the whole string to fit the platform email pattern, so leading or
            // trailing spaces make it fail.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    /*============================================================ F O R M   R O W  =============================================================*/
}

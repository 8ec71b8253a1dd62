/*
 * Base for the registration form steps. It holds the activity, the shared FormHandler and the rows
 * of the step. formData maps each row id to its row data and, being a LinkedHashMap, iterates in
 * the order the subclasses put the rows in addFormDatas.
 */
package com.solneria.unipass.cardregisteratfirst;

import android.widget.LinearLayout;

import com.solneria.move2mform.FormHandler;
import com.solneria.move2mform.FormInterface;
import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.MainActivity;

import java.util.LinkedHashMap;

public abstract class FormDataAnchorHandler implements FormInterface{
    /**
     * Not assigned in this class.
     */
    public LinearLayout formLayout;
    public final FormHandler formHandler;
    public MainActivity callerActivity;


    public LinkedHashMap<Integer, FormRowData> formData = new LinkedHashMap<>();

    public FormDataAnchorHandler(MainActivity mainActivity, FormHandler formHandler) {
        this.callerActivity = mainActivity;
        this.formHandler = formHandler;
    }

}

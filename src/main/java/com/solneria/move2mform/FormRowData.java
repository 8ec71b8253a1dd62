package com.solneria.move2mform;

import android.widget.LinearLayout;

/*================================================ F O R M   R O W   E L E M E N T   -   D A T A ================================================*/
public class FormRowData
{
    public LinearLayout ll;
    public int rowId;
    public Type rowType;
    public String rowTitle;
    public int rowIconResId;
    public boolean isLastElement;
    /**
     * Optional second element shown in the same row. For EDITTEXT its type picks the paired
     * layout; for EDITTEXT_NUMBER it describes the button.
     */
    public FormRowData other;
    public String buttonTouchMethod;

    //Weight for two editText elements in one row
    public int weight = 0;

    public FormRowData(int rowId, Type rowType, String rowTitle, int rowIconResId)
    {
        this(rowId, rowType, rowTitle, rowIconResId, false);
    }

    /**
     * Button rows: rowIconResId stays 0, so no icon is shown, and isLastElement stays false.
     */
    public FormRowData(int rowId, Type rowType, String rowTitle, String buttonTouchMethod)
    {
        this.rowId = rowId;
        this.rowType = rowType;
        this.rowTitle = rowTitle;
        this.buttonTouchMethod = buttonTouchMethod;
    }

    public FormRowData(int rowId, Type rowType, String rowTitle, int rowIconResId, boolean isLastElement)
    {
        this.rowId = rowId;
        this.rowType = rowType;
        this.rowTitle = rowTitle;
        this.rowIconResId = rowIconResId;
        this.isLastElement = isLastElement;
    }

    public enum Type
    {
        EDITTEXT, EDITTEXT_EMAIL, EDITTEXT_PASSWORD, EDITTEXT_PHONE, EDITTEXT_DOUBLE, EDITTEXT_NUMBER, BUTTON_COLORED, BUTTON_SIMPLE, SPINNER, SWITCH, EDITTEXT_MULTILINE, EDITTEXT_DOMAIN
    }

    public void setLl(LinearLayout ll)
    {
        this.ll = ll;
    }
}
/*================================================ F O R M   R O W   E L E M E N T   -   D A T A ================================================*/

/*
 * Pairs two FormRowData references, stored exactly as passed (null included), and exposes them
 * read-only through getters since the class has no setters.
 */
package com.solneria.move2mform;

public class FormRowDataDouble {

    private FormRowData formRowData1, formRowData2;

    public FormRowDataDouble(FormRowData formRowData1, FormRowData formRowData2) {
        this.formRowData1 = formRowData1;
        this.formRowData2 = formRowData2;
    }

    public FormRowData getFormRowData1() {
        return formRowData1;
    }

    public FormRowData getFormRowData2() {
        return formRowData2;
    }
}

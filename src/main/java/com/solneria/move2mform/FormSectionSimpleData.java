/*
 * Section data preset to SIMPLE, overwriting the ACCENTED default after the superclass constructor
 * runs.
 */
package com.solneria.move2mform;

public class FormSectionSimpleData extends FormSectionData {

    public FormSectionSimpleData(int sectionId, String sectionTitle, int sectionIconResId) {
        super(sectionId, sectionTitle, sectionIconResId);
        formSectionType = FormSectionType.SIMPLE;
    }
}

/*
 * Section data preset to SIMPLE_FOOTER; the assignment after super replaces the inherited ACCENTED
 * default.
 */
package com.solneria.move2mform;

public class FormSectionSimpleFooterData extends FormSectionData {
    public FormSectionSimpleFooterData(int sectionId, String sectionTitle, int sectionIconResId) {
        super(sectionId, sectionTitle, sectionIconResId);
        formSectionType = FormSectionType.SIMPLE_FOOTER;
    }
}

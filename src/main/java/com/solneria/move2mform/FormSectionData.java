/*
 * Describes one form section: an integer id, title, icon id, a display type and an ordered list of
 * rows appended through addRowData.
 */
package com.solneria.move2mform;

import java.util.ArrayList;
import java.util.List;

public class FormSectionData {

    public int sectionId;
    public int sectionIconResId;
    public String sectionTitle;
    public List<FormRowData> rowDatasInSection = new ArrayList<>();

    public enum FormSectionType {
        ACCENTED,
        SIMPLE,
        SIMPLE_FOOTER
    }

    /**
     * Starts as ACCENTED; subclasses overwrite it in their constructors once super has returned.
     */
    public FormSectionType formSectionType = FormSectionType.ACCENTED;

    public FormSectionData(int sectionId, String sectionTitle, int sectionIconResId) {
        this.sectionId = sectionId;
        this.sectionTitle = sectionTitle;
        this.sectionIconResId = sectionIconResId;
    }

    public void addRowData(FormRowData fieldRowData) {
        rowDatasInSection.add(fieldRowData);
    }

}

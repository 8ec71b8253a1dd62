package com.solneria.common.menu;

import java.util.Comparator;

/**
 * Orders pages by ascending index through Page.compareToIndex.
 */
public class PageComparator implements Comparator<Page>{
    public int compare(Page emp1, Page emp2) {
     
    return emp1.compareToIndex(emp2);
    }
}

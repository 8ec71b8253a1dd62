/*
 * Orders pages ascending by their index field, through Page.compareToIndex.
 */
package com.solneria.common.menu;

import java.util.Comparator;

public class PageComparator implements Comparator<Page>{
    public int compare(Page page1, Page page2) {
     
    return page1.compareToIndex(page2);
    }
}

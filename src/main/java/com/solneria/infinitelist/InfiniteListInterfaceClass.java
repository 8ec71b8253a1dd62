/*
 * Groups two callback interfaces: one for loading more items, item clicks and refresh, and a
 * variant that also supplies a text color.
 */
package com.solneria.infinitelist;

import android.view.View;

public class InfiniteListInterfaceClass
{
    public interface InfiniteListInterface {
        public void loadNewItems();

        public void clickItem(int imageId, View v);

        public void myRefreshList();
    }

    public interface InfiniteListInterfaceWithColor extends InfiniteListInterface{
        public int getTextColor();
    }
}

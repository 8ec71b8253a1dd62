/*
 * ArrayAdapter base for a growing list: subclasses supply loading, refresh and click handling, and
 * the three helpers change the backing items and then call notifyDataSetChanged so the attached
 * view redraws.
 */
package com.solneria.infinitelist;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Adapter behind InfiniteListView. The list view calls the four callbacks; the item helpers change
 * the list and redraw it.
 */
public abstract class InfiniteListAdapter<T> extends ArrayAdapter<T>
{
    public InfiniteListAdapter(Context context, int itemLayoutRes, List<T> itemList)
    {
        super(context, itemLayoutRes, itemList);
    }

    public abstract void onNewLoadRequired();

    public abstract void onRefresh();

    public abstract void onItemClick(int position, View view);

    public abstract void onItemLongClick(int position);

    public void addNewItem(ListView listView, T item)
    {
        add(item);
        notifyDataSetChanged();
    }

    public void addAll(ListView listView, List<? extends T> items)
    {
        // Resolves to ArrayAdapter.addAll(Collection), not to this two-argument method, so there
        // is no recursion; the items are appended in their given order.
        addAll(items);
        notifyDataSetChanged();
    }

    public void clearList(ListView listView)
    {
        clear();
        notifyDataSetChanged();
    }
}

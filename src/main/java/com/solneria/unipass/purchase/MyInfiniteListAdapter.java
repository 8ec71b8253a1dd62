/*
 * Binds the purchase history rows of an infinite list. Each row shows month, day, time, product
 * description, merchant, type label and colored price of one Purchase. Binding is done in the
 * static getViewStatic, which receives everything it needs as arguments; getView passes this
 * adapter's fields to it. Paging, refresh and item clicks are forwarded to the
 * InfiniteListInterface. Filtering is delegated to a ListFilter created on the activity's
 * PurchasePage. The same itemList is given to the superclass and kept here, so rows show whatever
 * that list holds when they are bound.
 */
package com.solneria.unipass.purchase;

import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solneria.infinitelist.InfiniteListAdapter;
import com.solneria.infinitelist.InfiniteListInterfaceClass;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

import java.util.ArrayList;

public class MyInfiniteListAdapter
        extends InfiniteListAdapter
        implements Filterable {

    private MainActivity callerActivity;
    private InfiniteListInterfaceClass.InfiniteListInterface infiniteListInterface;
    private int itemLayoutRes;
    /**
     * The same list object handed to the superclass constructor; rows are read from it by
     * position.
     */
    private ArrayList<Purchase> itemList;

    public MyInfiniteListAdapter(
            MainActivity callerActivity,
            InfiniteListInterfaceClass.InfiniteListInterface infiniteListInterface,
            int itemLayoutRes,
            ArrayList<Purchase> itemList) {

        super(callerActivity, itemLayoutRes, itemList);

        this.callerActivity = callerActivity;
        this.infiniteListInterface = infiniteListInterface;
        this.itemLayoutRes = itemLayoutRes;
        this.itemList = itemList;
    }

    /**
     * Caches the row's views and is stored as the row view's tag, so recycled rows reuse the
     * lookups.
     */
    static class ViewHolder {
        LinearLayout firstLayout;
        TextView monthText;
        TextView dayText;
        TextView timeText;
        TextView descriptionText;
        TextView merchantText;
        TextView typeText;
        TextView priceText;
        LinearLayout thirdLayout;
    }

    @Override
    public View getView(
            int position,
            View convertView,
            ViewGroup parent) {

        return getViewStatic(position, convertView,  parent, callerActivity, itemLayoutRes, itemList);
    }

    /**
     * Keeps no adapter state. The layout in itemLayoutRes is expected to contain every id looked
     * up below, since the binding code uses each of them without a null check.
     */
    public static View getViewStatic(
            int position,
            View convertView,
            ViewGroup parent,
            MainActivity callerActivity,
            int itemLayoutRes,
            ArrayList<Purchase> itemList) {

        ViewHolder holder;
        // A recycled view is expected to come from this method, because its tag is cast back to
        // this ViewHolder.
        if (convertView == null) {
            LayoutInflater inflater = callerActivity.getLayoutInflater();
            convertView = inflater.inflate(itemLayoutRes, parent, false);

            holder = new ViewHolder();
            holder.firstLayout = (LinearLayout) convertView.findViewById(R.id.first_layout);
            holder.monthText = (TextView) convertView.findViewById(R.id.month_text);
            holder.dayText = (TextView) convertView.findViewById(R.id.day_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);

            holder.descriptionText = (TextView) convertView.findViewById(R.id.description_text);

            holder.merchantText = (TextView) convertView.findViewById(R.id.merchant);
            holder.typeText = (TextView) convertView.findViewById(R.id.type_text);

            holder.priceText = (TextView) convertView.findViewById(R.id.price_text);
            holder.thirdLayout = (LinearLayout) convertView.findViewById(R.id.third_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With a null list or a position past the end, the view is returned unbound: either
        // freshly inflated and empty, or still showing its previous row.
        if (itemList != null && itemList.size() > position) {
            Purchase data = itemList.get(position);
            String monthStr = data.getPurchaseMonth();
            String dayStr = data.getPurchaseDay();
            String timeStr = data.getPurchaseTime();
            String merchantNameStr = data.getPurchaseMerchant();
            String priceStr = data.getPurchaseFormattedPrice();
            // Product names joined with ", ", with unit quantities resolved through the activity's
            // purchase page.
            String descriptionStr = data.getPurchaseFormattedDescription(callerActivity.getPurchasePage());

            // Names are unique per purchase id, so a shared-element transition can match the
            // merchant text and date block of this particular row.
            ViewCompat.setTransitionName(holder.merchantText, "textview_" + data.getPurchaseId());
            ViewCompat.setTransitionName(holder.firstLayout, "calendar_" + data.getPurchaseId());

            holder.monthText.setText(monthStr);
            holder.dayText.setText(dayStr);
            holder.timeText.setText(timeStr);
            holder.descriptionText.setText(descriptionStr);
            holder.merchantText.setText(merchantNameStr);

            if (data.isSellZero()) {
                // zero-sum sell: price and type are not displayed
                holder.priceText.setText("");
                holder.typeText.setText("");
                // A zero-sum sale hides the third layout. The else branch makes it visible again,
                // because a recycled row may still have it hidden.
                holder.thirdLayout.setVisibility(View.GONE);
            }
            else {
                // Restores visibility explicitly, since the row may previously have shown a
                // zero-sum sale.
                holder.thirdLayout.setVisibility(View.VISIBLE);
                holder.priceText.setText(priceStr);

                // The sign picks the color: -250 gives red, 300 gives green. An amount of 0 sets
                // no color, so the text keeps whatever color the view already has.
                if (data.getPurchaseAmount() < 0) {
                    holder.priceText.setTextColor(MainActivity.getColorCompat(callerActivity, R.color.red));
                } else if (data.getPurchaseAmount() > 0) {
                    holder.priceText.setTextColor(MainActivity.getColorCompat(callerActivity,R.color.green));
                }

                // The label is chosen by priority: storno, then top-up, transfer, redeem,
                // otherwise buy.
                holder.typeText.setText(data.getPurchaseType(callerActivity));

            }
        }
        return convertView;
    }

    @Override
    public void onNewLoadRequired() {
        // Called by the infinite list when more rows are needed; the interface does the loading.
        infiniteListInterface.loadNewItems();
    }

    @Override
    public void onRefresh() {
        // Forwards a refresh request to the interface.
        infiniteListInterface.myRefreshList();
    }

    @Override
    public void onItemClick(int position, View view) {
        // Forwards the click with the row view, so the receiver can use that view, for instance
        // its transition names.
        infiniteListInterface.clickItem(position, view);
    }

    @Override
    public void onItemLongClick(int position) {
        // do nothing now
    }

    @Override
    public Filter getFilter() {
        // Each call creates a new inner ListFilter bound to the activity's current PurchasePage.
        return callerActivity.getPurchasePage().new ListFilter();
    }
}

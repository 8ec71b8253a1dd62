/*
 * Shows one purchase's detail as the single row of a list. getView inflates the detail layout,
 * gives its nested alert list an AlertAdapter over the purchase's products, and sets the row's
 * minimum height to the unipass view height minus a default height and the detail fragment's
 * toolbar height. Those heights are read when the row is first built, so both views should already
 * be laid out by then; before layout getHeight returns 0.
 */
package com.solneria.unipass.detailfragment;

import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.solneria.unipass.MainActivity;
import com.solneria.unipass.NonScrollListView;
import com.solneria.unipass.R;
import com.solneria.unipass.UnipassInstatiator;
import com.solneria.unipass.purchase.AlertAdapter;
import com.solneria.unipass.purchase.Purchase;

/**
 * Adapter for exactly one Purchase, shown as a single detail row; getItem ignores the position and
 * always returns purchase.
 */
public class TransactionDetailedAdapter extends BaseAdapter {

    /**
     * Supplies the layout inflater, the dimension resources and the purchase page passed on to
     * each AlertAdapter.
     */
    MainActivity callerActivity = null;
    /**
     * Read only in getView, for the height of the unipass view.
     */
    UnipassInstatiator unipassInstatiator;
    /**
     * Source of the toolbar whose height is subtracted from the row's minimum height.
     */
    private final TransactionDetailFragment transactionDetailFragment;

    private RelativeLayout ll;
    private View detailLayout;
    private View bgLayout;

    /**
     * Assigned in getView before setListView runs, so setListView relies on getView having
     * inflated the row first.
     */
    private NonScrollListView alertListView;

    public CardView cardView;

    public TransactionDetailedAdapter(
            MainActivity callerActivity,
            UnipassInstatiator unipassInstatiator,
            Purchase purchase,
            Integer positionInListView,
            TransactionDetailFragment transactionDetailFragment) {
        this.callerActivity = callerActivity;
        this.unipassInstatiator = unipassInstatiator;
        this.purchase = purchase;
        this.positionInListView = positionInListView;
        this.transactionDetailFragment = transactionDetailFragment;
    }

    public Purchase purchase;
    private final Integer positionInListView;

    @Override
    public Object getItem(int position) {
        return purchase;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return 1; // at this adapter is just one item
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The row is built and filled only when no recycled view is given; a recycled view is
        // returned as it is, with the content it already shows.
        if (convertView == null) {
            LayoutInflater inflater = callerActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.purchase_detail_layout, parent, false);
            this.detailLayout = convertView;

            ll = (RelativeLayout) convertView;
            // Looked up before setListView, which sets its adapter on this field.
            alertListView = (NonScrollListView) this.detailLayout.findViewById(R.id.alertList);
            final Purchase data = (Purchase) getItem(position);


            setListView(data);
            setSumThings(data);

            // Example: a unipass view of 1200 px, a default height of 150 px and a toolbar of 100
            // px give a minimum row height of 1200 - 150 - 100 = 950 px.
            int tmpHeight = unipassInstatiator.unipassFragment.unipassView.getHeight();
            int sizeDefaultHeight = (int) (callerActivity.getResources().getDimension(R.dimen.size_default_height));
            int toolbarHeight = transactionDetailFragment.toolbar.getHeight();
            convertView.setMinimumHeight(tmpHeight - sizeDefaultHeight - toolbarHeight);
        }

        return convertView;
    }

    public void setHeaderThings(Purchase data) {
    }

    public void setSumThings(Purchase data) {
    }

    public void setListView(Purchase clickData) {
        // Each call builds a new adapter, using the activity's purchase page for unit lookups when
        // product quantities are formatted.
        final AlertAdapter adapter = new AlertAdapter(callerActivity, callerActivity.getPurchasePage(), clickData);

        alertListView.setAdapter(adapter);
    }
}

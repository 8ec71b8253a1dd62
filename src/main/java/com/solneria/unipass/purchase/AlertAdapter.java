/*
 * Lists the products of one purchase as non-selectable rows showing quantity, name with unit
 * quantity and notes, and line total. Row views are recycled through a ViewHolder kept in the
 * view's tag. Each row's text comes from Product, formatted with the purchase's display currency
 * and the PurchasePage unit table. For a cancelled purchase every total is shown as negative.
 */
package com.solneria.unipass.purchase;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

public class AlertAdapter extends BaseAdapter {

    private final MainActivity callerActivity;
    private final PurchasePage purchasePage;
    private final Purchase clickedPurchaseData;

    /**
     * Caches the three text views so that a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView num;
        TextView name;
        TextView price;
    }

    public AlertAdapter(MainActivity callerActivity, PurchasePage purchasePage,  Purchase clickedPurchaseData) {
        this.callerActivity = callerActivity;
        this.purchasePage = purchasePage;
        this.clickedPurchaseData = clickedPurchaseData;
    }

    @Override
    public int getCount() {
        return clickedPurchaseData.getProducts().size();
    }

    @Override
    public Object getItem(int i) {
        return this.clickedPurchaseData.getProducts().get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so rows neither react to taps nor show a selection state.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // multiply is -1 when purchaseCancellation is non-empty, otherwise 1.
        // Product.getFormattedValue multiplies the absolute total by it, so a total of 1500 in a
        // cancellation is shown as -1.500 followed by the currency.
        int multiply = clickedPurchaseData.getPurchaseCancellation() == null|| clickedPurchaseData.getPurchaseCancellation().equals("") ? 1 : - 1;

        if (convertView == null) {
            LayoutInflater inflater = this.callerActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.postransaction_alertlist_item, parent, false);
            holder = new ViewHolder();
            holder.num = (TextView) convertView.findViewById(R.id.piece);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Product tmpProduct = (Product) getItem(position);

        String tmpNumStr = tmpProduct.getProductQuantity() + "x";
        // The name gets a suffix such as " (1,5 kg)" only when both unit keys resolve on the
        // purchase page; otherwise the suffix is empty.
        String tmpNameStr = tmpProduct.getProductName() + tmpProduct.getQuantityStrWithParentheses(this.purchasePage);
        String tmpPriceStr = tmpProduct.getFormattedValue(clickedPurchaseData.getDispCurrency(), multiply);

        if (tmpNumStr != null) {
            // Top-ups, misc, transfer and redeem purchases hide the quantity column.
            // Purchase.getPurchaseFormattedDescription uses the same test to drop its "Nx" prefix.
            if (clickedPurchaseData.getPurchaseTopUp() > 0 || clickedPurchaseData.isPurchaseMisc() || clickedPurchaseData.isPurchaseTransfer() || clickedPurchaseData.isPurchaseRedeem()) {
                holder.num.setVisibility(View.GONE);
            } else {
                holder.num.setText(tmpNumStr);
            }
            String tmpNotesStr = tmpProduct.getNotes();
            // Notes add " (text)", or for a pack the comma-joined item names from its CSV, or
            // nothing when empty.
            holder.name.setText(tmpNameStr + tmpNotesStr);
            holder.price.setText(tmpPriceStr);
        }
        return convertView;
    }
}

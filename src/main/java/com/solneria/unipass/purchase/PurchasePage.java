/*
 * Shows the account's purchases in an endless list, fetching pages from the transactions service
 * with the session id and the offset that the list view keeps. Each page is parsed into Purchase
 * objects and appended to allPurchases. shownPurchases is then rebuilt from allPurchases through
 * the current filter text, which ListFilter sets. createLayout builds the list view and adapter
 * once and reuses them. A tap opens the detail of the tapped shown row. myRefreshList drops the
 * loaded rows and starts again from offset zero.
 */
package com.solneria.unipass.purchase;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.solneria.infinitelist.InfiniteListInterfaceClass;
import com.solneria.infinitelist.InfiniteListView;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;
import com.solneria.unipass.ViewPagerPageParent;
import com.solneria.unipass.detailfragment.TransactionDetailFragmentCreator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The transactions tab: the account's purchases, loaded page by page from the server as the list
 * is scrolled to its end. A tap opens the purchase's detail.
 */
public class PurchasePage extends ViewPagerPageParent implements InfiniteListInterfaceClass.InfiniteListInterface {

    private final MainActivity callerActivity;
    public InfiniteListView infiniteListView;
    private MyInfiniteListAdapter adapter;
    /** Every purchase loaded so far, in server order. */
    private final ArrayList<Purchase> allPurchases = new ArrayList<>();
    /** The rows shown: allPurchases, or those matching the filter text. */
    private final ArrayList<Purchase> shownPurchases = new ArrayList<>();
    /**
     * Holds only the units from the latest page, and getUnitByKey searches only these.
     */
    private final List<Unit> units = new ArrayList<>();
    /**
     * Lower-cased before use; an empty value means no filtering.
     */
    private CharSequence filterText = "";

    public PurchasePage(MainActivity callerActivity) {
        this.callerActivity = callerActivity;
    }

    @Override
    public ViewGroup createLayout(ViewGroup container) {
        // The view is built only once, and the first page is requested only at that point. Later
        // calls reuse the view and detach it from its old container, because a view can have only
        // one parent.
        if (infiniteListView == null) {
            infiniteListView = new InfiniteListView(callerActivity);
            adapter = new MyInfiniteListAdapter(callerActivity, this, R.layout.purchase_row, shownPurchases);
            infiniteListView.setAdapter(adapter);
            infiniteListView.listView.setTextFilterEnabled(true);
            loadNewItems();
        } else if (infiniteListView.getParent() != null) {
            ((ViewGroup) infiniteListView.getParent()).removeView(infiniteListView);
        }
        return infiniteListView;
    }

    public Unit getUnitByKey(String key) {
        for (Unit unit : units) {
            if (unit.unitKey.equals(key)) {
                return unit;
            }
        }
        // Returns null when the key is not among the latest page's units.
        return null;
    }

    /**
     * Asks for the next ITEM_COUNT_TO_LOAD purchases after those already loaded. A shorter page
     * means there are no more.
     */
    @Override
    public void loadNewItems() {
        // Without a session id no request is made and the loading state is not started.
        if (callerActivity.sid == null) {
            return;
        }
        infiniteListView.startLoading();
        // The timestamp makes each request URL different. offset is the number of purchases
        // already loaded, and count is the page size.
        AndroidNetworking.get("https://payments.example/services/transactions.php?timestamp=" + System.currentTimeMillis()
                + "&sid=" + callerActivity.sid + "&offset=" + infiniteListView.itemOffset + "&count=" + infiniteListView.ITEM_COUNT_TO_LOAD)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Loading is stopped first, so both the success path and the parse-failure
                        // path end the loading state.
                        infiniteListView.stopLoading();
                        try {
                            List<Purchase> page = parsePage(response);
                            infiniteListView.itemOffset += page.size();
                            // A full page means more rows may follow. With a page size of 20, a
                            // page of 20 keeps paging, while a page of 7 moves the offset by 7 and
                            // stops further requests.
                            infiniteListView.hasMore(page.size() == infiniteListView.ITEM_COUNT_TO_LOAD);
                            infiniteListView.firstDownloadFinished = true;
                            // New rows go into allPurchases and showFiltered rebuilds the shown
                            // rows, so a page loaded while a filter is active appears already
                            // filtered.
                            allPurchases.addAll(page);
                            showFiltered();
                            infiniteListView.setEmptyText(callerActivity.getString(R.string.no_transactions));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed answer stops further paging, and the offset and the
                            // loaded rows stay as they were.
                            infiniteListView.hasMore(false);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        infiniteListView.stopLoading();
                        // hasMore is left unchanged here; the empty text only tells the user that
                        // a connection is needed.
                        infiniteListView.setEmptyText(callerActivity.getString(R.string.internetneeds_for_loading));
                    }
                });
    }

    /**
     * Reads one page of the server's answer; its unit list replaces the known units.
     */
    List<Purchase> parsePage(JSONObject response) throws JSONException {
        JSONArray unitList = response.getJSONArray("units");
        // Units are replaced, not merged, on every page.
        units.clear();
        for (int i = 0; i < unitList.length(); i++) {
            JSONObject u = unitList.getJSONObject(i);
            units.add(new Unit(u.getString("KEY"), u.getString("NAME"), u.getDouble("MULTIPLIER"), u.getInt("CATEGORY"), u.getInt("HIDEONE") == 1));
        }
        List<Purchase> page = new ArrayList<>();
        JSONArray purchases = response.getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            // Every capitalised key except NOTES and CANCELLATION is required. One missing key
            // throws, and no purchase from that page is kept, because rows are added only after
            // parsePage returns. Flags count as set only when they equal 1.
            JSONObject p = purchases.getJSONObject(i);
            List<Product> products = new ArrayList<>();
            JSONArray productList = p.getJSONArray("PRODUCTS");
            for (int j = 0; j < productList.length(); j++) {
                JSONObject pr = productList.getJSONObject(j);
                ItemUnit itemUnit = new ItemUnit(pr.getString("UNITKEY"), pr.getString("DISPLAYUNITKEY"), pr.getInt("ISDEFAULT") == 1, pr.getInt("UNITQUANTITY"));
                products.add(new Product(pr.getString("KEY"), pr.getInt("QUANTITY"), pr.getString("NAME"), pr.getInt("PRICE"), pr.getInt("TOTAL"), itemUnit, pr.optString("NOTES")));
            }
            page.add(new Purchase(p.getString("RECEIPTID"), p.getString("MERCHANT"), p.getString("MERCHANTKEY"), p.getString("VENUE"),
                    p.getString("DATE"), p.getInt("AMOUNT"), p.getInt("TYPE"), products, p.getString("CURRENCY"), p.getString("DISPCURRENCY"),
                    p.getInt("TOPUP"), p.getInt("MISC") == 1, p.getInt("TRANSFER") == 1, p.getInt("REDEEM") == 1, p.optString("CANCELLATION"),
                    p.getInt("SELLZERO") == 1));
        }
        return page;
    }

    @Override
    public void clickItem(int position, View view) {
        // position indexes the shown rows, which differ from allPurchases while a filter is
        // active. Positions at or past their end do nothing.
        if (position < shownPurchases.size()) {
            Purchase purchase = shownPurchases.get(position);
            new TransactionDetailFragmentCreator(callerActivity, purchase, view, position, purchase.getPurchaseVenue());
        }
    }

    /**
     * Starts over from the first page.
     */
    @Override
    public void myRefreshList() {
        allPurchases.clear();
        // Offset 0 and hasMore(true) make the next request fetch the first page again, even after
        // an earlier short page had ended paging.
        infiniteListView.clearList();
        infiniteListView.itemOffset = 0;
        infiniteListView.hasMore(true);
        loadNewItems();
    }

    private boolean matches(Purchase purchase, String text) {
        String rowText = purchase.getPurchaseMerchant() + " " + purchase.getPurchaseFormattedDescription(this) + " "
                + purchase.getPurchaseType(callerActivity) + " " + purchase.getPurchaseVenue();
        // text must already be lower case, as showFiltered passes it. The four fields are joined
        // with spaces, so the text can match across two of them.
        return rowText.toLowerCase(Locale.getDefault()).contains(text);
    }

    private void showFiltered() {
        String text = filterText.toString().toLowerCase(Locale.getDefault());
        shownPurchases.clear();
        for (Purchase purchase : allPurchases) {
            // The shown rows are rebuilt from scratch each time, and an empty filter keeps every
            // loaded purchase.
            if (text.isEmpty() || matches(purchase, text)) {
                shownPurchases.add(purchase);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the rows whose merchant, description, type or venue contain the text, ignoring case.
     */
    public class ListFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // performFiltering runs off the main thread and only passes the text on, turning null
            // into "" so that every row shows. The list itself is rebuilt in publishResults on the
            // main thread, where the adapter may be touched.
            results.values = constraint == null ? "" : constraint;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filterText = (CharSequence) results.values;
            showFiltered();
        }
    }
}

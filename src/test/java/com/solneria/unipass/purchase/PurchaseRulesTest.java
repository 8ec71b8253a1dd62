/*
 * Checks two rules from the purchase package without any network. The first is how getPurchaseType
 * picks a type label from a Purchase's flags. The second is how a Product formats its quantity,
 * using the unit table that PurchasePage.parsePage reads from JSON. The type check needs an
 * Activity only for string resources, while the quantity check needs the units loaded before any
 * Product is asked for its quantity.
 */
package com.solneria.unipass.purchase;

import static org.junit.Assert.assertEquals;

import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The rules the transaction rows rest on: which type a purchase reads as, and a quantity shown in
 * its display unit.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

    /**
     * Every argument stays fixed apart from the top-up count, the misc, transfer and redeem flags
     * and the cancellation text, so each case differs only in what decides the type.
     */
    private static Purchase purchase(int topUp, boolean misc, boolean transfer, boolean redeem, String cancellation) {
        return new Purchase("R", "M", "m", "V", "2019-10-31 12:30:15", -100, 1, Collections.<Product>emptyList(), "HUF", "Ft",
                topUp, misc, transfer, redeem, cancellation, false);
    }

    @Test
    public void typePrecedenceIsCancellationTopUpTransferRedeemThenBuy() {
        // buildActivity(...).get() returns the activity without running its lifecycle; here it
        // serves only to resolve strings.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // A non-empty cancellation wins over every flag. With an empty or null cancellation, a
        // top-up of 1 comes next, then transfer, then redeem, and buy when none of these is set.
        assertEquals(activity.getString(R.string.storno), purchase(1, true, true, true, "R-1").getPurchaseType(activity));
        assertEquals(activity.getString(R.string.topup), purchase(1, true, true, true, "").getPurchaseType(activity));
        assertEquals(activity.getString(R.string.transfer2), purchase(0, true, true, true, null).getPurchaseType(activity));
        assertEquals(activity.getString(R.string.redeem), purchase(0, true, false, true, "").getPurchaseType(activity));
        assertEquals(activity.getString(R.string.buy), purchase(0, true, false, false, "").getPurchaseType(activity));
    }

    @Test
    public void quantitiesAreShownInTheirDisplayUnit() throws Exception {
        PurchasePage page = new PurchasePage(null);
        // Only the units matter here: g and kg share category 1 with multipliers 1 and 1000, and
        // db has HIDEONE set.
        page.parsePage(new JSONObject("{\"purchases\":[],\"units\":["
                + "{\"KEY\":\"db\",\"NAME\":\"db\",\"MULTIPLIER\":1,\"CATEGORY\":0,\"HIDEONE\":1},"
                + "{\"KEY\":\"g\",\"NAME\":\"g\",\"MULTIPLIER\":1,\"CATEGORY\":1,\"HIDEONE\":0},"
                + "{\"KEY\":\"kg\",\"NAME\":\"kg\",\"MULTIPLIER\":1000,\"CATEGORY\":1,\"HIDEONE\":0}]}"));
        // 1500 in g shown in kg gives 1500 / 1000 = 1.5; the replace lets the check pass whether
        // the number is written with a comma or a point.
        assertEquals(" (1.5 kg)", new Product("p", 1, "Liszt", 1, 1, new ItemUnit("g", "kg", false, 1500), "").getQuantityStrWithParentheses(page)
                .replace(',', '.'));
        assertEquals("250 g", new Product("p", 1, "Liszt", 1, 1, new ItemUnit("g", "g", true, 250), "").getQuantityStr(page));
        // With HIDEONE set, a quantity of one db gives an empty string, while 3 db is shown.
        assertEquals("", new Product("p", 1, "Kifli", 1, 1, new ItemUnit("db", "db", true, 1), "").getQuantityStr(page));
        assertEquals("3 db", new Product("p", 3, "Kifli", 1, 1, new ItemUnit("db", "db", true, 3), "").getQuantityStr(page));
        // Units missing from the table, l as the unit here and lb as the display unit below, give
        // an empty string.
        assertEquals("", new Product("p", 1, "X", 1, 1, new ItemUnit("l", "l", true, 2), "").getQuantityStr(page));
        assertEquals("", new Product("p", 1, "Liszt", 1, 1, new ItemUnit("g", "lb", false, 5), "").getQuantityStr(page));
    }
}

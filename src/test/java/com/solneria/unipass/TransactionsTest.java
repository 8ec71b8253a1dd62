package com.solneria.unipass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solneria.unipass.detailfragment.TransactionDetailFragment;
import com.solneria.unipass.purchase.Purchase;
import com.solneria.unipass.purchase.PurchasePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The transactions tab, the transaction detail and the user data tab against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransactionsTest extends AppTestBase {

    private PurchasePage page() {
        return activity.getPurchasePage();
    }

    private ListView list() {
        return page().infiniteListView.listView;
    }

    private void startOnTransactions() {
        startLoggedIn("anna@gmail.com");
        activity.viewPager.setCurrentItem(2);
        // itemOffset reaches 25 once the first page is in; the paging test later sees it climb to
        // 30 when the last page arrives.
        waitUntil("the first page", () -> list().getAdapter() != null && page().infiniteListView.itemOffset == 25);
        screen();
    }

    private View row(int position) {
        screen();
        // ListView holds child views only for the rows on screen, so the position is first
        // scrolled into view and the child index is taken relative to getFirstVisiblePosition; for
        // example, position 24 with row 18 first on screen gives child 6.
        list().setSelection(position);
        screen();
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private List<String> merchants() {
        List<String> merchants = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Only Purchase items are collected, so any other item the adapter holds is left out
            // of the list and its size.
            if (list().getAdapter().getItem(i) instanceof Purchase) {
                merchants.add(((Purchase) list().getAdapter().getItem(i)).getPurchaseMerchant());
            }
        }
        return merchants;
    }

    @Test
    public void pagesLoadAsTheListEndsUntilNoneIsLeft() {
        startOnTransactions();
        assertTrue(page().infiniteListView.hasMore);
        // Scrolling to row 24, the last of the first 25, makes the list ask for the next page; it
        // brings only 5 more rows, so itemOffset ends at 30 and hasMore turns false.
        row(24);
        waitUntil("the last page", () -> page().infiniteListView.itemOffset == 30);
        assertFalse(page().infiniteListView.hasMore);
        assertEquals(30, merchants().size());
        row(29);
        long now = android.os.SystemClock.uptimeMillis();
        // A drag up the screen at x 100, from y 600 through 300 to 100, at the end of the list;
        // with hasMore false, this must not add a loading footer.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 600}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 100}}) {
            list().dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], 100, touch[1], 0));
        }
        assertEquals("no load after the last page", 0, list().getFooterViewsCount());

        // myRefreshList starts the list over, so only the first 25 rows are loaded again.
        page().myRefreshList();
        waitUntil("the list started over", () -> page().infiniteListView.itemOffset == 25);
        assertEquals(25, merchants().size());
    }

    @Test
    public void rowsShowDateMerchantDescriptionTypeAndSignedPrice() {
        startOnTransactions();
        List<String> first = shownTexts(row(0));
        // A row reads as month, day, time, merchant, product line, signed price and type, in that
        // order; a negative price shows in red and a top-up's positive price in green.
        assertEquals(java.util.Arrays.asList("OCT", "31", "12:30:15", "Egyetemi Menza", "1x Napi menü, 2x Sajt (15 dkg)", "-1.450 Ft", string(R.string.buy)), first);
        assertEquals(activity.getResources().getColor(R.color.red), ((TextView) row(0).findViewById(R.id.price_text)).getCurrentTextColor());
        assertTrue(shownTexts(row(1)).contains("1x Snack csomag"));
        assertEquals(java.util.Arrays.asList("Egyenlegfeltöltés", "5.000 Ft", string(R.string.topup)), shownTexts(row(2)).subList(4, 7));
        assertEquals(activity.getResources().getColor(R.color.green), ((TextView) row(2).findViewById(R.id.price_text)).getCurrentTextColor());
        // Index 6 is the type text, as in the first row, so rows 3 to 5 cover the cancellation,
        // transfer and redeem types.
        assertEquals(string(R.string.storno), shownTexts(row(3)).get(6));
        assertEquals(string(R.string.transfer2), shownTexts(row(4)).get(6));
        assertEquals(string(R.string.redeem), shownTexts(row(5)).get(6));
        assertEquals(View.GONE, row(6).findViewById(R.id.third_layout).getVisibility());
    }

    @Test
    public void theFilterKeepsMatchingRows() {
        startOnTransactions();
        ((android.widget.Filterable) list().getAdapter()).getFilter().filter("büfé");
        // Filtering runs in the background and publishes its result later, hence the waits. The
        // expectations show the matching ignores case, since "büfé" finds the merchant "Büfé". The
        // lower-cased top-up label finds rows by their type, and an empty filter brings back all
        // 25 rows.
        waitUntil("the filtered rows", () -> merchants().size() == 4);
        assertEquals("Büfé", merchants().get(0));
        ((android.widget.Filterable) list().getAdapter()).getFilter().filter(string(R.string.topup).toLowerCase());
        waitUntil("the top-ups", () -> merchants().size() == 4 && merchants().get(0).equals("Online feltöltés"));
        ((android.widget.Filterable) list().getAdapter()).getFilter().filter("");
        waitUntil("all rows", () -> merchants().size() == 25);
    }

    @Test
    public void aTappedRowOpensItsDetailAndBackReturns() throws Exception {
        startOnTransactions();
        View row = row(0);
        // performItemClick passes position 0 to the list's item click listener, which is what
        // opens the detail fragment.
        list().performItemClick(row, 0, 0);
        waitUntil("the detail", () -> activity.unipassInstatiator.transactionDetailFragment != null
                && activity.unipassInstatiator.transactionDetailFragment.getView() != null);
        TransactionDetailFragment detail = activity.unipassInstatiator.transactionDetailFragment;
        List<String> texts = shownTexts(detail.getView());
        // The detail splits the date into the pieces "19.10.31. ", "12:30" and ":15", and lists
        // product names without the quantity prefix that the row shows.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("-1.450 Ft", "OCT", "31", "Egyetemi Menza", "19.10.31. ", "12:30", ":15", "Főépület", "R-00001", string(R.string.buy), "Napi menü", "Sajt (15 dkg)")));
        // The menza picture must be saved in the app's files directory, and
        // activity.numberOfImages must be back at 0, before the screen is saved.
        waitUntil("the merchant picture", () -> new File(activity.getFilesDir(), "menza.jpg").exists() && activity.numberOfImages == 0);
        savePicture("transaction");

        // setAlphas(75) is expected to give the gradient layout an alpha of about 0.5.
        detail.setAlphas(75);
        assertEquals(0.5f, detail.getView().findViewById(R.id.detail_gradient_layout).getAlpha(), 0.01f);

        // Back pops the detail off the fragment back stack, leaving the stack empty and the main
        // fragment visible again.
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.unipassInstatiator.unipassFragment.isVisible());

        list().performItemClick(row(1), 1, 1);
        // For the second row, the wait holds until the detail shows the merchant key bufe and
        // numberOfImages has settled at 0. Only then is it safe to check that no picture file was
        // written for that merchant.
        waitUntil("the second detail", () -> activity.unipassInstatiator.transactionDetailFragment.getView() != null
                && TransactionDetailFragment.purchaseData.getPurchaseMerchantKey().equals("bufe") && activity.numberOfImages == 0);
        assertFalse(new File(activity.getFilesDir(), "bufe.jpg").exists());
        assertTrue(shownTexts(activity.unipassInstatiator.transactionDetailFragment.getView()).toString(),
                shownTexts(activity.unipassInstatiator.transactionDetailFragment.getView()).contains("Snack csomag (Kóla, Chips)"));
    }

    @Test
    public void theDataTabShowsTheRegistrationData() {
        startLoggedIn("anna@gmail.com");
        // The registration data arrives some time after login, so the data tab is read only once
        // it is non-null.
        waitUntil("the registration data", () -> activity.registrationData != null);
        activity.viewPager.setCurrentItem(0);
        List<String> texts = shownTexts(screen());
        // The address is one text, with the country on the first line and the postcode, city and
        // street on the second.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Kiss Anna", "anna@gmail.com", "+36301234567", "2018.09.03.",
                "Magyarország\n4032 Debrecen Egyetem tér 1")));
    }
}

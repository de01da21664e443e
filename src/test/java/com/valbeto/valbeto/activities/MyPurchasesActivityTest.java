/*
 * Checks the purchases screen's list of the full pack and the single years. Buying one year
 * changes only that row, while buying the pack shrinks the list to the years, all marked
 * purchased.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.listShowWS.Show;

import org.junit.Test;

public class MyPurchasesActivityTest extends AppTest {

    /**
     * Builds the row view from the adapter with no view to reuse, so each call reflects the
     * adapter's current data rather than what was last drawn.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePackAndTheYearsWithTheirStateAndBuysAYear() {
        signInAlice();
        MyPurchasesActivity activity = start(MyPurchasesActivity.class);
        ListView list = activity.findViewById(R.id.shows_list);
        // Six rows: 0 is the pack header, 1 the pack covering 2021 to 2023, 2 the year header,
        // then year rows at 3 to 5 starting with 2023 and 2022.
        waitFor(() -> list.getAdapter().getCount() == 6);

        assertEquals("Full package", text(row(list, 0), R.id.countryLabel));
        assertEquals("2021 to 2023", text(row(list, 1), R.id.yearLabel));
        assertEquals("Year by year", text(row(list, 2), R.id.countryLabel));
        assertEquals("2023", ((Show) list.getAdapter().getItem(3)).getYear());
        assertEquals("Buy now", text(row(list, 3), R.id.statusLabel));
        assertEquals("2022", ((Show) list.getAdapter().getItem(4)).getYear());
        assertEquals("Buy now", text(row(list, 4), R.id.statusLabel));

        // The store is set to report the 2022 product, so only row 4 turns Purchased and its
        // neighbours stay Buy now.
        BillingClient.setTestPurchase("valbeto2022");
        row(list, 4).findViewById(R.id.buyPurchase).performClick();
        waitFor(() -> text(row(list, 4), R.id.statusLabel).equals("Purchased"));
        assertEquals("Buy now", text(row(list, 3), R.id.statusLabel));
        assertEquals("Buy now", text(row(list, 5), R.id.statusLabel));
    }

    @Test
    public void buyingThePackLeavesOnlyTheYearsAllPurchased() {
        signInAlice();
        MyPurchasesActivity activity = start(MyPurchasesActivity.class);
        ListView list = activity.findViewById(R.id.shows_list);
        waitFor(() -> list.getAdapter().getCount() == 6);

        BillingClient.setTestPurchase("euroscoreboardpack");
        row(list, 1).findViewById(R.id.buyPurchase).performClick();
        // After the pack the list drops from 6 rows to 4: the pack header and row go, leaving the
        // year header at 0 and three years at 1 to 3, each Purchased.
        waitFor(() -> list.getAdapter().getCount() == 4 && text(row(list, 3), R.id.statusLabel).equals("Purchased"));
        assertEquals("Year by year", text(row(list, 0), R.id.countryLabel));
        for (int i = 1; i < 4; i++) {
            assertEquals("Purchased", text(row(list, i), R.id.statusLabel));
        }
    }
}

/*
 * Covers buying a year from the show list. Tapping an unpaid show starts the purchase screen for a
 * result with that year's product. That screen finishes only once the store reports the purchase,
 * and the home screen then shows every show paid. A second test signs the user out on the phone
 * and on the server before buy is tapped, and expects the login screen instead. Helpers read the
 * paid state from the adapter and, through the api, from the server.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.requests.ApiCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.scoreboard.GroupRepository;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PurchaseActivityTest extends AppTest {

    /**
     * True when every show in the adapter is paid, and also for an empty adapter, since the loop
     * then never runs.
     */
    private static boolean allPaid(ListAdapter shows) {
        for (int i = 0; i < shows.getCount(); i++) {
            if (!((Show) shows.getItem(i)).isPaid()) {
                return false;
            }
        }
        return true;
    }

    /** Whether the server counts any show of the year as paid for the signed-in user. */
    private static boolean paidOnServer(String year) {
        // The callback writes into this list because a local variable cannot be reassigned from
        // inside it; the wait ends once the single response is added.
        List<Boolean> paid = new ArrayList<>();
        ApiManager.getInstance().listShows(new ApiCallback<List<Show>>(null) {
            @Override
            public void onResponseHTTP(List<Show> shows) {
                boolean any = false;
                for (Show show : shows) {
                    // Any paid show of the year makes the result true; a year with no shows gives
                    // false.
                    any |= show.getYear().equals(year) && show.isPaid();
                }
                paid.add(any);
            }
        });
        waitFor(() -> !paid.isEmpty());
        return paid.get(0);
    }

    @Test
    public void buysTheYearOfAnUnpaidShowOnlyWhenTheStoreReportsThePurchase() {
        signInAlice();
        Intent year = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra(HomeActivity.EXTRA_YEAR, "2022");
        HomeActivity home = start(HomeActivity.class, year);
        StickyListHeadersListView list = home.findViewById(R.id.recyclerview);
        ListAdapter shows = list.getAdapter();
        // Year 2022 has three shows, and the first is checked to be unpaid.
        waitFor(() -> shows.getCount() == 3);
        assertFalse(((Show) shows.getItem(0)).isPaid());

        list.getWrappedList().performItemClick(null, 0, 0);
        // Tapping the unpaid show starts the purchase screen for a result, with the year's product
        // in SKU_EXTRA and request code 4.
        ShadowActivity.IntentForResult buy = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals("VALBETO2022", buy.intent.getStringExtra(PurchaseActivity.SKU_EXTRA));
        assertEquals(4, buy.requestCode);

        // the store sells nothing: the flow ends without a purchase and the show stays unpaid
        PurchaseActivity purchase = start(PurchaseActivity.class, buy.intent);
        purchase.findViewById(R.id.btnBuy).performClick();
        // The spinner hiding marks the end of the attempt; the screen stays open and the server
        // still lists 2022 unpaid.
        waitFor(() -> !visible(purchase.findViewById(R.id.spinner)));
        assertFalse(purchase.isFinishing());
        assertFalse(paidOnServer("2022"));

        // the store reports the purchase: acknowledged, recorded by the server, result OK
        BillingClient.setTestPurchase("valbeto2022");
        purchase.findViewById(R.id.btnBuy).performClick();
        waitFor(purchase::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        List<Purchase> owned = new ArrayList<>();
        // A fresh client queries in-app purchases; its callback fills the list, and the first
        // entry must be acknowledged.
        BillingClient.newBuilder(purchase).build().queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, list1) -> owned.addAll(list1));
        waitFor(() -> !owned.isEmpty());
        assertTrue(owned.get(0).isAcknowledged());

        // Handing RESULT_OK back to home makes it reload its shows; the wait ends when every row
        // is paid.
        shadowOf(home).receiveResult(buy.intent, Activity.RESULT_OK, null);
        waitFor(() -> allPaid(shows));
    }

    @Test
    public void buyingWithNoSignedInUserOpensLogin() {
        signInAlice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class)
                .putExtra(PurchaseActivity.SKU_EXTRA, "VALBETO2022");
        PurchaseActivity purchase = start(PurchaseActivity.class, intent);

        // signed out meanwhile, on the phone and on the server
        GroupRepository.getInstance().clearAll();
        boolean[] out = new boolean[1];
        // The raw callback gets an Object response; only its completion is used, to end the wait.
        ApiManager.getInstance().logout(new ApiCallback(null) {
            @Override
            public void onResponseHTTP(Object response) {
                out[0] = true;
            }
        });
        waitFor(() -> out[0]);

        // With no user, the buy attempt starts the login screen for a result, with request code 1
        // as on the year list screen.
        purchase.findViewById(R.id.btnBuy).performClick();
        waitFor(() -> !visible(purchase.findViewById(R.id.spinner)));
        ShadowActivity.IntentForResult login = shadowOf(purchase).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
    }
}

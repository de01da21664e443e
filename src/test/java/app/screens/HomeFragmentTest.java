/*
 * UI tests of HomeActivity, which lists a year's shows under sticky headers. Each test opens the
 * screen for a year and waits until the list has three shows, and where needed until their paid
 * state is known. It then checks the titles and headers, and what a tap starts. A paid show opens
 * ShowActivity, an unpaid one opens PurchaseActivity for that year, and a visitor who is not
 * signed in gets the login dialog.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.HomeActivity;
import com.valbeto.valbeto.activities.PurchaseActivity;
import com.valbeto.valbeto.activities.ShowActivity;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.requests.ApiCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HomeFragmentTest extends AppTest {

    /**
     * The year travels as the EXTRA_YEAR extra, and the activity is started through AppTest's
     * start helper.
     */
    private static HomeActivity openYear(String year) {
        Intent intent = new Intent().putExtra(HomeActivity.EXTRA_YEAR, year);
        return start(HomeActivity.class, intent);
    }

    private static StickyListHeadersListView showsOf(HomeActivity home) {
        // The StickyListHeadersListView is the view with id recyclerview.
        return home.findViewById(R.id.recyclerview);
    }

    private static Show showAt(HomeActivity home, int position) {
        return (Show) showsOf(home).getAdapter().getItem(position);
    }

    @Test
    public void listsTheYearsShowsUnderTheirHeadersAndOpensAPaidOne() {
        signInAlice();
        buy("VALBETO2023");
        HomeActivity home = openYear("2023");
        StickyListHeadersListView list = showsOf(home);
        // The count and the paid flag are awaited together, so the assertions don't run before the
        // purchase made above shows on the second show.
        waitFor(() -> list.getAdapter().getCount() == 3 && Boolean.TRUE.equals(showAt(home, 1).isPaid()));

        assertEquals("Eurovision - All songs", showAt(home, 0).getTitle());
        assertEquals("Eurovision - Grand Final", showAt(home, 1).getTitle());
        assertEquals("Eurovision - Semi-final 1", showAt(home, 2).getTitle());
        // Header views are built through the adapter with no convertView; positions 0 and 1 fall
        // under different headers, giving the two section texts.
        TextView first = (TextView) list.getAdapter().getHeaderView(0, null, list).findViewById(R.id.country);
        TextView second = (TextView) list.getAdapter().getHeaderView(1, null, list).findViewById(R.id.country);
        assertEquals(home.getString(R.string.all_songs).toUpperCase(), first.getText().toString());
        assertEquals(home.getString(R.string.official_selection).toUpperCase(), second.getText().toString());

        // The click goes to the wrapped ListView inside StickyListHeadersListView; position 1 is
        // the paid show.
        list.getWrappedList().performItemClick(null, 1, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), opened.getComponent().getClassName());
        // The show's id "32" is handed to ShowActivity as EXTRA_SHOW.
        assertEquals("32", opened.getStringExtra(ShowActivity.EXTRA_SHOW));
    }

    @Test
    public void anUnpaidShowOpensItsPurchaseAndAPurchaseReloadsTheList() {
        signInAlice();
        HomeActivity home = openYear("2022");
        StickyListHeadersListView list = showsOf(home);
        // Waiting for a non-null isPaid makes sure the flag has been filled in before it is
        // checked for false.
        waitFor(() -> list.getAdapter().getCount() == 3 && showAt(home, 1).isPaid() != null);
        assertEquals(false, showAt(home, 1).isPaid());

        list.getWrappedList().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult purchase = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals("VALBETO2022", purchase.intent.getStringExtra(PurchaseActivity.SKU_EXTRA));
        // The purchase screen is started for a result with request code 4, which is how its answer
        // is routed back.
        assertEquals(4, purchase.requestCode);

        // the purchase screen records the year on the server, then answers OK
        boolean[] recorded = {false};
        ApiManager.getInstance().handleTransaction("VALBETO2022", null, new ApiCallback<Object>(home) {
            @Override
            public void onResponseHTTP(Object response) {
                recorded[0] = true;
            }
        });
        waitFor(() -> recorded[0]);
        // Delivering RESULT_OK for that intent makes the screen reload, after which the second
        // show reads as paid.
        shadowOf(home).receiveResult(purchase.intent, Activity.RESULT_OK, null);
        waitFor(() -> showAt(home, 1).isPaid());
    }

    @Test
    public void anUnpaidShowAsksAVisitorToLogIn() {
        HomeActivity home = openYear("2023");
        StickyListHeadersListView list = showsOf(home);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // Position 2 is a show that needs a signed-in user, so the screen shows need_login_msg in
        // a dialog instead of opening anything.
        list.getWrappedList().performItemClick(null, 2, 2);
        assertEquals(home.getString(R.string.need_login_msg), dialogText());
    }
}

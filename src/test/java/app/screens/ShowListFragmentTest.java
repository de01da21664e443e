/*
 * Tests of HomeYearActivity, the screen listing years. A year stored in Realm as pending is sent
 * once the screen loads, and tapping a year opens HomeActivity for it. When the server can't be
 * reached, a dialog shows no_connection, and its OK button loads the years again.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valbeto.backend.Backend;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.HomeActivity;
import com.valbeto.valbeto.activities.HomeYearActivity;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Year;

import org.junit.Test;

import io.realm.Realm;

public class ShowListFragmentTest extends AppTest {

    @Test
    public void pendingPaidYearIsSentAndTappingAYearOpensItsShows() {
        signInAlice();
        // Stores 2022 as a Year row, whose disappearance later shows the screen has handled it.
        Realm.getDefaultInstance().executeTransaction(r -> r.insertOrUpdate(new Year("2022")));

        HomeYearActivity home = start(HomeYearActivity.class);
        ListView years = home.findViewById(R.id.shows_list);
        // Both are awaited together: three years listed and no Year rows left in Realm.
        waitFor(() -> years.getAdapter().getCount() == 3
                && Realm.getDefaultInstance().where(Year.class).findAll().isEmpty());
        waitFor(() -> paidShowsOf("2022"));

        // Position 1 is the 2022 row, which reaches HomeActivity as EXTRA_YEAR.
        years.performItemClick(null, 1, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2022", opened.getStringExtra(HomeActivity.EXTRA_YEAR));
    }

    @Test
    public void unreachableServerShowsTheRetryMessage() {
        signInAlice();
        // Stopping the backend before the screen starts makes its first load fail.
        backend.stop();

        HomeYearActivity home = start(HomeYearActivity.class);
        // The dialog's OK button becoming visible marks the failed load.
        waitFor(() -> visible(home.findViewById(R.id.ok)));
        assertEquals(home.getString(R.string.no_connection), dialogText());
    }

    @Test
    public void retryAfterAFailedLoadFetchesTheYearsAgain() throws Exception {
        signInAlice();
        backend.stop();
        HomeYearActivity home = start(HomeYearActivity.class);
        waitFor(() -> visible(home.findViewById(R.id.ok)));

        // A new backend on port 8080 goes into the shared field before OK is pressed, so the retry
        // reaches a running server.
        backend = Backend.start(8080);
        home.findViewById(R.id.ok).performClick();
        ListView years = home.findViewById(R.id.shows_list);
        waitFor(() -> years.getAdapter().getCount() == 3);
    }

    /** True when the 2022 shows the server lists (cached by the screen) are paid. */
    private static boolean paidShowsOf(String year) {
        // Takes the first cached show of the year; it counts only if isPaid is exactly TRUE, so
        // null reads as unpaid.
        Show show = Realm.getDefaultInstance().where(Show.class).equalTo("year", year).findFirst();
        return show != null && Boolean.TRUE.equals(show.isPaid());
    }
}

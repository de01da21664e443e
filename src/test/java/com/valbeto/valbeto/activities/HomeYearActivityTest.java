/*
 * Checks the year list screen's login gate. Launched with nobody signed in, it starts the login
 * screen for a result with request code 1 and finishes if that result is cancelled. On success it
 * shows the signed-in name, fills the friends list and lists the years the server serves, newest
 * first.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.listShowWS.Show;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.scoreboard.GroupRepository;

public class HomeYearActivityTest extends AppTest {

    @Test
    public void launcherAsksForLoginThenListsTheServedYearsNewestFirst() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Starts the screen with the package's launcher intent, as opening the app would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        HomeYearActivity home = (HomeYearActivity) Robolectric.buildActivity(HomeYearActivity.class, launch).setup().get();

        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);

        // The session exists before RESULT_OK is delivered, so the screen can load the user's data
        // when the login result arrives.
        signInAlice();
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);

        ListAdapter years = ((ListView) home.findViewById(R.id.shows_list)).getAdapter();
        // Three years come back in order 2023, 2022, 2021.
        waitFor(() -> years.getCount() == 3);
        assertEquals("2023", ((Show) years.getItem(0)).getYear());
        assertEquals("2022", ((Show) years.getItem(1)).getYear());
        assertEquals("2021", ((Show) years.getItem(2)).getYear());
    }

    @Test
    public void loginRedirectCancelledLeavesTheAppAndLoggedInReloadsTheHeaderAndFriends() {
        HomeYearActivity leaving = start(HomeYearActivity.class);
        ShadowActivity.IntentForResult cancelled = shadowOf(leaving).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), cancelled.intent.getComponent().getClassName());
        assertEquals(1, cancelled.requestCode);
        // Cancelling the login leaves the app: the screen finishes rather than staying open
        // without a user.
        shadowOf(leaving).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertTrue(leaving.isFinishing());

        // A fresh screen is needed for the success path, since the first one is finishing.
        HomeYearActivity home = start(HomeYearActivity.class);
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        signInAlice();
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertFalse(home.isFinishing());
        assertEquals("Alice", ((TextView) home.findViewById(R.id.main_activity_profile_name)).getText().toString());
        // The friends list in the shared repository is reloaded after login; the wait ends once it
        // holds the one followed user.
        waitFor(() -> GroupRepository.getInstance().getFriendsList().size() == 1);
        assertEquals("Bob", GroupRepository.getInstance().getFriendsList().get(0).getName());
    }
}

/*
 * Exercises the user search screen and following someone from its results, using users set up for
 * each test. The first test walks from the followings list to search, pages results by scrolling,
 * follows the last result and checks that both the followings list and the server gain it. The
 * others check the five-character search minimum, the cap on followings, and that search works
 * before any following is stored on the phone. The search helper types into the field and fires
 * the IME search action, as the keyboard's search key would.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.friendsWS.Followings;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsActivityTest extends AppTest {

    @Test
    public void findsUsersByNameLoadsMoreOnScrollAndFollowsTheTappedOne() throws Exception {
        // One user the signed-in account already follows, plus 24 it does not follow.
        addUsers("Eurofan", 1, "alice@valbeto.test", "alice-pass");
        addUsers("Eurofans", 24, null, null);
        signInAlice();
        ActivityController<FollowFriendsActivity> friends = Robolectric.buildActivity(FollowFriendsActivity.class).setup();
        RecyclerView friendList = friends.get().findViewById(R.id.recyclerview);
        // Two rows are the account's starting following and Eurofan 01; waiting for the spinner to
        // hide too makes sure loading is over before the button is used.
        waitFor(() -> friendList.getAdapter().getItemCount() == 2 && !visible(friends.get().findViewById(R.id.spinner)));

        friends.get().findViewById(R.id.findFriendsButton).performClick();
        Intent next = shadowOf(friends.get()).getNextStartedActivity();
        assertEquals(FindFriendsActivity.class.getName(), next.getComponent().getClassName());
        // The follow screen is paused and stopped as it would be behind the search screen, and is
        // later restarted and resumed to show the new following.
        friends.pause().stop();
        FindFriendsActivity find = start(FindFriendsActivity.class, next);

        // a page holds 20 users; the one already followed (Eurofan 01) is left out of the list
        RecyclerView results = search(find, "eurofan");
        // Worked count: "eurofan" matches Eurofan 01 and Eurofans 01 to 24, 25 users; the first
        // page of 20 is Eurofan 01 plus Eurofans 01 to 19, and dropping the followed one leaves 19
        // rows.
        waitFor(() -> results.getAdapter().getItemCount() == 19 && !visible(find.findViewById(R.id.spinner)));
        assertEquals("Eurofans 01", ((TextView) row(results, 0).findViewById(R.id.add_every_step_friend_name_text_view)).getText().toString());
        assertEquals(19, results.getAdapter().getItemCount());
        // Scrolling past the end loads the next page, Eurofans 20 to 24, so the count becomes 19 +
        // 5 = 24, with row 19 right after row 18 and no gap or repeat.
        results.scrollBy(0, 3000);
        waitFor(() -> results.getAdapter().getItemCount() > 19);
        assertEquals(24, results.getAdapter().getItemCount());
        assertEquals("Eurofans 19", ((TextView) row(results, 18).findViewById(R.id.add_every_step_friend_name_text_view)).getText().toString());
        assertEquals("Eurofans 20", ((TextView) row(results, 19).findViewById(R.id.add_every_step_friend_name_text_view)).getText().toString());
        View last = row(results, 23);
        assertEquals("Eurofans 24", ((TextView) last.findViewById(R.id.add_every_step_friend_name_text_view)).getText().toString());

        // Tapping a result follows that user and closes the search screen.
        last.performClick();
        waitFor(find::isFinishing);
        // Returning to the follow screen reloads its list, which now has three rows with the new
        // following last.
        friends.restart().resume();
        waitFor(() -> friendList.getAdapter().getItemCount() == 3);
        assertEquals("Eurofans 24", ((TextView) row(friendList, 2).findViewById(R.id.add_every_friend_name_text_view)).getText().toString());

        // The server is asked directly, to confirm the follow was stored there and not only shown;
        // the callback fills the list and the wait ends on the first response.
        List<String> followed = new ArrayList<>();
        ApiManager.getInstance().getFollowings(new ApiCallback<Followings>(friends.get()) {
            @Override
            public void onResponseHTTP(Followings response) {
                for (Profile profile : response.getFollowings()) {
                    followed.add(profile.getName());
                }
            }
        });
        waitFor(() -> !followed.isEmpty());
        assertEquals(List.of("Bob", "Eurofan 01", "Eurofans 24"), followed);
    }

    @Test
    public void refusesSearchesUnderFiveCharactersAndAHundredthFollowing() throws Exception {
        // 98 followings plus the existing one give 99, one short of the cap, so following the
        // single Eurofan match would be the hundredth.
        addUsers("Fan", 98, "alice@valbeto.test", "alice-pass");
        addUsers("Eurofan", 1, null, null);
        signInAlice();
        FollowFriendsActivity friends = start(FollowFriendsActivity.class);
        waitFor(() -> ((RecyclerView) friends.findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 99);
        FindFriendsActivity find = start(FindFriendsActivity.class);

        // Four characters are refused with a dialog at once, with no wait, and the results stay
        // empty.
        RecyclerView results = search(find, "Euro");
        assertEquals(find.getString(R.string.search_error_title), dialogText());
        assertEquals(0, results.getAdapter().getItemCount());

        search(find, "Eurofan");
        waitFor(() -> results.getAdapter().getItemCount() == 1 && !visible(find.findViewById(R.id.spinner)));
        // Tapping the match at 99 followings shows the limit dialog and keeps the screen open.
        row(results, 0).performClick();
        assertEquals(find.getString(R.string.max_friends_reached), dialogText());
        assertFalse(find.isFinishing());
    }

    @Test
    public void searchListsUsersBeforeAnyFollowingIsStoredOnThePhone() throws Exception {
        // Search is started directly, without opening the follow screen first, so no followings
        // have been fetched to the phone.
        addUsers("Eurofan", 2, null, null);
        signInAlice();
        FindFriendsActivity find = start(FindFriendsActivity.class);
        RecyclerView results = search(find, "Eurofan");
        waitFor(() -> results.getAdapter().getItemCount() == 2 && !visible(find.findViewById(R.id.spinner)));
    }

    /**
     * Sets the text, fires IME_ACTION_SEARCH on the field and returns the results list, whose id
     * differs from the follow screen's list; callers wait on its count.
     */
    private static RecyclerView search(FindFriendsActivity find, String text) {
        EditText field = find.findViewById(R.id.searchInput);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return find.findViewById(R.id.recyclerView);
    }
}

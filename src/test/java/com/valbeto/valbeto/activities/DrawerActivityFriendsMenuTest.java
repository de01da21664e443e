/*
 * Drives the friends side menu of the show screen end to end. A signed-in user with a purchased
 * year, one group, one friend and one group-me entry first refreshes the shared group repository
 * from the home screen. The test then opens a show and taps each menu row, checking the page or
 * intent each one leads to. A second test builds the same menu on the home screen, where rows only
 * answer with dialogs, and a third checks that a destroyed show screen is no longer on the event
 * bus. The names helper reads the menu adapter only after letting the main looper run.
 */
package com.valbeto.valbeto.activities;

import static com.valbeto.valbeto.activities.AddGroupsActivityTest.makeGroups;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.events.RefreshEvent;
import com.valbeto.valbeto.menu.MenuEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.scoreboard.GroupRepository;
import de.greenrobot.event.EventBus;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DrawerActivityFriendsMenuTest extends AppTest {

    @Test
    public void friendsDrawerOfAShowListsItsGroupsAndFriendsAndOpensTheirPagesAndRankings() {
        signInAlice();
        buy("VALBETO2023");
        String group = makeGroups(1).get(0);
        start(HomeActivity.class, new Intent().putExtra(HomeActivity.EXTRA_YEAR, "2023"));
        // Posting the refresh makes the home screen reload friends and groups; the wait needs all
        // three repository lists filled before the show starts, since the menu read below lists
        // what they hold.
        EventBus.getDefault().post(new RefreshEvent());
        waitFor(() -> GroupRepository.getInstance().getFriendsList().size() == 1 && GroupRepository.getInstance().getGroupList().size() == 1
                && GroupRepository.getInstance().getGroupMeList().size() == 1);
        ShowActivity show = start(ShowActivity.class, showIntent("2023", "32"));

        // The help button fills the side list with the friends menu; rows come as all users, then
        // the group, the group-me row and the friend.
        show.findViewById(R.id.help_button).performClick();
        StickyListHeadersListView drawer = show.findViewById(R.id.side_menu_list);
        assertEquals(List.of("All users", "Group 1", "Eurofans", "Bob"), names(drawer));

        // Tapping the friend row at position 3 moves the show's pager to page 1 instead of
        // starting a screen.
        drawer.getWrappedList().performItemClick(null, 3, 3);
        assertEquals(1, show.getViewPager().getCurrentItem());

        // The group row opens the ranking with both the group id and the show id, so the ranking
        // stays on show 32.
        drawer.getWrappedList().performItemClick(null, 1, 1);
        Intent ranking = shadowOf(show).getNextStartedActivity();
        assertEquals(group, ranking.getStringExtra(ShowActivity.EXTRA_GROUP_ID));
        assertEquals("32", ranking.getStringExtra(ShowActivity.EXTRA_SHOW));

        // The group-me row passes its own id, here 1, in a separate extra.
        drawer.getWrappedList().performItemClick(null, 2, 2);
        assertEquals("1", shadowOf(show).getNextStartedActivity().getStringExtra(ShowActivity.EXTRA_GROUP_ME_ID));

        // The all-users row restarts the show without the community flag; the community entry
        // tapped below is the one that sets it.
        drawer.getWrappedList().performItemClick(null, 0, 0);
        Intent again = shadowOf(show).getNextStartedActivity();
        assertEquals("32", again.getStringExtra(ShowActivity.EXTRA_SHOW));
        assertFalse(again.hasExtra(ShowActivity.EXTRA_IS_COMMUNITY));

        // After the toolbar menu button, the same side list holds a menu with a community row, so
        // the names are read again and the row is found by name rather than by a fixed position.
        show.findViewById(R.id.toolbar_menu_button).performClick();
        List<String> side = names(drawer);
        drawer.getWrappedList().performItemClick(null, side.indexOf("Community"), 0);
        Intent community = shadowOf(show).getNextStartedActivity();
        assertTrue(community.getBooleanExtra(ShowActivity.EXTRA_IS_COMMUNITY, false));
        assertEquals("32", community.getStringExtra(ShowActivity.EXTRA_SHOW));
    }

    @Test
    public void outsideAShowTheFriendsDrawerSaysThereAreNoFriendsOrGroupsOnThisScreen() {
        signInAlice();
        makeGroups(1);
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra(HomeActivity.EXTRA_YEAR, "2023"));
        EventBus.getDefault().post(new RefreshEvent());
        waitFor(() -> GroupRepository.getInstance().getFriendsList().size() == 1 && GroupRepository.getInstance().getGroupList().size() == 1
                && GroupRepository.getInstance().getGroupMeList().size() == 1);
        // no screen but a show opens this drawer: build it here as a show does
        home.setupFriendsMenu();
        StickyListHeadersListView drawer = home.findViewById(R.id.side_menu_list);
        // Row 3 is the friend, as on the show screen.
        assertEquals("Bob", names(drawer).get(3));

        // Without a show, a friend or group row only shows an explaining dialog, and the all-users
        // row starts nothing, so the next started intent is null.
        drawer.getWrappedList().performItemClick(null, 3, 3);
        assertEquals(home.getString(R.string.no_friends_on_this_screen), dialogText());
        drawer.getWrappedList().performItemClick(null, 1, 1);
        assertEquals(home.getString(R.string.no_group_screen), dialogText());
        drawer.getWrappedList().performItemClick(null, 0, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aClosedShowScreenNoLongerListensForEvents() {
        signInAlice();
        buy("VALBETO2023");
        // setup runs create through resume, and pause, stop, destroy then runs the full teardown;
        // the assertion holds only if the screen leaves the default bus on the way down.
        ActivityController<ShowActivity> show = Robolectric.buildActivity(ShowActivity.class, showIntent("2023", "32")).setup();
        show.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(show.get()));
    }

    /**
     * Idles the main looper for 300 ms so posted work that fills the adapter runs first, then
     * returns each row's name in adapter order; every item must be a MenuEntry or the cast throws.
     */
    private static List<String> names(StickyListHeadersListView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListAdapter adapter = list.getWrappedList().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((MenuEntry) adapter.getItem(i)).getName());
        }
        return names;
    }
}

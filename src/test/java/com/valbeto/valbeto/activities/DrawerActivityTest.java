/*
 * Checks that each row and button of the main and side drawer menus starts the intended screen or
 * outside link. Small helpers click a list row or a view and return the intent that click started,
 * then compare it by target class or by view action and data. The drawer is first slid fully open
 * so its visibility on the right edge can be asserted.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.enums.WebViewType;

import org.junit.Test;

import java.time.Duration;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DrawerActivityTest extends AppTest {

    /**
     * Clicks the row at position in the list's wrapped ListView and returns the started intent;
     * getNextStartedActivity removes the intent it returns, so each call sees only what its own
     * click started, or null if it started nothing.
     */
    private static Intent pick(Activity activity, int listId, int position) {
        ((StickyListHeadersListView) activity.findViewById(listId)).getWrappedList().performItemClick(null, position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Same as pick, for a plain view click.
     */
    private static Intent tap(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the drawer's slide run to its end (the host draws no frames, which would step it). */
    private static void slide(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
    }

    /**
     * Only for intents with an explicit component; an implicit view intent has none, and
     * getComponent returns null.
     */
    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Matches an implicit link: the action must be ACTION_VIEW and the data string must equal the
     * url exactly, scheme included.
     */
    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void mainMenuStartsEachOfItsIntents() {
        signInAlice();
        HomeYearActivity home = start(HomeYearActivity.class);
        // The toolbar menu button opens the drawer from the start edge; slide lets the opening
        // finish before visibility is checked.
        home.findViewById(R.id.toolbar_menu_button).performClick();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        slide(drawer);
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));

        // Main menu positions: 0 reopens the year list, 1 to 3 open the web view with the page
        // types in the array's order, 4 views a link, 5 wraps a send in a chooser, and 6 views the
        // same page as the about button.
        assertScreen(HomeYearActivity.class, pick(home, R.id.main_menu_list, 0));
        WebViewType[] pages = {WebViewType.CALENDAR, WebViewType.WIWI, WebViewType.ODDS};
        for (int i = 0; i < pages.length; i++) {
            Intent page = pick(home, R.id.main_menu_list, i + 1);
            assertScreen(WebViewActivity.class, page);
            assertEquals(pages[i], page.getSerializableExtra(WebViewActivity.EXTRA_TYPE));
        }
        assertView("https://www.escradio.com/player", pick(home, R.id.main_menu_list, 4));
        Intent mail = pick(home, R.id.main_menu_list, 5);
        // The mail row starts a chooser whose EXTRA_INTENT holds the ACTION_SEND, so the inner
        // intent is read back from that extra.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertView("http://www.songapp.example/page2.html", pick(home, R.id.main_menu_list, 6));

        // Footer buttons: feedback opens a chooser like the mail row, about views the same page as
        // row 6, and each social button views its own link.
        assertEquals(Intent.ACTION_CHOOSER, tap(home, R.id.menu_item_feedback).getAction());
        assertView("http://www.songapp.example/page2.html", tap(home, R.id.menu_item_about));
        assertView("https://www.facebook.com/examplesongapp", tap(home, R.id.main_menu_social_fb));
        assertView("https://twitter.com/ExampleSongApp", tap(home, R.id.main_menu_social_twr));
        assertView("https://www.tiktok.com/@examplesongapp", tap(home, R.id.main_menu_social_tiktok));
        assertView("https://www.instagram.com/examplesongapp", tap(home, R.id.main_menu_social_inst));
        assertView("https://open.spotify.com/user/examplesongapp", tap(home, R.id.main_menu_social_sptf));
    }

    @Test
    public void sideMenuOpensItsScreens() {
        signInAlice();
        HomeYearActivity home = start(HomeYearActivity.class);
        // The friends button opens the drawer from the end edge instead.
        home.findViewById(R.id.toolbar_friends_button).performClick();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        slide(drawer);
        assertTrue(drawer.isDrawerVisible(GravityCompat.END));

        // Side menu rows 1 to 6 each start one screen, checked by class.
        assertScreen(FollowFriendsActivity.class, pick(home, R.id.side_menu_list, 1));
        assertScreen(AddGroupsActivity.class, pick(home, R.id.side_menu_list, 2));
        assertScreen(BookmarkActivity.class, pick(home, R.id.side_menu_list, 3));
        assertScreen(TopActivity.class, pick(home, R.id.side_menu_list, 4));
        assertScreen(MyPurchasesActivity.class, pick(home, R.id.side_menu_list, 5));
        assertScreen(SettingsActivity.class, pick(home, R.id.side_menu_list, 6));
    }
}

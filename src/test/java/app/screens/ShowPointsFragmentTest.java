/*
 * Robolectric tests that drive a show's points page as a user would: sign in, buy a year, open a
 * show from its year's list, then drag rows, tap submit, menu and drawer entries, and check the
 * adapter, cached preferences and what the backend returns. Static helpers turn a screen into its
 * pager page, replay drops through the list's own listener and read rankings back as lists. The
 * tests rely on the AppTest setup for a running backend and reset singletons, and they rely on
 * waitFor to let the main looper deliver responses. Some tests edit Realm objects or private
 * fields to reach states the screen alone does not offer.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.HomeYearActivity;
import com.valbeto.valbeto.activities.ShowActivity;
import com.valbeto.valbeto.menu.MenuEntry;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;
import com.valbeto.valbeto.views.LeaderboardShareView;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.scoreboard.GroupRepository;
import io.realm.Realm;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ShowPointsFragmentTest extends AppTest {

    /** The page of the show screen's pager at this position (0: my own points). */
    public static ShowPointsFragment page(ShowActivity screen, int position) {
        // Pages are created after the screen starts, so a direct lookup could return null; this
        // waits for the fragment tagged "f" plus the position (for example "f1" for page 1) and
        // then fetches it again.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("f" + position) != null);
        return (ShowPointsFragment) screen.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    public static DragListView dragList(ShowPointsFragment page) {
        return page.getView().findViewById(R.id.accountGridAlt);
    }

    /** Drags the song at one row and drops it at another, through the drop handling the screen registers. */
    static void drag(DragListView list, int from, int to) {
        // The screen's drop handling lives in the list's private mDragListListener, so it is read
        // by reflection; a missing field becomes an AssertionError and fails the test instead of
        // throwing a checked exception.
        DragListView.DragListListener listener;
        try {
            Field field = DragListView.class.getDeclaredField("mDragListListener");
            field.setAccessible(true);
            listener = (DragListView.DragListListener) field.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The start, move and end calls follow a real drag's order, so the end callback sees the
        // list already in dropped order and can accept it or move the row back.
        listener.onItemDragStarted(from);
        list.getAdapter().changeItemPosition(from, to);
        listener.onItemDragEnded(from, to);
    }

    /**
     * Point values in row order, top first; rows not yet ranked read -100 in these tests.
     */
    static List<Integer> points(ShowPointsFragment page) {
        List<Integer> points = new ArrayList<>();
        for (Point point : page.pointsAdapter.getItems()) {
            points.add(point.getPoints());
        }
        return points;
    }

    /**
     * The banner is found on the activity, not the page, so it reads the same text whichever page
     * is shown.
     */
    static String bannerText(ShowActivity screen) {
        return ((TextView) screen.findViewById(R.id.dialog_send_scores_banner_textView)).getText().toString();
    }

    @Test
    public void draggingSongsGivesPointsByRankKeptOfflineUntilSubmitted() {
        signInAlice();
        buy("VALBETO2022");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2022", "22");
        ShowPointsFragment mine = page(screen, 0);
        DragListView list = dragList(mine);
        // Show "22" of 2022 has six songs; the rows arrive after the page opens, hence the wait.
        waitFor(() -> mine.pointsAdapter.getItemCount() == 6);
        // A copy of the row order, so later comparisons detect any reordering of the live list.
        List<Point> order = new ArrayList<>(mine.pointsAdapter.getItems());
        // The bottom song's id, used to follow that song through the drags and the cached
        // preference.
        String last = order.get(5).getParticipantId();

        drag(list, 5, 3); // past the first unranked place: refused, the order stays as it was
        assertEquals(order, mine.pointsAdapter.getItems());

        // With nothing ranked yet, the top is the first unranked place: the dropped song takes 12
        // points and every other row stays at -100.
        drag(list, 5, 0);
        assertEquals(Arrays.asList(12, -100, -100, -100, -100, -100), points(mine));
        // Before sending, points are kept locally under the key show id, dash, participant id, for
        // example "22-" plus the song's id.
        assertEquals(12, CacheManager.getInstance().getIntPref("22-" + last));

        // With only one song ranked, submitting shows the waiting banner and sends nothing, so the
        // server has no points for user "1".
        mine.getView().findViewById(R.id.btn_submit).performClick();
        assertEquals(screen.getString(R.string.scores_event_banner_waiting), bannerText(screen));
        assertTrue(serverPoints(screen, screen.getShow(), "1").isEmpty());

        // Each pass drags the current bottom row, which is still unranked, into the next place;
        // places 1 to 5 then get 10, 8, 7, 6 and 5.
        for (int place = 1; place < 6; place++) {
            drag(list, 5, place);
        }
        assertEquals(Arrays.asList(12, 10, 8, 7, 6, 5), points(mine));

        mine.getView().findViewById(R.id.btn_submit).performClick();
        // Sending is asynchronous; the finished banner marks the end of the request.
        waitFor(() -> screen.getString(R.string.finished_send_scores).equals(bannerText(screen)));
        Map<String, Integer> sent = serverPoints(screen, screen.getShow(), "1");
        assertEquals(6, sent.size());
        assertEquals(Integer.valueOf(12), sent.get(last));
        // After a successful send the cached value for the song returns to -100, so the local copy
        // no longer holds the sent points.
        assertEquals(-100, CacheManager.getInstance().getIntPref("22-" + last));
    }

    @Test
    public void theNextSongDroppedFarBelowTheRankedOnesGoesBack() {
        signInAlice();
        buy("VALBETO2022");
        CacheManager.getInstance().setIntroShown();
        ShowPointsFragment mine = page(openShow("2022", "22"), 0);
        waitFor(() -> mine.pointsAdapter.getItemCount() == 6);
        List<Point> order = new ArrayList<>(mine.pointsAdapter.getItems());

        // Nothing is ranked yet, so row 0 dropped at place 4 lands past the first unranked place:
        // it returns to the top and still receives that place's 12 points.
        drag(dragList(mine), 0, 4);
        assertEquals(order, mine.pointsAdapter.getItems());
        assertEquals(Arrays.asList(12, -100, -100, -100, -100, -100), points(mine));
    }

    @Test
    public void savedPointsComeBackOnOpeningAndResetClearsThem() {
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        ShowPointsFragment mine = page(screen, 0);
        // Saved points load after the rows, so the wait needs both six rows and the top row's 12
        // before checking.
        waitFor(() -> mine.pointsAdapter.getItemCount() == 6 && mine.pointsAdapter.getItems().get(0).getPoints() == 12);
        // Show "32" comes back with three ranked songs (12, 10, 8) and three unranked ones.
        assertEquals(Arrays.asList(12, 10, 8, -100, -100, -100), points(mine));
        assertEquals("2301", mine.pointsAdapter.getItems().get(0).getParticipantId());

        // The page's menu dialog: item 1 is the reset, which asks for confirmation before
        // clearing.
        mine.getView().findViewById(R.id.menu_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> mine.pointsAdapter.getItems().get(0).getPoints() == -100);
        assertEquals(Arrays.asList(-100, -100, -100, -100, -100, -100), points(mine));
        // The reset clears the server's copy too, not only the rows on screen.
        assertTrue(serverPoints(screen, screen.getShow(), "1").isEmpty());
    }

    /**
     * Narrows Robolectric's generic shadowOf to the AlertDialog shadow, which offers clickOnItem.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(android.app.AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }

    /** Logs in from the launcher, which then loads the followings and groups into the drawer. */
    static void signInFromLauncher(String email, String password) {
        // The launcher starts login for a result; the test signs in on its own login screen and
        // then hands RESULT_OK back, so the launcher goes on as if its login had returned.
        HomeYearActivity home = start(HomeYearActivity.class);
        ShadowActivity.IntentForResult login = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult();
        signIn(email, password);
        org.robolectric.Shadows.shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
        // A non-empty followings list shows that the launcher's loading finished and the drawer
        // has user entries.
        waitFor(() -> !GroupRepository.getInstance().getFriendsList().isEmpty());
    }

    /** Taps the drawer entry with this name; returns the screen it starts, if any. */
    static Intent tapDrawerEntry(ShowActivity screen, String name) {
        // Looks for the entry by name over the adapter, then clicks through the wrapped list, as a
        // user tap does.
        StickyListHeadersListView menu = screen.findViewById(R.id.side_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (name.equals(((MenuEntry) menu.getAdapter().getItem(i)).getName())) {
                menu.getWrappedList().performItemClick(null, i, i);
                // Returns null when the tap only changes the current screen; throws below when no
                // entry has that name.
                return org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer entry " + name);
    }

    static ShowPointsFragment hosted(ShowActivity screen) {
        // Community and group screens hold one page in a container instead of a pager, so the page
        // is found by container id.
        return (ShowPointsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout_container);
    }

    /**
     * Each entry reads "participant id:points", so one comparison checks both order and values.
     */
    static List<String> ranking(ShowPointsFragment page) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = page.rankingList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Point point = (Point) adapter.getItem(i);
            ids.add(point.getParticipantId() + ":" + point.getPoints());
        }
        return ids;
    }

    static String text(ShowPointsFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void aFriendsPageShowsTheirRankingAndTheDrawerSwitchesToIt() {
        signInFromLauncher("alice@valbeto.test", "alice-pass");
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        ShowPointsFragment mine = page(screen, 0);

        mine.getView().findViewById(R.id.help_button).performClick();
        tapDrawerEntry(screen, "Bob");
        // Tapping a followed user switches the pager to that user's page (position 1) instead of
        // starting another screen.
        assertEquals(1, screen.getViewPager().getCurrentItem());

        ShowPointsFragment bob = page(screen, 1);
        waitFor(() -> bob.rankingList.getAdapter().getCount() == 6);
        assertEquals("Bob", text(bob, R.id.text_name));
        // The followed user's ranking, top to bottom, with the 12-10-8-7-6-5 points by place.
        assertEquals(Arrays.asList("2302:12", "2301:10", "2304:8", "2303:7", "2306:6", "2305:5"), ranking(bob));
    }

    @Test
    public void theCommunityRankingSumsEveryonesPointsAndCountsTheVotesOfTheEdition() {
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        screen.findViewById(R.id.toolbar_menu_button).performClick();
        // The community entry starts a new show screen; its intent is started here so the screen
        // runs under test.
        ShowActivity community = start(ShowActivity.class, tapDrawerEntry(screen, screen.getString(R.string.community)));
        ShowPointsFragment sums = hosted(community);
        waitFor(() -> sums.rankingList.getAdapter().getCount() == 6);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Point point = (Point) sums.rankingList.getAdapter().getItem(i);
            ids.add(point.getParticipantId() + ":" + point.getCommunityPoints());
        }
        // Community points per song, highest first; for example 2301 has 22, which matches the 12
        // the signed-in user saved for it plus the 10 in the followed user's ranking.
        assertEquals(Arrays.asList("2301:22", "2302:22", "2305:13", "2304:8", "2303:7", "2306:6"), ids);

        ShowActivity edition = openShow("2023", "2023Liverpool");
        edition.findViewById(R.id.toolbar_menu_button).performClick();
        ShowActivity editionCommunity = start(ShowActivity.class, tapDrawerEntry(edition, edition.getString(R.string.community)));
        ShowPointsFragment editionSums = hosted(editionCommunity);
        // For an edition show, the community page's title is the edition_votes text filled with
        // the count, here 0 votes.
        waitFor(() -> String.format(edition.getString(R.string.edition_votes), 0).equals(text(editionSums, R.id.text_name)));
    }

    @Test
    public void aGroupsRankingSumsItsMembersPointsUnderItsBanner() {
        signInFromLauncher("bob@valbeto.test", "bob-pass");
        // Group entries appear in the drawer only after the group list has loaded.
        waitFor(() -> !GroupRepository.getInstance().getGroupList().isEmpty());
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        page(screen, 0).getView().findViewById(R.id.help_button).performClick();
        // A group entry starts its own show screen, found by the group's name.
        ShowActivity groupScreen = start(ShowActivity.class, tapDrawerEntry(screen, "Eurofans"));
        ShowPointsFragment group = hosted(groupScreen);

        waitFor(() -> group.rankingList.getAdapter().getCount() == 6);
        // The group's sums match the community ones in this data.
        assertEquals(Arrays.asList("2301:22", "2302:22", "2305:13", "2304:8", "2303:7", "2306:6"), ranking(group));
        TextView votes = group.getView().findViewById(R.id.nbUserVotes);
        // The vote count shows only once the group's data has arrived.
        waitFor(() -> visible(votes));
        assertEquals("Eurofans", text(group, R.id.groupName));
    }

    @Test
    public void theOfficialResultButtonRanksBySongsTvPoints() {
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        ShowPointsFragment mine = page(screen, 0);
        // The official result button appears only after the page's data has loaded.
        waitFor(() -> visible(mine.getView().findViewById(R.id.off_results_button)));

        mine.getView().findViewById(R.id.off_results_button).performClick();
        assertEquals(screen.getString(R.string.official_result_TV), text(mine, R.id.text_name));
        List<String> ids = new ArrayList<>();
        for (String entry : ranking(mine)) {
            // Only ids are compared: the order follows the songs' TV points, whatever values the
            // entries carry.
            ids.add(entry.split(":")[0]);
        }
        assertEquals(Arrays.asList("2301", "2302", "2303", "2304", "2305", "2306"), ids);
    }

    @Test
    public void theMenuSharesTheTopTenImageOrTheFullGrid() throws Exception {
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        ShowPointsFragment mine = page(screen, 0);
        waitFor(() -> mine.rankingList.getAdapter().getCount() == 6);

        mine.getView().findViewById(R.id.menu_button).performClick();
        // Menu item 0 shares the top-ten image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // one gallery image per share, the one shared, holding the picture
        Intent shared = assertSharedImage(screen);
        assertEquals(1, RankTopFragmentTest.galleryImages(screen));
        // The shared stream must resolve to a stored image.
        assertTrue(RankTopFragmentTest.image(screen, shared.getParcelableExtra(Intent.EXTRA_STREAM)) != null);

        // The share dialog opens directly; item 1 shares the full grid, which adds a second
        // gallery image.
        mine.showShareDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertSharedImage(screen);
        assertEquals(2, RankTopFragmentTest.galleryImages(screen));
    }

    @Test
    public void theFullGridOfTwentyOneSongsShowsOneWithoutATagAndRefillsACellReusedFromAnEmptyOne() {
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        waitFor(() -> page(screen, 0).pointsAdapter.getItemCount() == 6);
        // Clearing the tag of song 2301 in Realm makes it the song shown without a tag.
        Participant untagged = Realm.getDefaultInstance().where(Participant.class).equalTo("idParticipant", "2301").findFirst();
        Realm.getDefaultInstance().executeTransaction(realm -> untagged.realmSet$eurotag(null));
        List<Point> ranking = new ArrayList<>();
        // 21 points whose ids cycle through 2301 to 2306 (i % 6 + 1), so positions 0, 6, 12 and 18
        // are the untagged song.
        for (int i = 0; i < 21; i++) {
            Point point = new Point();
            point.setParticipantId("230" + (i % 6 + 1));
            ranking.add(point);
        }

        GridView grid = new LeaderboardShareView(screen, screen.getShow(), ranking).findViewById(R.id.groupGridView);
        View cell = grid.getAdapter().getView(5, null, grid); // three columns: the sixth cell is past the 21st song
        // The cell built for an empty position is reused for position 0, so the adapter must fill
        // it again instead of keeping it empty.
        cell = grid.getAdapter().getView(0, cell, grid);
        // A song without a tag shows an empty name.
        assertEquals("", ((TextView) cell.findViewById(R.id.tvParticipantCountryName)).getText().toString());
        // The views an empty cell hides must be visible again once the cell holds a song.
        assertTrue(visible(cell.findViewById(R.id.background)) && visible(cell.findViewById(R.id.participantPosition))
                && visible(cell.findViewById(R.id.ivParticipantCountryFlag)));
    }

    @Test
    public void aCommunityRowWithoutPointsHidesTheNumberOfTheRowItReuses() {
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        screen.findViewById(R.id.toolbar_menu_button).performClick();
        ShowPointsFragment sums = hosted(start(ShowActivity.class, tapDrawerEntry(screen, screen.getString(R.string.community))));
        waitFor(() -> sums.rankingList.getAdapter().getCount() == 6);
        ListAdapter ranking = sums.rankingList.getAdapter();
        Point unvoted = (Point) ranking.getItem(5);
        // Setting community points to -1 makes the last row a song without points.
        Realm.getDefaultInstance().executeTransaction(realm -> unvoted.setCommunityPoints(-1));

        // Row 0 is built first and then reused for row 5, so the number must be hidden explicitly
        // and not left over from row 0.
        View row = ranking.getView(0, null, sums.rankingList);
        row = ranking.getView(5, row, sums.rankingList);
        assertFalse(visible(row.findViewById(R.id.participantPoints)));
    }

    private static Intent assertSharedImage(ShowActivity screen) {
        // One-element arrays let the lambdas hand values back to the method.
        Intent[] shared = {null};
        waitFor(() -> {
            // Each check first lets 100 ms of main-looper time pass, because the image is saved
            // and shared after a delay.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            shared[0] = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
            return shared[0] != null;
        });
        // A share is a send intent carrying a PNG stream.
        assertEquals(Intent.ACTION_SEND, shared[0].getAction());
        assertEquals("image/png", shared[0].getType());
        assertTrue(shared[0].getParcelableExtra(Intent.EXTRA_STREAM) != null);
        return shared[0];
    }

    /** Ranks every song of the page, top to bottom, dragging the last row into each place. */
    static void rankAll(ShowPointsFragment page) {
        // Dragging the last row each time works because the bottom row stays unranked until the
        // final pass, so every drop lands on the first unranked place.
        DragListView list = dragList(page);
        int count = page.pointsAdapter.getItemCount();
        for (int place = 0; place < count; place++) {
            drag(list, count - 1, place);
        }
    }

    /** Opens a show, ranks all its songs and sends them; returns the show screen. */
    static ShowActivity rankAndSend(String year, String idShow, int songs) {
        // songs is the row count the show must load before ranking starts.
        ShowActivity screen = openShow(year, idShow);
        ShowPointsFragment mine = page(screen, 0);
        waitFor(() -> mine.pointsAdapter.getItemCount() == songs);
        rankAll(mine);
        mine.getView().findViewById(R.id.btn_submit).performClick();
        // Returns only after the finished banner, so the send has completed.
        waitFor(() -> screen.getString(R.string.finished_send_scores).equals(bannerText(screen)));
        return screen;
    }

    @Test
    public void theTutorialWalksFiveStepsOnceOnFirstUse() {
        // The intro-shown flag is not set here, so the tutorial runs.
        signInAlice();
        buy("VALBETO2023");
        ShowActivity screen = openShow("2023", "32");
        ShowPointsFragment mine = page(screen, 0);
        View step = mine.getView().findViewById(R.id.intro_step_one_layout);
        TextView title = screen.findViewById(R.id.intro_title);
        int[] titles = {R.string.intro_android_title_1, R.string.intro_android_title_2, R.string.intro_android_title_3,
                R.string.intro_android_title_4, R.string.intro_android_title_5};
        // Each tap on the step view moves to the next title; submit stays disabled until the fifth
        // step is passed.
        for (int shown : titles) {
            assertTrue(visible(step));
            // The titles are HTML strings, so both sides are compared as plain text.
            assertEquals(android.text.Html.fromHtml(screen.getString(shown)).toString(), title.getText().toString());
            assertFalse(mine.getView().findViewById(R.id.btn_submit).isEnabled());
            step.performClick();
        }
        assertFalse(visible(step));
        assertTrue(mine.getView().findViewById(R.id.btn_submit).isEnabled());

        // Another show opens without the tutorial, as it was already walked through.
        ShowActivity again = openShow("2023", "31");
        ShowPointsFragment next = page(again, 0);
        assertFalse(visible(next.getView().findViewById(R.id.intro_step_one_layout)));
        assertTrue(next.getView().findViewById(R.id.btn_submit).isEnabled());
    }

    @Test
    public void theNotQualifiedNoticeShowsOnce() {
        signInAlice();
        buy("VALBETO2021");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2021", "13"); // its last song did not qualify (show order 99)
        // The notice shows once the show's data has loaded.
        waitFor(() -> screen.getString(R.string.nq_old_message).equals(dialogText()));
        android.app.AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        // Dismissing the notice records that it has been shown.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShowPointsFragment again = page(openShow("2021", "13"), 0);
        waitFor(() -> again.pointsAdapter.getItemCount() == 7); // the points are loaded: the notice would show now
        // The latest dialog is still the first notice, so reopening the show showed no new one.
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void treatedShowsAreFlaggedAndSyncedAndTheThirdPromptsForARating() throws Exception {
        // Clears the sync clock and rating monitor that earlier tests leave in the process.
        freshApp();
        signInFromLauncher("bob@valbeto.test", "bob-pass");
        buy("EUROSCOREBOARDPACK");
        CacheManager.getInstance().setIntroShown();
        rankAndSend("2021", "12", 2);
        // A show counts as treated under its name; its year does not yet, while other shows of
        // 2021 are unsent.
        assertTrue(CacheManager.getInstance().isShowTreated("2021 - Eurovision - Semi-final 2"));
        assertFalse(CacheManager.getInstance().isShowTreated("2021"));
        // The treated name reaches the server's user data through the sync.
        waitFor(() -> serverUserData().contains("2021 - Eurovision - Semi-final 2"));

        rankAndSend("2021", "11", 3);
        // Kept so the rating prompt can be told apart from dialogs shown before it.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ShowActivity third = rankAndSend("2022", "21", 2);
        android.app.Dialog rate = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the third sent show brings up the rating prompt.
        assertTrue(rate != before && rate.isShowing());
        assertEquals(third.getString(com.vorlonsoft.android.rate.R.string.rate_dialog_message), dialogText());
    }

    @Test
    public void aYearIsTreatedOnceAllItsShowsAreIncludingThoseTheServerRemembers() {
        signInAlice();
        boolean[] saved = {false};
        // Writes user data directly through the API, marking two shows of 2023 as treated on the
        // server.
        com.valbeto.valbeto.managers.ApiManager.getInstance().saveUserData(
                "[\"2023 - Eurovision - All songs\",\"2023 - Eurovision - Grand Final\"]",
                new com.valbeto.valbeto.requests.ApiCallback<Object>(null) {
                    @Override
                    public void onResponseHTTP(Object response) {
                        saved[0] = true;
                    }
                });
        waitFor(() -> saved[0]);
        // Signing in again loads that data into the cache.
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        assertTrue(CacheManager.getInstance().isShowTreated("2023 - Eurovision - Grand Final"));
        // The year is not treated yet; show "31" is still unsent.
        assertFalse(CacheManager.getInstance().isShowTreated("2023"));

        rankAndSend("2023", "31", 4);
        assertTrue(CacheManager.getInstance().isShowTreated("2023 - Eurovision - Semi-final 1"));
        // Sending show "31", with four songs, makes the year count as treated, since the server
        // already held its other shows.
        assertTrue(CacheManager.getInstance().isShowTreated("2023"));
    }

    /** The sync clock and rating monitor of a freshly started app (the test process keeps them between tests). */
    private static void freshApp() throws Exception {
        // Both long fields on the cache singleton go back to 0, as in a freshly started app.
        for (String name : new String[] {"lastSyncTime", "retryAfterTime"}) {
            Field field = CacheManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(CacheManager.getInstance(), 0L);
        }
        // The rating library's static singleton is cleared, so it holds nothing from earlier
        // tests.
        Field rating = com.vorlonsoft.android.rate.AppRate.class.getDeclaredField("singleton");
        rating.setAccessible(true);
        rating.set(null, null);
    }

    /**
     * Fetches the signed-in user's profile and returns its data field.
     */
    private static String serverUserData() {
        String[] data = {null};
        boolean[] done = {false};
        com.valbeto.valbeto.managers.ApiManager.getInstance().getOwnProfile(
                new com.valbeto.valbeto.requests.ApiCallback<com.valbeto.valbeto.models.profileWS.Profile>(null) {
                    @Override
                    public void onResponseHTTP(com.valbeto.valbeto.models.profileWS.Profile profile) {
                        data[0] = profile.getData();
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);
        // String.valueOf turns a missing field into "null", so a contains check fails instead of
        // throwing.
        return String.valueOf(data[0]);
    }
}

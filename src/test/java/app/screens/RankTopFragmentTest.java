/*
 * Tests of the ranking screen, where a signed-in user orders a top's songs by drag and drop and
 * submits them as points. Helpers open RankTopActivity and wait for its fragment and songs. They
 * fake a drag by calling the listener DragListView holds, read the banner text, and ask the server
 * for the stored points through ApiManager. The tests cover submit and reset, sharing an image,
 * previewing audio and local storage keys per kind of top. They also cover where a drop is
 * allowed, the country list's marking of a sent top and artwork that arrives late on a reused row.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.valbeto.backend.Backend;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.CountryActivity;
import com.valbeto.valbeto.activities.RankTopActivity;
import com.valbeto.valbeto.adapters.PointsAdapterTest;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.requests.ApiCallback;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import app.scoreboard.AudioPlayer;

public class RankTopFragmentTest extends AppTest {

    /**
     * An own top with id "1": the id appears in the "own-1-" local keys and in the "top" server
     * query.
     */
    static final Intent MY_TOP = new Intent().putExtra("id", "1").putExtra("name", "My 2023 favourites");

    /**
     * The intent is copied so the shared MY_TOP is never changed. The helper waits twice, first
     * for the fragment to be attached and then for the adapter to hold the expected number of
     * songs.
     */
    static RankTopFragment openTop(Intent intent, int songs) {
        RankTopActivity activity = start(RankTopActivity.class, new Intent(intent));
        waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        RankTopFragment top = (RankTopFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> top.pointsAdapter.getItems().size() == songs);
        return top;
    }

    /** Drags the song at from to to as the DragListView does: starts the drag, moves the item, ends the drag, calling the listener the screen registered. */
    static void drag(RankTopFragment top, int from, int to) throws Exception {
        // Reflection reaches the private mDragListListener of the fragment's private dragListView,
        // so the listener the screen itself registered is the one called.
        Field listener = DragListView.class.getDeclaredField("mDragListListener");
        listener.setAccessible(true);
        Field list = RankTopFragment.class.getDeclaredField("dragListView");
        list.setAccessible(true);
        DragListView.DragListListener drop = (DragListView.DragListListener) listener.get(list.get(top));
        drop.onItemDragStarted(from);
        // The adapter move happens between start and end as in a real drag, so by the time the
        // drop is reported the list is already reordered.
        top.pointsAdapter.changeItemPosition(from, to);
        drop.onItemDragEnded(from, to);
    }

    static String banner(RankTopFragment top) {
        return ((TextView) top.requireActivity().findViewById(R.id.txtBanner)).getText().toString();
    }

    /** The points the server keeps for me in a top, asked through the app's own ApiManager. */
    static Map<String, Integer> serverPoints(RankTopFragment top, String key, String value) {
        AtomicReference<List<Participant>> answer = new AtomicReference<>();
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        // The callback needs an activity, and its answer is published through the AtomicReference
        // that waitFor polls.
        ApiManager.getInstance().getTopPoints(params, new ApiCallback<List<Participant>>(top.getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Participant> response) {
                answer.set(response);
            }
        });
        waitFor(() -> answer.get() != null);
        // A TreeMap orders entries by participant id, so the comparison with an expected map
        // doesn't depend on the order the server answers in.
        Map<String, Integer> points = new TreeMap<>();
        for (Participant p : answer.get()) {
            points.put(p.getIdParticipant(), p.getPoints());
        }
        return points;
    }

    @Test
    public void rankingByDragAndSubmittingSendsThePointsAndShowsTheSuccessBanner() throws Exception {
        signInAlice();
        RankTopFragment top = openTop(MY_TOP, 3);
        // Moving index 2 to the top and dropping the other two in place ranks all three: the moved
        // song (2303) gets 12, then 2301 gets 10 and 2302 gets 8.
        drag(top, 2, 0);
        drag(top, 1, 1);
        drag(top, 2, 2);
        top.getView().findViewById(R.id.btn_submit).performClick();

        waitFor(() -> top.getString(R.string.success_vote_send).equals(banner(top)));
        Map<String, Integer> expected = new TreeMap<>(Map.of("2303", 12, "2301", 10, "2302", 8));
        assertEquals(expected, serverPoints(top, "top", "1"));
    }

    @Test
    public void resetFromTheMenuClearsTheRanking() throws Exception {
        signInAlice();
        RankTopFragment top = openTop(MY_TOP, 3);
        drag(top, 0, 0);
        drag(top, 1, 1);
        drag(top, 2, 2);
        top.getView().findViewById(R.id.btn_submit).performClick();
        waitFor(() -> top.getString(R.string.success_vote_send).equals(banner(top)));

        top.getView().findViewById(R.id.menu_button).performClick();
        // Menu item 1 is reset; it opens a confirmation dialog whose positive button carries out
        // the reset.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !confirm.isShowing());
        // The reset is done once the first song is no longer marked moved; every song is then back
        // to -100, the value songs have in a freshly opened top.
        waitFor(() -> top.pointsAdapter.getItems().size() == 3 && !top.pointsAdapter.getItems().get(0).isMoved());
        for (Participant song : top.pointsAdapter.getItems()) {
            assertEquals(-100, song.getPoints());
        }
        // The server no longer holds any points for top 1 either.
        assertTrue(serverPoints(top, "top", "1").isEmpty());
    }

    /** The number of images in the gallery (the host's media store). */
    static int galleryImages(android.app.Activity activity) {
        // Queries the external images table with no filter and closes the cursor through
        // try-with-resources.
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /** The image a shared address holds, or null. */
    static Bitmap image(android.app.Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // decodeStream returns null when the bytes are not an image, so a non-null result
            // means the shared uri holds a picture.
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void shareFromTheMenuSendsAnImage() throws Exception {
        signInAlice();
        RankTopFragment top = openTop(MY_TOP, 3);
        top.getView().findViewById(R.id.menu_button).performClick();
        // Menu item 0 is share. The share starts asynchronously, so the test peeks until an
        // activity is queued and then takes it with getNextStartedActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> shadowOf(top.requireActivity()).peekNextStartedActivity() != null);
        Intent share = shadowOf(top.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // one gallery image, the one shared, holding the picture
        assertEquals(1, galleryImages(top.requireActivity()));
        assertNotNull(image(top.requireActivity(), share.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void playButtonPlaysTheSongPreview() {
        signInAlice();
        RankTopFragment top = openTop(MY_TOP, 3);
        Participant song = top.pointsAdapter.getItems().get(0);
        Uri preview = Uri.parse(top.getString(R.string.song_url, song.getMedia()));
        // Registers the preview's data source with the shadow player as 30000 ms long with no
        // preparation delay, so playing it can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(top.requireContext(), preview), new ShadowMediaPlayer.MediaInfo(30000, 0));

        RecyclerView list = ((DragListView) top.getView().findViewById(R.id.accountGridAlt)).getRecyclerView();
        // Measuring and laying out at 1080 x 5000 makes the RecyclerView bind its rows, so the
        // holder for position 0 exists.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonPlayPause).performClick();
        // Idling the main looper runs the work the click posted before the player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(preview, AudioPlayer.getInstance().getCurrentUri());
        waitFor(() -> AudioPlayer.getInstance().getMediaPlayer().isPlaying());
    }

    @Test
    public void aPreviewThatCannotBeLoadedLeavesThePlayerIdle() {
        signInAlice();
        RankTopFragment top = openTop(MY_TOP, 3);
        Participant song = top.pointsAdapter.getItems().get(0);
        Uri preview = Uri.parse(top.getString(R.string.song_url, song.getMedia()));
        // The same source is registered to throw an IOException, so loading the preview fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(top.requireContext(), preview), new IOException("unreadable"));

        RecyclerView list = ((DragListView) top.getView().findViewById(R.id.accountGridAlt)).getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonPlayPause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure no uri is recorded as current and nothing plays.
        assertNull(AudioPlayer.getInstance().getCurrentUri());
        assertFalse(AudioPlayer.getInstance().getMediaPlayer().isPlaying());
    }

    @Test
    public void aRecreatedTopStillRanksUnderItsOwnKeys() throws Exception {
        signInAlice();
        // An ActivityController allows the screen to be recreated; the fragment is looked up again
        // after recreate because the old one belonged to the destroyed activity.
        ActivityController<RankTopActivity> screen = Robolectric.buildActivity(RankTopActivity.class, new Intent(MY_TOP)).setup();
        waitFor(() -> !screen.get().getSupportFragmentManager().getFragments().isEmpty());
        screen.recreate();
        RankTopFragment top = (RankTopFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> top.pointsAdapter.getItems().size() == 3);
        drag(top, 0, 0);
        // Keys are "own-" + top id + "-" + participant id, and dropping the first song in place
        // stores 12 there.
        assertEquals(12, CacheManager.getInstance().getIntPref("own-1-" + top.pointsAdapter.getItems().get(0).getIdParticipant()));
        // Takes the recreated activity through pause, stop and destroy to end its lifecycle.
        screen.pause().stop().destroy();
    }

    @Test
    public void theNextSongDroppedFarBelowTheRankedOnesGoesBack() throws Exception {
        signInAlice();
        // Mode "2" opens a list of 19 songs with none ranked.
        RankTopFragment all = openTop(new Intent().putExtra("mode", "2").putExtra("name", "Compaction"), 19);
        List<Participant> order = new ArrayList<>(all.pointsAdapter.getItems());
        // With nothing ranked, a drop at index 5 is undone and the order matches the snapshot.
        drag(all, 0, 5);
        assertEquals(order, all.pointsAdapter.getItems());
        drag(all, 1, 1);
        // A drop at 9 is also undone, and the song at index 3 is still unranked at -100.
        drag(all, 2, 9);
        assertEquals(order, all.pointsAdapter.getItems());
        assertEquals(-100, all.pointsAdapter.getItems().get(3).getPoints());
    }

    @Test
    public void aTopHasOnePageSoPreviousAndNextStayOnIt() {
        signInAlice();
        RankTopFragment top = openTop(MY_TOP, 3);
        RankTopActivity activity = (RankTopActivity) top.requireActivity();
        activity.showNextPage();
        assertEquals(0, activity.getViewPager().getCurrentItem());
        activity.showPreviousPage();
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertFalse(top.getView().findViewById(R.id.avatar_image_left).hasOnClickListeners());
        assertFalse(top.getView().findViewById(R.id.avatar_image_right).hasOnClickListeners());
    }

    @Test
    public void rankingIsKeptUnderPerTopKeysAndADropMustFollowTheRankedSongs() throws Exception {
        signInAlice();
        Intent compaction = new Intent().putExtra("mode", "2").putExtra("name", "Compaction");
        RankTopFragment all = openTop(compaction, 19);
        List<Participant> order = new ArrayList<>(all.pointsAdapter.getItems());
        Participant sixth = order.get(5);
        // Dropping the sixth song at index 3 before any song is ranked is undone. The song is not
        // marked moved, and its value under the "default-2-" key stays -100.
        drag(all, 5, 3);
        assertEquals(order, all.pointsAdapter.getItems());
        assertFalse(sixth.isMoved());
        assertEquals(-100, CacheManager.getInstance().getIntPref("default-2-" + sixth.getIdParticipant()));

        assertEquals("2301", all.pointsAdapter.getItems().get(0).getIdParticipant());
        drag(all, 0, 0);
        // A top opened by mode 2 stores under "default-2-" keys, and "default-2HasChanges" records
        // that changes exist.
        assertEquals(12, CacheManager.getInstance().getIntPref("default-2-2301"));
        assertTrue(CacheManager.getInstance().getBooleanPref("default-2HasChanges"));
        // Reopening reads the stored ranking back, so 2301 keeps first place with 12.
        RankTopFragment reopened = openTop(compaction, 19);
        assertEquals("2301", reopened.pointsAdapter.getItems().get(0).getIdParticipant());
        assertEquals(12, reopened.pointsAdapter.getItems().get(0).getPoints());

        // Each top has its own keys, so top 1 starts unranked although the mode 2 top ranked the
        // same song. A country top uses "country-" plus its code.
        RankTopFragment mine = openTop(MY_TOP, 3);
        for (Participant song : mine.pointsAdapter.getItems()) {
            assertEquals(-100, song.getPoints());
        }
        drag(mine, 0, 0);
        assertEquals(12, CacheManager.getInstance().getIntPref("own-1-2301"));
        RankTopFragment sweden = openTop(new Intent().putExtra("country", "SE").putExtra("name", "Sweden"), 3);
        assertEquals(-100, sweden.pointsAdapter.getItems().get(0).getPoints());
        drag(sweden, 0, 0);
        assertEquals(12, CacheManager.getInstance().getIntPref("country-SE-2301"));
    }

    @Test
    public void submitNeedsEverySongRankedAndAFailedSendKeepsTheRanking() throws Exception {
        signInAlice();
        RankTopFragment top = openTop(MY_TOP, 3);
        // With one of three songs ranked, submitting only shows the vote_not_sent banner.
        drag(top, 0, 0);
        top.getView().findViewById(R.id.btn_submit).performClick();
        assertEquals(top.getString(R.string.vote_not_sent), banner(top));

        drag(top, 1, 1);
        drag(top, 2, 2);
        // With the backend stopped, the send fails with no_internet. The ranking (8 for the third
        // song) and the HasChanges flag stay stored.
        backend.stop();
        top.getView().findViewById(R.id.btn_submit).performClick();
        waitFor(() -> top.getString(R.string.no_internet).equals(banner(top)));
        assertEquals(8, CacheManager.getInstance().getIntPref("own-1-2303"));
        assertTrue(CacheManager.getInstance().getBooleanPref("own-1HasChanges"));
        // Restarted so the server can be asked, and it holds no points for top 1.
        backend = Backend.start(8080);
        assertTrue(serverPoints(top, "top", "1").isEmpty());
    }

    @Test
    public void aFullySentTopIsMarkedTreatedInTheCountryList() throws Exception {
        signInAlice();
        Intent sweden = new Intent().putExtra("country", "SE").putExtra("name", "Sweden");
        RankTopFragment top = openTop(sweden, 3);
        drag(top, 0, 0);
        drag(top, 1, 1);
        // With two of three songs ranked, the country's row at position 11 still has the plain
        // border.
        assertEquals(R.drawable.country_border, countryBackground(11));

        drag(top, 2, 2);
        top.getView().findViewById(R.id.btn_submit).performClick();
        waitFor(() -> top.getString(R.string.success_vote_send).equals(banner(top)));
        // After a full send that row uses the selected border, while row 10 keeps the plain one.
        assertEquals(R.drawable.country_border_selected, countryBackground(11));
        assertEquals(R.drawable.country_border, countryBackground(10));
    }

    /** The background the country list gives to the row of a country. */
    static int countryBackground(int position) {
        // Starts a new CountryActivity on each call, waits for its 13 rows and reads the
        // background's resource id through its shadow.
        CountryActivity countries = start(CountryActivity.class);
        ListView list = countries.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 13);
        return shadowOf(list.getAdapter().getView(position, null, list).getBackground()).getCreatedFromResId();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anArtworkThatArrivesLateStaysOffARowNowShowingAnotherSong() {
        signInAlice();
        PointsAdapterTest.forgetArtwork();
        RankTopFragment top = openTop(MY_TOP, 3);
        RecyclerView list = ((DragListView) top.getView().findViewById(R.id.accountGridAlt)).getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        String first = top.pointsAdapter.getItems().get(0).getIdParticipant();
        waitFor(() -> PointsAdapterTest.artworkSaved(first, top.pointsAdapter.getItems().get(1).getIdParticipant()));
        PointsAdapterTest.outdateArtwork(first);

        // Pausing this activity's Glide requests holds back the first song's artwork until the row
        // has already been bound to the second song.
        RequestManager downloads = Glide.with(top.requireActivity());
        downloads.pauseRequests(); // the first song's artwork is still on its way...
        ((RecyclerView.Adapter) top.pointsAdapter).onBindViewHolder(row, 0);
        ((RecyclerView.Adapter) top.pointsAdapter).onBindViewHolder(row, 1); // ...when its row is reused for the second song
        ImageView artwork = row.itemView.findViewById(R.id.artwork);
        Drawable second = artwork.getDrawable();
        downloads.resumeRequests();
        waitFor(() -> PointsAdapterTest.artworkSaved(first));
        // assertSame requires the very same drawable object, so the late load must not have
        // replaced the second song's artwork.
        assertSame(second, artwork.getDrawable());
    }
}

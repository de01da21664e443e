/*
 * Tests the rows of the points list on the show screen: playing a song, adding and removing a
 * bookmark up to the limit of 200, and keeping the right artwork when a row is bound again while a
 * download is pending. The public static helpers work on the artwork saved in Realm and are shared
 * with other tests; reusedRowKeepsItsArtwork checks on a ListView what the last test here checks
 * on a RecyclerView.
 */
package com.valbeto.valbeto.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.ShowActivity;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.ParticipantMedia;
import com.valbeto.valbeto.requests.ApiCallback;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import app.scoreboard.AudioPlayer;
import app.screens.ShowPointsFragment;
import app.screens.ShowPointsFragmentTest;
import io.realm.Realm;

public class PointsAdapterTest extends AppTest {

    private static PointsAdapter.ViewHolder row(DragListView list, int position) {
        // A RecyclerView keeps holders only for rows it has laid out, so the row is scrolled into
        // view and the test waits for the layout that follows.
        list.getRecyclerView().scrollToPosition(position);
        waitFor(() -> list.getRecyclerView().findViewHolderForAdapterPosition(position) != null);
        return (PointsAdapter.ViewHolder) list.getRecyclerView().findViewHolderForAdapterPosition(position);
    }

    private static List<String> serverBookmarks(ShowActivity screen) {
        List<String> ids = new ArrayList<>();
        // The flag in an array lets the callback mark completion; the ids come from the server on
        // every call, not from the adapter.
        boolean[] done = {false};
        ApiManager.getInstance().getBookmarks(new ApiCallback<List<Participant>>(screen) {
            @Override
            public void onResponseHTTP(List<Participant> list) {
                for (Participant participant : list) {
                    ids.add(participant.getIdParticipant());
                }
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return ids;
    }

    @Test
    public void thePlayButtonPlaysTheSongAndLeavingTheScreenPausesIt() {
        // Robolectric's MediaPlayer needs media info for a source; every source here gets a 30000
        // ms duration and no preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ActivityController<ShowActivity> controller =
                Robolectric.buildActivity(ShowActivity.class, showIntent("2023", "32")).setup();
        ShowActivity screen = controller.get();
        DragListView list = ShowPointsFragmentTest.dragList(ShowPointsFragmentTest.page(screen, 0));
        // Six songs are expected on the first page of this show.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        PointsAdapter.ViewHolder first = row(list, 0);

        first.buttonPlayPause.performClick();
        waitFor(() -> AudioPlayer.getInstance().getMediaPlayer().isPlaying());
        assertEquals(Uri.parse("http://127.0.0.1:8080/media/2023/2301.wav"), AudioPlayer.getInstance().getCurrentUri());

        // Pausing the activity alone must pause playback, before it is stopped.
        controller.pause();
        assertFalse(AudioPlayer.getInstance().getMediaPlayer().isPlaying());
        controller.stop().destroy();
    }

    @Test
    public void aRowsBookmarkButtonAddsAndRemovesTheSongUpTo200() {
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        ShowPointsFragment mine = ShowPointsFragmentTest.page(screen, 0);
        DragListView list = ShowPointsFragmentTest.dragList(mine);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        PointsAdapter.ViewHolder row = row(list, 5);
        String song = ((PointsAdapter) list.getAdapter()).getItems().get(5).getParticipantId();
        assertFalse(serverBookmarks(screen).contains(song));

        // Opens the swipe layout without animation to reveal the bookmark button; the same button
        // adds the song on the first click and removes it on the second.
        row.swipeRevealLayout.open(false);
        row.bookmarkButton.performClick();
        waitFor(() -> serverBookmarks(screen).contains(song));
        row.bookmarkButton.performClick();
        waitFor(() -> !serverBookmarks(screen).contains(song));

        List<Participant> full = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            Participant other = new Participant();
            other.setIdParticipant("other-" + i);
            full.add(other);
        }
        ((PointsAdapter) list.getAdapter()).setBookmarks(full);
        row.bookmarkButton.performClick();
        assertEquals(screen.getString(R.string.max_bookmarks_reached), dialogText());
        assertFalse(serverBookmarks(screen).contains(song));
    }

    /** Forgets the artwork that earlier tests downloaded, as on a fresh install. */
    public static void forgetArtwork() {
        // Deletes every ParticipantMedia row in a single transaction.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.delete(ParticipantMedia.class));
    }

    /** Whether the artwork of each of these songs is downloaded and recorded as the current one. */
    public static boolean artworkSaved(String... songs) {
        // Returns false at the first song with no row or no thumbnail; with no songs given it
        // returns true.
        for (String song : songs) {
            ParticipantMedia media = Realm.getDefaultInstance().where(ParticipantMedia.class).equalTo("idParticipant", song).findFirst();
            if (media == null || media.getMediaThumbnail() == null) {
                return false;
            }
        }
        return true;
    }

    /** Marks a song's saved artwork as out of date, so that the next row showing it downloads it again. */
    public static void outdateArtwork(String song) {
        ParticipantMedia media = Realm.getDefaultInstance().where(ParticipantMedia.class).equalTo("idParticipant", song).findFirst();
        // The row is looked up outside the transaction but changed inside it, as Realm requires
        // for writes; the song must already have a row, since a null lookup fails inside the
        // transaction.
        Realm.getDefaultInstance().executeTransaction(realm -> media.setMediaThumbnail(null));
    }

    /**
     * Reuses the row of a list's first song for its second song while the first song's artwork is still on its way
     * (as when scrolling), lets that download end, and tells whether the row still shows the second song's artwork.
     */
    public static boolean reusedRowKeepsItsArtwork(FragmentActivity screen, ListView list, int artworkId) {
        ListAdapter adapter = list.getAdapter();
        String first = ((Participant) adapter.getItem(0)).getIdParticipant();
        // Rows for the first two songs start both downloads, and the wait makes sure both are
        // saved before the first is marked out of date, so binding song 0 again has to download it
        // anew.
        View row = adapter.getView(0, null, list);
        adapter.getView(1, null, list);
        waitFor(() -> artworkSaved(first, ((Participant) adapter.getItem(1)).getIdParticipant()));
        outdateArtwork(first);

        RequestManager downloads = Glide.with(screen);
        // With requests paused that download stays pending while the same row is bound to song 0
        // and then to song 1, as a reused row would be.
        downloads.pauseRequests();
        adapter.getView(0, row, list);
        adapter.getView(1, row, list);
        Drawable second = ((ImageView) row.findViewById(artworkId)).getDrawable();
        downloads.resumeRequests();
        waitFor(() -> artworkSaved(first));
        // Compares by identity: the late artwork for song 0 must not replace the drawable set for
        // song 1.
        return second == ((ImageView) row.findViewById(artworkId)).getDrawable();
    }

    @Test
    public void anArtworkThatArrivesLateStaysOffARowNowShowingAnotherSong() {
        signInAlice();
        buy("VALBETO2023");
        CacheManager.getInstance().setIntroShown();
        forgetArtwork();
        ShowActivity screen = openShow("2023", "32");
        DragListView list = ShowPointsFragmentTest.dragList(ShowPointsFragmentTest.page(screen, 0));
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        PointsAdapter adapter = (PointsAdapter) list.getAdapter();
        PointsAdapter.ViewHolder row = row(list, 0);
        String first = adapter.getItems().get(0).getParticipantId();
        waitFor(() -> artworkSaved(first, adapter.getItems().get(1).getParticipantId()));
        outdateArtwork(first);

        RequestManager downloads = Glide.with(screen);
        downloads.pauseRequests(); // the first song's artwork is still on its way...
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1); // ...when its row is reused for the second song
        Drawable second = row.artwork.getDrawable();
        downloads.resumeRequests();
        waitFor(() -> artworkSaved(first));
        // The very same drawable object must remain, so the first song's late result may not land
        // on this holder.
        assertSame(second, row.artwork.getDrawable());
    }
}

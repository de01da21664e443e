/*
 * Exercises the bookmark list. A bookmark added through ApiManager shows first as the newest year,
 * and its row plays the song's media from the backend. Swiping the row open and tapping remove
 * deletes the bookmark on the server, and the search button opens BookmarkSearchActivity. The
 * second test hands the list to PointsAdapterTest for the artwork check on a reused row.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.PointsAdapterTest;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.requests.ApiCallback;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.scoreboard.AudioPlayer;

public class BookmarkActivityTest extends AppTest {

    @Test
    public void listsBookmarksNewestYearFirstRemovesBySwipePlaysAndOpensSearch() {
        signIn("bob@valbeto.test", "bob-pass");
        boolean[] added = new boolean[1];
        // The second user already has 2201, so adding 2301 gives two bookmarks from different
        // years to order.
        ApiManager.getInstance().addBookmark("2301", new ApiCallback(null) {
            @Override
            public void onResponseHTTP(Object response) {
                added[0] = true;
            }
        });
        waitFor(() -> added[0]);

        BookmarkActivity activity = start(BookmarkActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // 2301 (2023) comes before 2201 (2022): newest year first.
        assertEquals("2301", ((Participant) list.getAdapter().getItem(0)).getIdParticipant());
        assertEquals("2201", ((Participant) list.getAdapter().getItem(1)).getIdParticipant());

        acceptSongs();
        // getView with a null convertView inflates a fresh row; that same row is used for play and
        // for the swipe below, so both act on item 0.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.fragment_mediaplayer_button_play).performClick();
        waitFor(() -> AudioPlayer.getInstance().getMediaPlayer().isPlaying());
        // The Uri is built from the backend on port 8080, the year and the participant id.
        assertEquals(Uri.parse("http://127.0.0.1:8080/media/2023/2301.wav"), AudioPlayer.getInstance().getCurrentUri());

        ((SwipeRevealLayout) row.findViewById(R.id.item_participant_bookmark_swipe)).open(false);
        // The swipe layout is opened first, as a user's swipe would, before remove is tapped.
        row.findViewById(R.id.item_participant_swipe_remove).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("2201", ((Participant) list.getAdapter().getItem(0)).getIdParticipant());
        List<String> onServer = new ArrayList<>();
        ApiManager.getInstance().getBookmarks(new ApiCallback<List<Participant>>(null) {
            @Override
            public void onResponseHTTP(List<Participant> items) {
                for (Participant p : items) {
                    onServer.add(p.getIdParticipant());
                }
            }
        });
        // The ids come from a separate request; at least one is expected because 2201 remains.
        waitFor(() -> !onServer.isEmpty());
        assertEquals(List.of("2201"), onServer);

        // isShown also requires every ancestor to be visible, not just the button.
        assertTrue(activity.findViewById(R.id.findBookmarks).isShown());
        activity.findViewById(R.id.findBookmarks).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookmarkSearchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRowReusedForAnotherSongKeepsThatSongsArtwork() {
        signInAlice();
        PointsAdapterTest.forgetArtwork();
        BookmarkActivity activity = start(BookmarkActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The row's artwork view id is passed so the shared check finds the image in this screen's
        // rows.
        assertTrue(PointsAdapterTest.reusedRowKeepsItsArtwork(activity, list, R.id.item_searched_participant_song_art));
    }
}

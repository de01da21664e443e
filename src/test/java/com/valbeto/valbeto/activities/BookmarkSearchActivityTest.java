/*
 * Exercises bookmark search. A short query is refused with a dialog, a longer one lists only songs
 * not yet bookmarked, and tapping a result bookmarks it and drops it from the results. The second
 * test stops the backend while the screen loads the existing bookmarks, then restarts it before
 * searching, showing that bookmarking still works after that failed load. The third test hands the
 * results to PointsAdapterTest's artwork check.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valbeto.backend.Backend;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.PointsAdapterTest;
import com.valbeto.valbeto.models.showWS.Participant;

import org.junit.Test;

import java.time.Duration;

public class BookmarkSearchActivityTest extends AppTest {

    @Test
    public void searchesUnbookmarkedSongsAndBookmarksTheTappedOne() {
        signInAlice();
        BookmarkSearchActivity activity = start(BookmarkSearchActivity.class);
        EditText field = activity.findViewById(R.id.searchfield);
        ListView results = activity.findViewById(R.id.listView);

        field.setText("Swe");
        // onEditorAction with IME_ACTION_SEARCH plays the part of the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "Swe", three letters, is refused with a dialog; "Sweden" below is accepted.
        assertEquals(activity.getString(R.string.search_phrase_too_short), dialogText());

        // Sweden: 2301 (2023) is already bookmarked, so only 2204 (2022) and 2107 (2021) come back
        field.setText("Sweden");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getAdapter().getCount() == 2);
        assertEquals("2204", ((Participant) results.getAdapter().getItem(0)).getIdParticipant());
        assertEquals("2107", ((Participant) results.getAdapter().getItem(1)).getIdParticipant());

        // Tapping the row's foreground bookmarks 2204, which then leaves the results: two rows
        // become one, with 2107 left.
        results.getAdapter().getView(0, null, results).findViewById(R.id.item_bookmark_search_foreground).performClick();
        waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals("2107", ((Participant) results.getAdapter().getItem(0)).getIdParticipant());

        BookmarkActivity bookmarks = start(BookmarkActivity.class);
        ListAdapter list = ((ListView) bookmarks.findViewById(R.id.listView)).getAdapter();
        // The new bookmark joins 2301 and 2201 and is the third row.
        waitFor(() -> list.getCount() == 3);
        assertEquals("2204", ((Participant) list.getItem(2)).getIdParticipant());
    }

    @Test
    public void aSongCanBeBookmarkedWhenTheBookmarksFailedToLoad() throws Exception {
        signInAlice();
        // The server is down while the screen starts, so its request for the existing bookmarks
        // fails.
        backend.stop();
        BookmarkSearchActivity activity = start(BookmarkSearchActivity.class);
        // One second of main-looper time lets that failed request come back before the server
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The new server takes port 8080 again, where the app's requests go, and replaces the
        // field so later uses in this test reach it.
        backend = Backend.start(8080);

        EditText field = activity.findViewById(R.id.searchfield);
        ListView results = activity.findViewById(R.id.listView);
        field.setText("Sweden");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getAdapter().getCount() == 2);
        results.getAdapter().getView(0, null, results).findViewById(R.id.item_bookmark_search_foreground).performClick();
        waitFor(() -> results.getAdapter().getCount() == 1);
    }

    @Test
    public void aRowReusedForAnotherSongKeepsThatSongsArtwork() {
        signInAlice();
        PointsAdapterTest.forgetArtwork();
        BookmarkSearchActivity activity = start(BookmarkSearchActivity.class);
        EditText field = activity.findViewById(R.id.searchfield);
        ListView results = activity.findViewById(R.id.listView);
        field.setText("Sweden");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getAdapter().getCount() == 2);
        assertTrue(PointsAdapterTest.reusedRowKeepsItsArtwork(activity, results, R.id.item_searched_participant_song_art));
    }
}

/*
 * Drives CreateTopActivity against the backend. Picking bookmarks and naming a top saves it, and
 * editing keeps the top's id. Save is refused for no songs, a missing name, a sixth top and more
 * than a hundred songs. serverTops reads the tops back through ApiManager, bookmarks waits for the
 * bookmark list to load, and tapSong toggles a song by tapping its row. save types a name, taps
 * save and runs the main looper so a refusal dialog is showing.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.PointsAdapterTest;
import com.valbeto.valbeto.adapters.TopAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.top.MyTop;
import com.valbeto.valbeto.requests.ApiCallback;

import org.junit.Test;

import app.screens.CreateTopFragment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class CreateTopActivityTest extends AppTest {

    /** My tops as the server holds them, asked through the app's own ApiManager. */
    private static List<MyTop> serverTops(CreateTopActivity activity) {
        // An AtomicReference carries the response out of the callback; null means no answer yet.
        AtomicReference<List<MyTop>> tops = new AtomicReference<>();
        ApiManager.getInstance().getAllTops(new ApiCallback<List<MyTop>>(activity) {
            @Override
            public void onResponseHTTP(List<MyTop> response) {
                tops.set(response);
            }
        });
        waitFor(() -> tops.get() != null);
        return tops.get();
    }

    private static ListView bookmarks(CreateTopActivity activity, int count) {
        ListView list = activity.findViewById(R.id.listView);
        // The adapter may still be null right after start, so both the adapter and its count are
        // checked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static void tapSong(ListView list, int position) {
        // A row is inflated fresh for the position, and tapping its layout toggles that song.
        list.getAdapter().getView(position, null, list).findViewById(R.id.add_every_great_top_layout).performClick();
    }

    @Test
    public void createsATopFromPickedBookmarks() {
        signInAlice();
        CreateTopActivity create = start(CreateTopActivity.class);
        ListView list = bookmarks(create, 2);
        tapSong(list, 0);
        tapSong(list, 1);
        type(create, R.id.searchfield, "Loreen and co");
        create.findViewById(R.id.button_save_top).performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        // The saved dialog confirms the save; dismissing it with its negative button closes the
        // screen with RESULT_OK.
        assertEquals(create.getString(R.string.top_saved_dialog), shadowOf(saved).getMessage().toString());
        saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        List<MyTop> tops = serverTops(create);
        // The demo user starts with one top, so the new one is second: index 1, with 2301 and
        // 2302.
        assertEquals(2, tops.size());
        assertEquals("Loreen and co", tops.get(1).getName());
        assertArrayEquals(new String[]{"2301", "2302"}, tops.get(1).getParticipantArray());
    }

    @Test
    public void editingKeepsTheTopId() {
        signInAlice();
        // The id, name and participants extras put the screen in edit mode for top 1, with songs
        // 2301 to 2303.
        Intent intent = new Intent()
                .putExtra("id", "1")
                .putExtra("name", "My 2023 favourites")
                .putExtra("participants", new String[]{"2301", "2302", "2303"});
        CreateTopActivity edit = start(CreateTopActivity.class, intent);
        assertEquals("My 2023 favourites", ((TextView) edit.findViewById(R.id.searchfield)).getText().toString());
        ListView list = bookmarks(edit, 2);
        // Row 0 is 2301, already in the top, so tapping it removes it and leaves 2302 and 2303.
        tapSong(list, 0);
        type(edit, R.id.searchfield, "Renamed");
        edit.findViewById(R.id.button_save_top).performClick();
        waitFor(edit::isFinishing);

        List<MyTop> tops = serverTops(edit);
        // Still one top, with id "1": the edit replaced it rather than adding one.
        assertEquals(1, tops.size());
        assertEquals("1", tops.get(0).getId());
        assertEquals("Renamed", tops.get(0).getName());
        assertArrayEquals(new String[]{"2302", "2303"}, tops.get(0).getParticipantArray());
    }

    private static void save(CreateTopActivity activity, String name) {
        type(activity, R.id.searchfield, name);
        activity.findViewById(R.id.button_save_top).performClick();
        // idle() runs the tasks the click posted to the main looper, so a dialog shown from them
        // is ready for dialogText.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusesMissingInputASixthTopAndMoreThanAHundredSongs() throws Exception {
        signInAlice();
        CreateTopActivity create = start(CreateTopActivity.class);
        ListView list = bookmarks(create, 2);
        save(create, "No songs");
        // A named top with no songs is refused.
        assertEquals(create.getString(R.string.add_top_no_participants), dialogText());
        tapSong(list, 0);
        save(create, "");
        // With a song but no name, the message is the same no-participants one.
        assertEquals(create.getString(R.string.add_top_no_participants), dialogText());

        // i from 2 to 5 adds four tops directly through ApiManager, bringing the server to five.
        for (int i = 2; i <= 5; i++) {
            Map<String, String> body = new HashMap<>();
            body.put("top-name", "Top " + i);
            // The participant goes as a raw top-participants[]=2301 pair under one entry, the same
            // form the group test uses for repeated keys.
            body.put("", "top-participants[]=2301");
            AtomicReference<List<MyTop>> done = new AtomicReference<>();
            ApiManager.getInstance().getTops(body, new ApiCallback<List<MyTop>>(create) {
                @Override
                public void onResponseHTTP(List<MyTop> response) {
                    done.set(response);
                }
            });
            waitFor(() -> done.get() != null);
        }
        CreateTopActivity sixth = start(CreateTopActivity.class);
        Fragment screen = sixth.getSupportFragmentManager().getFragments().get(0);
        // The fragment keeps the loaded tops in a private field, so the test reads it through
        // reflection and waits until it holds all five before saving.
        Field loaded = CreateTopFragment.class.getDeclaredField("tops");
        loaded.setAccessible(true);
        waitFor(() -> {
            try {
                return ((List<?>) loaded.get(screen)).size() == 5;
            } catch (IllegalAccessException e) {
                // The condition cannot throw a checked exception, so an access failure is rethrown
                // as AssertionError.
                throw new AssertionError(e);
            }
        });
        tapSong(bookmarks(sixth, 2), 0);
        save(sixth, "Sixth");
        assertEquals(sixth.getString(R.string.group_members_max_tops), dialogText());

        TopActivity tops = start(TopActivity.class);
        TopAdapter adapter = (TopAdapter) ((RecyclerView) tops.findViewById(R.id.my_recycler_view)).getAdapter();
        // TopActivity refuses from its own list, waited on through the adapter's myTops.
        waitFor(() -> adapter.myTops.size() == 5);
        tops.findViewById(R.id.createTopButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tops.getString(R.string.max_tops), dialogText());
        // The refusal opens no screen.
        assertNull(shadowOf(tops).getNextStartedActivity());

        String[] songs = new String[101];
        for (int i = 0; i < songs.length; i++) {
            // 101 ids, "5000" to "5100", one past a hundred songs.
            songs[i] = String.valueOf(5000 + i);
        }
        // Editing top 1 gets the song-count message here, not the five-top one.
        CreateTopActivity full = start(CreateTopActivity.class, new Intent().putExtra("id", "1").putExtra("name", "Full").putExtra("participants", songs));
        bookmarks(full, 2);
        save(full, "Full");
        assertEquals(full.getString(R.string.add_top_amount_exceeded), dialogText());
        // Nothing was saved: there are still five tops, and top 1 keeps its name.
        assertEquals(5, serverTops(full).size());
        assertEquals("My 2023 favourites", serverTops(full).get(0).getName());
    }

    @Test
    public void aRowReusedForAnotherSongKeepsThatSongsArtwork() {
        signInAlice();
        PointsAdapterTest.forgetArtwork();
        CreateTopActivity create = start(CreateTopActivity.class);
        // This screen's rows use participant_thumbnail as their artwork view.
        assertTrue(PointsAdapterTest.reusedRowKeepsItsArtwork(create, bookmarks(create, 2), R.id.participant_thumbnail));
    }
}

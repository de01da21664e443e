/*
 * Checks the song search screen: a search fired from the keyboard action fills the results list,
 * each row shows country, artist and song title, and a row's play button starts a preview through
 * the AudioPlayer singleton. Artwork on reused rows is checked with the shared helper from
 * PointsAdapterTest.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.PointsAdapterTest;
import com.valbeto.valbeto.models.showWS.Participant;

import org.junit.Test;

import app.scoreboard.AudioPlayer;

public class SongSearchActivityTest extends AppTest {

    @Test
    public void searchesAllSongsAndPlaysAPreview() {
        signInAlice();
        SongSearchActivity activity = start(SongSearchActivity.class);
        EditText field = activity.findViewById(R.id.searchField);
        ListView results = activity.findViewById(R.id.recyclerview);

        field.setText("Swe");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query as short as this is turned down at once with a dialog, without waiting for any
        // answer.
        assertEquals(activity.getString(R.string.missing_query_msg), dialogText());

        // bookmarks are not left out here: Alice's 2301 comes back too
        field.setText("Sweden");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Sweden matches three songs; row 1 is the one whose texts are read below, with the
        // country name in capitals.
        waitFor(() -> results.getAdapter().getCount() == 3);
        assertEquals("2301", ((Participant) results.getAdapter().getItem(0)).getIdParticipant());

        View row = results.getAdapter().getView(1, null, results);
        assertEquals("SWEDEN", ((TextView) row.findViewById(R.id.tvParticipantCountryName)).getText().toString());
        assertEquals("Cornelia Jakobs", ((TextView) row.findViewById(R.id.tvParticipantArtist)).getText().toString());
        assertEquals("Hold Me Closer", ((TextView) row.findViewById(R.id.tvParticipantSongName)).getText().toString());

        acceptSongs();
        // The preview plays through the shared player and must come from the media URL of the song
        // in row 1.
        row.findViewById(R.id.buttonPlayPause).performClick();
        waitFor(() -> AudioPlayer.getInstance().getMediaPlayer().isPlaying());
        assertEquals(Uri.parse("http://127.0.0.1:8080/media/2022/2204.wav"), AudioPlayer.getInstance().getCurrentUri());
    }

    @Test
    public void aRowReusedForAnotherSongKeepsThatSongsArtwork() {
        signInAlice();
        // Saved artwork is cleared first so the rows have to download it, which the helper needs
        // in order to catch a late download.
        PointsAdapterTest.forgetArtwork();
        SongSearchActivity activity = start(SongSearchActivity.class);
        EditText field = activity.findViewById(R.id.searchField);
        ListView results = activity.findViewById(R.id.recyclerview);
        field.setText("Sweden");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getAdapter().getCount() == 3);
        assertTrue(PointsAdapterTest.reusedRowKeepsItsArtwork(activity, results, R.id.artwork));
    }
}

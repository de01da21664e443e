/*
 * Builds Show objects from JSON with Jackson and checks three things: how a title splits into
 * contest and show name, which category string a show gets, and that the live check leaves the
 * default time zone alone. Runs under Robolectric so the app's string resources can be read for
 * the expected categories.
 */
package com.valbeto.valbeto.models.listShowWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbeto.valbeto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ShowTest {

    /**
     * Builds a Show from a JSON literal with a fixed id, year and city. A null title is written as
     * JSON null rather than as a quoted string, and the selection flag goes in as a number.
     */
    private static Show show(String title, int nationalSelection) throws Exception {
        return new ObjectMapper().readValue(String.format(
                "{\"id\":\"32\",\"year\":\"2023\",\"city\":\"Liverpool\",\"title\":%s,\"isNationalSelection\":%d}",
                title == null ? "null" : "\"" + title + "\"", nationalSelection), Show.class);
    }

    @Test
    public void titlesSplitIntoContestAndShowName() throws Exception {
        Show finalShow = show("Eurovision - Grand Final", 0);
        assertEquals("Eurovision", finalShow.displayedCountry());
        assertEquals("Grand Final", finalShow.displayedName());
        assertEquals("2023 - Eurovision - Grand Final", finalShow.getDisplayedTitle());
        assertEquals("2023 | Eurovision | Grand Final", finalShow.getDisplayedTitleForShare().toString());
        // The home-year line joins year and city with two spaces on each side of the dash.
        assertEquals("2023  -  Liverpool", finalShow.getDisplayedTitleHomeYear());

        Show single = show("Melodifestivalen", 1);
        assertEquals("Melodifestivalen", single.displayedCountry());
        // A title with no " - " separator keeps the whole title as the country part and gives an
        // empty name.
        assertEquals("", single.displayedName());

        Show untitled = show(null, 0);
        assertEquals("", untitled.displayedCountry());
        assertEquals("", untitled.displayedName());
    }

    @Test
    public void categoryIsAllSongsOrNationalOrOfficialSelection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The All songs suffix wins over the national-selection flag, as the second assertion
        // shows.
        assertEquals(context.getString(R.string.all_songs), show("Eurovision - All songs", 0).getCategory(context));
        assertEquals(context.getString(R.string.all_songs), show("Melodifestivalen - All songs", 1).getCategory(context));
        assertEquals(context.getString(R.string.national_selection), show("Melodifestivalen - Final", 1).getCategory(context));
        assertEquals(context.getString(R.string.official_selection), show("Eurovision - Grand Final", 0).getCategory(context));
    }

    @Test
    public void aShowWithoutSelectionFlagOrTitleStillHasACategory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // JSON without isNationalSelection still deserializes and counts as official selection.
        assertEquals(context.getString(R.string.official_selection), new ObjectMapper().readValue(
                "{\"id\":\"33\",\"year\":\"2023\",\"title\":\"Eurovision - Grand Final\"}", Show.class).getCategory(context));
        assertEquals(context.getString(R.string.national_selection), show(null, 1).getCategory(context));
    }

    @Test
    public void isShowLiveLeavesTheDefaultTimeZoneAlone() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // Switches to a fixed zone so the test can see whether isShowLive changes the default. The
        // finally block restores the previous zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            Show past = new ObjectMapper().readValue(
                    "{\"id\":\"32\",\"year\":\"2023\",\"liveShowDate\":\"2023-05-13 19:00:00\"}", Show.class);
            assertFalse(past.isShowLive());
            assertEquals("Europe/Paris", TimeZone.getDefault().getID());
        } finally {
            TimeZone.setDefault(before);
        }
    }
}

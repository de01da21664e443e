/*
 * Checks the country list: 13 countries load, Sweden sits at position 11, and tapping it opens
 * RankTopActivity with the country's name and its code SE as extras.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.top.Country;

import org.junit.Test;

public class CountryActivityTest extends AppTest {

    @Test
    public void listsTheCountriesAndOpensTheTopOfTheOneTapped() {
        signInAlice();
        CountryActivity countries = start(CountryActivity.class);
        ListView list = countries.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 13);
        Country sweden = (Country) list.getAdapter().getItem(11);
        assertEquals("Sweden", sweden.getName());

        // performItemClick passes position 11 and id 11 along with a freshly inflated row, which
        // is what the list's item-click listener receives.
        list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
        Intent open = shadowOf(countries).getNextStartedActivity();
        assertEquals(RankTopActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Sweden", open.getStringExtra("name"));
        assertEquals("SE", open.getStringExtra("country"));
    }
}

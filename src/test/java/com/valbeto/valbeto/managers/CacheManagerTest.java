/*
 * Checks which shows and years the cache singleton puts in its treated-show JSON export, and when
 * importing that JSON brings them back.
 */
package com.valbeto.valbeto.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbeto.valbeto.AppTest;

import org.json.JSONArray;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class CacheManagerTest extends AppTest {

    /**
     * Parses the exported JSON array of names into a set, so the assertions do not depend on the
     * order of the export.
     */
    private static Set<String> exported() throws Exception {
        JSONArray array = new JSONArray(CacheManager.getInstance().exportTreatedShowsJson());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getString(i));
        }
        return names;
    }

    @Test
    public void onlyTreatedShowsAndYearsAreExportedByName() throws Exception {
        CacheManager cache = CacheManager.getInstance();
        // Expects an empty export at the start, so the assertion needs each test to begin with no
        // treated shows in the cache.
        assertEquals("[]", cache.exportTreatedShowsJson());

        cache.setShowTreated("2023 - Eurovision - Grand Final", true);
        cache.setShowTreated("2023", true);
        cache.setShowTreated("2022 - Eurovision - Grand Final", false);
        // Neither a plain boolean preference under a didSeeShow key nor a show marked false may
        // appear in the export.
        cache.setBooleanPref("didSeeShow.32", true);

        assertTrue(cache.isShowTreated("2023 - Eurovision - Grand Final"));
        assertFalse(cache.isShowTreated("2022 - Eurovision - Grand Final"));
        assertEquals(new HashSet<>(java.util.Arrays.asList("2023 - Eurovision - Grand Final", "2023")), exported());

        cache.setShowTreated("2023", false);
        assertEquals(new HashSet<>(java.util.Arrays.asList("2023 - Eurovision - Grand Final")), exported());
    }

    @Test
    public void treatedShowsComeBackFromTheServersCopyOnlyWhenNoneAreKeptLocally() {
        CacheManager cache = CacheManager.getInstance();
        assertTrue(cache.importFromJson("[\"2021 - Eurovision - Grand Final\",\"2021\"]"));
        assertTrue(cache.isShowTreated("2021 - Eurovision - Grand Final"));
        assertTrue(cache.isShowTreated("2021"));

        // A second import is refused while treated shows are already kept, so 2022 stays
        // untreated.
        assertFalse(cache.importFromJson("[\"2022\"]"));
        assertFalse(cache.isShowTreated("2022"));
    }
}

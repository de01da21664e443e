/*
 * Orders shows by year in descending order by comparing the second show's year with the first's,
 * so years 2018, 2021 and 2019 sort as 2021, 2019, 2018.
 */
package app.screens;

import com.valbeto.valbeto.models.listShowWS.Show;

import java.util.Comparator;

// 5. Permet de définir l'ordre de tri des shows
class ShowYearComparator implements Comparator<Show> {
    final ShowListFragment showListFragment;

    ShowYearComparator(ShowListFragment showListFragment) {
        this.showListFragment = showListFragment;
    }

    @Override
    public int compare(Show o1, Show o2) {
        return o2.getYear().compareTo(o1.getYear());
    }
}

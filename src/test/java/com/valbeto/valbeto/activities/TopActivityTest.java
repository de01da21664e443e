/*
 * Exercises the list of tops: opening it from the side menu, the rows it shows for the user's own
 * tops and the built-in ones, what each row opens, deleting an own top and rebuilding the list.
 * The expected counts and positions assume the signed-in account has exactly one own top, and
 * holder lays the RecyclerView out by hand so the rows it clicks have view holders.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.TopAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

import app.screens.TopsFragment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import org.robolectric.shadows.ShadowAlertDialog;

public class TopActivityTest extends AppTest {

    /**
     * Robolectric gives the list no real layout, so it is measured with unspecified specs and laid
     * out 1080 by 10000 pixels, tall enough for all seven rows to get holders; without that the
     * lookup returns null.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void sideMenuOpensTheTopsWhichListMineAndTheBuiltInOnesAndOpenEach() {
        signInAlice();
        HomeYearActivity home = start(HomeYearActivity.class);
        StickyListHeadersListView menu = home.findViewById(R.id.side_menu_list);
        // Row 4 of the side menu is expected to be the tops entry.
        menu.getWrappedList().performItemClick(null, 4, 4);
        Intent fromMenu = shadowOf(home).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), fromMenu.getComponent().getClassName());

        TopActivity tops = start(TopActivity.class, fromMenu);
        RecyclerView list = tops.findViewById(R.id.my_recycler_view);
        TopAdapter adapter = (TopAdapter) list.getAdapter();
        waitFor(() -> adapter.myTops.size() == 1);
        // Seven rows with one own top: position 1 holds it, positions 3 to 6 the four built-in
        // tops, and positions 0 and 2 the two remaining rows; the clicks below follow this layout.
        assertEquals(7, adapter.getItemCount());

        RecyclerView.ViewHolder mine = holder(list, 1);
        assertEquals("My 2023 favourites", ((TextView) mine.itemView.findViewById(R.id.show_name)).getText().toString());
        mine.itemView.findViewById(R.id.item).performClick();
        Intent open = shadowOf(tops).getNextStartedActivity();
        assertEquals(RankTopActivity.class.getName(), open.getComponent().getClassName());
        // An own top opens the ranking screen with its id and its participant ids in order.
        assertEquals("1", open.getStringExtra("id"));
        assertArrayEquals(new String[]{"2301", "2302", "2303"}, open.getStringArrayExtra("participants"));

        // The first three built-in tops open the ranking in modes 1, 2 and 3; the fourth, at
        // position 6, opens the country screen instead.
        String[] modes = {"1", "2", "3"};
        for (int i = 0; i < 3; i++) {
            holder(list, 3 + i).itemView.findViewById(R.id.item).performClick();
            Intent builtIn = shadowOf(tops).getNextStartedActivity();
            assertEquals(RankTopActivity.class.getName(), builtIn.getComponent().getClassName());
            assertEquals(modes[i], builtIn.getStringExtra("mode"));
        }
        holder(list, 6).itemView.findViewById(R.id.item).performClick();
        assertEquals(CountryActivity.class.getName(), shadowOf(tops).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBuiltInTopsAreListedOnceWhenTheListIsBuiltAgain() {
        signInAlice();
        TopActivity tops = start(TopActivity.class);
        Fragment screen = tops.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TopsFragment).findFirst().get();
        // Detaching and attaching the fragment rebuilds its view and loads the list again; the
        // built-in tops must still number four, not eight, and the count stay at seven.
        tops.getSupportFragmentManager().beginTransaction().detach(screen).commitNow();
        tops.getSupportFragmentManager().beginTransaction().attach(screen).commitNow();
        TopAdapter adapter = (TopAdapter) ((RecyclerView) screen.getView().findViewById(R.id.my_recycler_view)).getAdapter();
        waitFor(() -> adapter.myTops.size() == 1);
        assertEquals(4, adapter.otherTops.size());
        assertEquals(7, adapter.getItemCount());
    }

    @Test
    public void deletingATopAfterConfirmingReloadsTheList() {
        signInAlice();
        TopActivity tops = start(TopActivity.class);
        RecyclerView list = tops.findViewById(R.id.my_recycler_view);
        TopAdapter adapter = (TopAdapter) list.getAdapter();
        waitFor(() -> adapter.myTops.size() == 1);

        holder(list, 1).itemView.findViewById(R.id.delete_layout_toptab_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> adapter.myTops.isEmpty());
        // With the own top gone the count drops from seven to six while the other rows stay.
        assertEquals(6, adapter.getItemCount());
    }

    @Test
    public void aClosedRankingScreenNoLongerListensForEvents() {
        signInAlice();
        ActivityController<RankTopActivity> ranking = Robolectric.buildActivity(RankTopActivity.class,
                new Intent().putExtra("mode", "1").putExtra("name", "Top")).setup();
        // After destroy the ranking screen must no longer be registered on the default EventBus.
        ranking.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(ranking.get()));
    }
}

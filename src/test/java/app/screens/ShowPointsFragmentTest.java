package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.ShowActivity;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.showWS.Point;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ShowPointsFragmentTest extends AppTest {

    /** The page of the show screen's pager at this position (0: my own points). */
    static ShowPointsFragment page(ShowActivity screen, int position) {
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("f" + position) != null);
        return (ShowPointsFragment) screen.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    static DragListView dragList(ShowPointsFragment page) {
        return page.getView().findViewById(R.id.accountGridAlt);
    }

    /** Drags the song at one row and drops it at another, through the drop handling the screen registers. */
    static void drag(DragListView list, int from, int to) {
        DragListView.DragListListener listener;
        try {
            Field field = DragListView.class.getDeclaredField("mDragListListener");
            field.setAccessible(true);
            listener = (DragListView.DragListListener) field.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        listener.onItemDragStarted(from);
        list.getAdapter().changeItemPosition(from, to);
        listener.onItemDragEnded(from, to);
    }

    static List<Integer> points(ShowPointsFragment page) {
        List<Integer> points = new ArrayList<>();
        for (Point point : page.pointsAdapter.getItems()) {
            points.add(point.getPoints());
        }
        return points;
    }

    static String bannerText(ShowActivity screen) {
        return ((TextView) screen.findViewById(R.id.dialog_send_scores_banner_textView)).getText().toString();
    }

    @Test
    public void draggingSongsGivesPointsByRankKeptOfflineUntilSubmitted() {
        signInAlice();
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "31");
        ShowPointsFragment mine = page(screen, 0);
        DragListView list = dragList(mine);
        waitFor(() -> mine.pointsAdapter.getItemCount() == 4);
        String last = mine.pointsAdapter.getItems().get(3).getParticipantId();

        drag(list, 3, 0);
        assertEquals(Arrays.asList(12, -100, -100, -100), points(mine));
        assertEquals(12, CacheManager.getInstance().getIntPref("31-" + last));

        mine.getView().findViewById(R.id.btn_submit).performClick();
        assertEquals(screen.getString(R.string.scores_event_banner_waiting), bannerText(screen));
        assertTrue(serverPoints(screen, screen.getShow(), "1").isEmpty());

        drag(list, 3, 1);
        drag(list, 3, 2);
        drag(list, 3, 3);
        assertEquals(Arrays.asList(12, 10, 8, 7), points(mine));

        mine.getView().findViewById(R.id.btn_submit).performClick();
        waitFor(() -> screen.getString(R.string.finished_send_scores).equals(bannerText(screen)));
        Map<String, Integer> sent = serverPoints(screen, screen.getShow(), "1");
        assertEquals(4, sent.size());
        assertEquals(Integer.valueOf(12), sent.get(last));
        assertEquals(-100, CacheManager.getInstance().getIntPref("31-" + last));
    }

    @Test
    public void savedPointsComeBackOnOpeningAndResetClearsThem() {
        signInAlice();
        CacheManager.getInstance().setIntroShown();
        ShowActivity screen = openShow("2023", "32");
        ShowPointsFragment mine = page(screen, 0);
        waitFor(() -> mine.pointsAdapter.getItemCount() == 6 && mine.pointsAdapter.getItems().get(0).getPoints() == 12);
        assertEquals(Arrays.asList(12, 10, 8, -100, -100, -100), points(mine));
        assertEquals("2301", mine.pointsAdapter.getItems().get(0).getParticipantId());

        mine.getView().findViewById(R.id.menu_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> mine.pointsAdapter.getItems().get(0).getPoints() == -100);
        assertEquals(Arrays.asList(-100, -100, -100, -100, -100, -100), points(mine));
        assertTrue(serverPoints(screen, screen.getShow(), "1").isEmpty());
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(android.app.AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}

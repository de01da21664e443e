/*
 * Checks the groups screen against the running backend. Its list shows a "my groups" header, the
 * user's own groups, then a header for groups that include the user, followed by those groups.
 * makeGroups creates groups through ApiManager one request at a time and ends with a plain fetch;
 * other test files reuse it along with text. Each test signs in, seeds the server, starts the
 * screen and waits for the adapter count before reading rows, since loading is asynchronous.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.events.RefreshEvent;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.requests.ApiCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.scoreboard.GroupRepository;
import de.greenrobot.event.EventBus;

public class AddGroupsActivityTest extends AppTest {

    @Test
    public void listsMyGroupsAndGroupsWithMeOpensCreateOrEditAndDeletesAfterConfirming() {
        signInAlice();
        String mine = makeGroups(1).get(0);
        AddGroupsActivity screen = start(AddGroupsActivity.class);
        RecyclerView list = screen.findViewById(R.id.groupListView);
        // Four rows: the my-groups header, Group 1, the groups-with-me header, and the server's
        // Eurofans group.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(screen.getString(R.string.my_groups).toUpperCase(), text(row(list, 0), R.id.TextViewHeader));
        assertEquals("Group 1", text(row(list, 1), R.id.group_name));
        assertEquals(screen.getString(R.string.my_groups_me).toUpperCase(), text(row(list, 2), R.id.TextViewHeader));
        assertEquals("Eurofans", text(row(list, 3), R.id.group_name));
        assertEquals(screen.getString(R.string.created_by) + " Bob", text(row(list, 3), R.id.UserName));

        screen.findViewById(R.id.createGroupButton).performClick();
        ShadowActivity.IntentForResult create = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CreateGroupActivity.class.getName(), create.intent.getComponent().getClassName());
        // A create request carries no "group" extra; the edit request below carries the group's
        // id, and that extra is what tells the two apart.
        assertNull(create.intent.getStringExtra("group"));

        row(list, 1).findViewById(R.id.edit_group).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CreateGroupActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(mine, edit.intent.getStringExtra("group"));

        row(list, 1).findViewById(R.id.delete_group).performClick();
        assertEquals(screen.getString(R.string.warning_delete_group), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The my-groups header stays even when its section is empty: the rows become header,
        // header, Eurofans, so Eurofans moves from index 3 to 2.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Eurofans", text(row(list, 2), R.id.group_name));
        // makeGroups(0) creates nothing and only lists, so a size of 0 proves the delete reached
        // the server.
        assertEquals(0, makeGroups(0).size());
    }

    @Test
    public void refusesASixthGroupAndKeepsAGroupWhenDeletingIsCancelled() {
        signInAlice();
        makeGroups(5);
        AddGroupsActivity screen = start(AddGroupsActivity.class);
        RecyclerView list = screen.findViewById(R.id.groupListView);
        // Eight rows: a header, five groups, a header, Eurofans.
        waitFor(() -> list.getAdapter().getItemCount() == 8);

        screen.findViewById(R.id.createGroupButton).performClick();
        assertEquals(screen.getString(R.string.group_maximum_reach), dialogText());
        // With five groups the create tap is refused with a dialog, and no screen is started.
        assertNull(shadowOf(screen).getNextStartedActivity());

        row(list, 1).findViewById(R.id.delete_group).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waiting for the spinner to hide lets any pending work settle before the counts are
        // compared.
        waitFor(() -> !visible(screen.findViewById(R.id.spinner)));
        assertEquals(5, makeGroups(0).size());
        assertEquals(8, list.getAdapter().getItemCount());
    }

    /** Makes the signed-in user's groups on the server (Bob as member) and returns the ids of all of them. */
    static List<String> makeGroups(int count) {
        // Each response rewrites ids, so it ends up holding only the list from the last call.
        List<String> ids = new ArrayList<>();
        // The loop runs count + 1 times: the first count passes each create a group, and the last,
        // with a null body, only fetches. For example, makeGroups(2) posts "Group 1" and "Group
        // 2", then lists.
        for (int i = 0; i <= count; i++) {
            Map<String, String> body = i < count ? Map.of("group-name", "Group " + (i + 1), "group-users[]", "2") : null;
            // A fresh list per pass acts as a flag the anonymous callback can set, where a local
            // boolean could not be reassigned.
            List<String> answer = new ArrayList<>();
            ApiManager.getInstance().getGroups(body, new ApiCallback<List<Group>>(null) {
                @Override
                public void onResponseHTTP(List<Group> groups) {
                    answer.add("answered");
                    ids.clear();
                    for (Group group : groups) {
                        ids.add(group.getIdGroup());
                    }
                }
            });
            // Waiting after each request keeps the creates in order, so Group 1 is made before
            // Group 2.
            waitFor(() -> !answer.isEmpty());
        }
        return ids;
    }

    static String text(View view, int id) {
        // Accepts either the view itself or a descendant with that id; a missing id throws
        // NullPointerException, and a view that is not a TextView throws ClassCastException.
        return ((TextView) (view.getId() == id ? view : view.findViewById(id))).getText().toString();
    }

    @Test
    public void tappingAGroupSlidesItOpenByItsOwnMembersCount() throws Exception {
        List<String> fans = addUsers("Fan", 3, "alice@valbeto.test", "alice-pass");
        signInAlice();
        makeGroups(1); // Group 1: Bob
        Map<String, String> body = new HashMap<>();
        body.put("group-name", "Group 2");
        // Several members need the group-users[] key more than once, which a Map cannot hold, so
        // the pairs are written out joined with &. Fans 5, 6 and 7 would give
        // group-users[]=2&group-users[]=5&group-users[]=6&group-users[]=7.
        body.put("", "group-users[]=2&group-users[]=" + String.join("&group-users[]=", fans));
        boolean[] made = {false};
        ApiManager.getInstance().getGroups(body, new ApiCallback<List<Group>>(null) {
            @Override
            public void onResponseHTTP(List<Group> groups) {
                made[0] = true;
            }
        });
        waitFor(() -> made[0]);
        // One screen is started before the refresh is posted and a second one after the four
        // followings are loaded, so the list read below belongs to a screen created with them
        // already in the repository.
        start(AddGroupsActivity.class);
        EventBus.getDefault().post(new RefreshEvent()); // loads my followings: Bob and the fans
        waitFor(() -> GroupRepository.getInstance().getFriendsList().size() == 4);
        AddGroupsActivity screen = start(AddGroupsActivity.class);
        RecyclerView list = screen.findViewById(R.id.groupListView);
        // Five rows: a header, Group 1, Group 2, the groups-with-me header, Eurofans.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        row(list, 2); // Group 2 is shown after Group 1

        row(list, 1).findViewById(R.id.large_shape_view).performClick();
        // Advancing the main looper by 500 ms lets the slide animation finish before its margin is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int slide = ((FrameLayout.LayoutParams) row(list, 1).findViewById(R.id.shape_view).getLayoutParams()).leftMargin;
        // The expected margin is 200 dp converted with the test display's density. It has to come
        // from Group 1's own members and not from its neighbour Group 2, which has more.
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, screen.getResources().getDisplayMetrics()), slide);
    }
}

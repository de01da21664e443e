/*
 * Drives CreateGroupActivity from the groups screen. It creates a group of followed users and
 * hands RESULT_OK back so the groups list reloads. It then edits the same group and checks that
 * the server still holds one group id, now with the new members. The second test checks the
 * refusals: a sixth group, a missing name, no members, and a hundred members. openGroupsScreen
 * waits until GroupRepository holds the expected followings and groups, and save confirms the
 * saved dialog and waits for the screen to close.
 */
package com.valbeto.valbeto.activities;

import static com.valbeto.valbeto.activities.AddGroupsActivityTest.makeGroups;
import static com.valbeto.valbeto.activities.AddGroupsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.events.RefreshEvent;
import com.valbeto.valbeto.models.groupsWS.Group;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.scoreboard.GroupRepository;
import de.greenrobot.event.EventBus;

public class CreateGroupActivityTest extends AppTest {

    @Test
    public void createsAGroupOfFollowedUsersThenEditsItUnderTheSameId() throws Exception {
        // Two fans plus the user shown as Bob make the three followings that openGroupsScreen
        // waits for.
        List<String> fans = addUsers("Fan", 2, "alice@valbeto.test", "alice-pass");
        AddGroupsActivity groups = openGroupsScreen(3, 0);
        RecyclerView groupList = groups.findViewById(R.id.groupListView);

        groups.findViewById(R.id.createGroupButton).performClick();
        Intent intent = shadowOf(groups).getNextStartedActivityForResult().intent;
        // Starting the create screen with the intent the groups screen sent keeps it in create
        // mode, since that intent has no group extra.
        CreateGroupActivity create = start(CreateGroupActivity.class, intent);
        RecyclerView friends = create.findViewById(R.id.listView);
        assertEquals(create.getString(R.string.create_group_title), text(create.findViewById(R.id.toolbar_title), R.id.toolbar_title));
        assertEquals("Bob", text(row(friends, 0), R.id.item_profile_friend_name));
        row(friends, 0).performClick();
        // Rows 0 and 2 are Bob and the second fan, so the members become 2 and that fan's id.
        row(friends, 2).performClick();
        type(create, R.id.searchfield, "Song club");
        save(create);
        // Robolectric does not pass the child's result back by itself, so the test hands RESULT_OK
        // to the groups screen and then waits for four rows.
        shadowOf(groups).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> groupList.getAdapter().getItemCount() == 4);
        assertEquals("Song club", text(row(groupList, 1), R.id.group_name));
        Group saved = GroupRepository.getInstance().getGroupList().get(0);
        // getUsers is copied into an ArrayList so List.equals compares it in order; fan ids arrive
        // as strings and are parsed to Integer.
        assertEquals(List.of(2, Integer.valueOf(fans.get(1))), new ArrayList<>(saved.getUsers()));
        String id = saved.getIdGroup();

        row(groupList, 1).findViewById(R.id.edit_group).performClick();
        intent = shadowOf(groups).getNextStartedActivityForResult().intent;
        CreateGroupActivity edit = start(CreateGroupActivity.class, intent);
        friends = edit.findViewById(R.id.listView);
        assertEquals(edit.getString(R.string.edit_group_title), text(edit.findViewById(R.id.toolbar_title), R.id.toolbar_title));
        assertEquals("Song club", text(edit.findViewById(R.id.searchfield), R.id.searchfield));
        assertEquals(edit.getString(R.string.update_group), text(edit.findViewById(R.id.button_save), R.id.button_save));
        // In edit mode the group's current members are preselected: rows 0 and 2 activated, row 1
        // not.
        assertTrue(row(friends, 0).isActivated());
        assertFalse(row(friends, 1).isActivated());
        assertTrue(row(friends, 2).isActivated());
        row(friends, 2).performClick();
        // Unselecting the second fan and selecting the first leaves the members as 2 and the first
        // fan's id.
        row(friends, 1).performClick();
        type(edit, R.id.searchfield, "Song club 2");
        save(edit);
        shadowOf(groups).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> "Song club 2".equals(text(row(groupList, 1), R.id.group_name)));
        // makeGroups(0) lists without creating, so a single id equal to the saved one shows the
        // edit updated the group rather than adding one.
        assertEquals(List.of(id), makeGroups(0));
        Group edited = GroupRepository.getInstance().getGroupList().get(0);
        assertEquals(List.of(2, Integer.valueOf(fans.get(0))), new ArrayList<>(edited.getUsers()));
    }

    @Test
    public void refusesASixthGroupAGroupWithoutNameOrMembersAndAHundredMembers() throws Exception {
        // 99 fans plus Bob give 100 followings, enough rows to reach the member limit.
        addUsers("Fan", 99, "alice@valbeto.test", "alice-pass");
        AddGroupsActivity groups = openGroupsScreen(100, 5);

        // Started with no intent this is create mode, and with five groups the save is refused
        // even with a name and a member.
        CreateGroupActivity create = start(CreateGroupActivity.class);
        row(create.findViewById(R.id.listView), 0).performClick();
        type(create, R.id.searchfield, "Sixth");
        create.findViewById(R.id.button_save).performClick();
        assertEquals(create.getString(R.string.group_members_max_groups), dialogText());

        // Editing an existing group is allowed at five groups, so the checks below reach the name
        // and member rules.
        Intent intent = new Intent(groups, CreateGroupActivity.class).putExtra("group", makeGroups(0).get(0));
        CreateGroupActivity edit = start(CreateGroupActivity.class, intent);
        RecyclerView friends = edit.findViewById(R.id.listView);
        // An empty name gets the same no-members message as an empty selection.
        type(edit, R.id.searchfield, "");
        edit.findViewById(R.id.button_save).performClick();
        assertEquals(edit.getString(R.string.group_members_no_members), dialogText());
        type(edit, R.id.searchfield, "Full");
        row(friends, 0).performClick();
        edit.findViewById(R.id.button_save).performClick();
        // Tapping row 0 toggles it, and the save is still refused with the no-members message.
        assertEquals(edit.getString(R.string.group_members_no_members), dialogText());
        for (int i = 0; i < 100; i++) {
            // With no member selected, tapping every row selects all 100, which the member limit
            // refuses.
            row(friends, i).performClick();
        }
        edit.findViewById(R.id.button_save).performClick();
        assertEquals(edit.getString(R.string.group_members_max), dialogText());
        // A refused save leaves the screen open.
        assertFalse(edit.isFinishing());
    }

    /** Alice signs in and opens her groups; signing in posts a refresh, which loads her followings and groups. */
    private AddGroupsActivity openGroupsScreen(int followings, int groups) {
        signInAlice();
        makeGroups(groups);
        // The screen is built and set up directly, so the refresh below is posted while it exists.
        ActivityController<AddGroupsActivity> screen = Robolectric.buildActivity(AddGroupsActivity.class).setup();
        EventBus.getDefault().post(new RefreshEvent());
        // The counts must match exactly, so a test seeding 5 groups waits for all 5.
        waitFor(() -> GroupRepository.getInstance().getFriendsList().size() == followings
                && GroupRepository.getInstance().getGroupList().size() == groups);
        return screen.get();
    }

    private static void save(CreateGroupActivity screen) {
        screen.findViewById(R.id.button_save).performClick();
        // The save counts only once the screen has set RESULT_OK; the saved dialog is then
        // dismissed with its negative button, after which the screen finishes.
        waitFor(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        assertEquals(screen.getString(R.string.group_saved_dialog), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(screen::isFinishing);
    }
}

/*
 * Builds a screen for creating a group of friends or, when given the id of a stored Group, for
 * editing that group. onCreateView reads the id from the arguments and looks the group up in the
 * default Realm. When it finds one, it fills the name field and preselects the group's members.
 * The friend list is shown through CreateGroupAdapter, which receives the same mSelectedFriends
 * reference that the button handler later reads. On a tap the handler checks the limits and packs
 * the name, member ids and optional group id into a map for createGroup, which posts it, saves the
 * returned groups and closes the activity once the confirmation is dismissed.
 */
package com.valbeto.valbeto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.CreateGroupAdapter;
import com.valbeto.valbeto.helpers.BitmapHelper;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ESBResponseListener;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGroupFragment extends AbstractFragment<AbstractActivity> {

    private Button mGroupButton;
    private RecyclerView mGroupListView;
    private TextView mGroupName;
    private TextView emptyView;
    private CreateGroupAdapter mGroupAdapter;
    /**
     * Members chosen for the group; when editing, this is replaced by the stored group's own
     * profile list before the adapter is built.
     */
    private List<Profile> mSelectedFriends = new ArrayList<Profile>();
    /**
     * Groups the user already has; its size caps how many new groups can be created.
     */
    private List<Group> mGroups = new ArrayList<Group>();
    private String groupId;
    /**
     * Stays null in create mode, including when an id was given but no stored group matched it.
     */
    private Group group = null;

    /**
     * The id goes under the "group" key that onCreateView reads back; a null id opens the screen
     * in create mode.
     */
    public static Fragment newInstance(String id) {
        CreateGroupFragment createGroupFragment = new CreateGroupFragment();
        Bundle args = new Bundle();
        args.putString("group", id);
        createGroupFragment.setArguments(args);
        return createGroupFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // getArguments() must be non-null here, so the fragment is expected to come from
        // newInstance.
        groupId = getArguments().getString("group");
        mView = inflater.inflate(R.layout.fragment_create_group, parent, false);

        mGroupButton = (Button) mView.findViewById(R.id.createGroupButton);
        emptyView = (TextView) mView.findViewById(R.id.emptyView);

        BitmapHelper.customizeButton(getSuperActivity(),
                mGroupButton,
                getResources().getColor(R.color.darkGold),
                getResources().getColor(R.color.lightGold));

        mGroupName = (TextView) mView.findViewById(R.id.searchEditText);

        mGroups = ProfileHelper.getInstance().getGroupList();

        Realm realmDefault = Realm.getDefaultInstance();
        // The lookup runs only for a non-null id; a miss leaves group null, and the screen behaves
        // as a creation form.
        if (groupId != null) {
            group = realmDefault.where(Group.class).equalTo("idGroup", groupId).findFirst();
        }

        if (group != null) {
            mGroupName.setText(group.getGroupName());
            mGroupButton.setText(getString(R.string.edit_group));
            mSelectedFriends = group.getUsersProfiles();
        }

        List<Profile> friendList = ProfileHelper.getInstance().getFriendsList();
        // The empty view depends only on the friend list, not on the current selection.
        if(friendList.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        mGroupListView = (RecyclerView) mView.findViewById(R.id.listView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mGroupListView.setLayoutManager(mLayoutManager);

        mGroupAdapter = new CreateGroupAdapter(getSuperActivity(), friendList, mSelectedFriends);
        mGroupListView.setAdapter(mGroupAdapter);

        mGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing skips the group limit: with 5 existing groups, a new group is refused
                // with group_maximum_reach, but an existing group can still be saved.
                if (group != null || mGroups.size() < 5) {
                    // At least one member and a non-empty name are required; otherwise group_error
                    // is shown.
                    if (allFieldsAreOk() && !mGroupName.getText().toString().isEmpty()) {
                        // 100 or more selected members are rejected, so a group can hold at most
                        // 99.
                        if (mSelectedFriends.size() >= 100) {
                            getSuperActivity().showDialog(getString(R.string.friend_maximum_reach));
                        } else {
                            Map<String, String> parameters = new HashMap<>();
                            parameters.put("group-name", mGroupName.getText().toString());
                            List<String> users = new ArrayList<>();
                            for (int i = 0; i < mSelectedFriends.size(); i++) {
                                users.add(mSelectedFriends.get(i).getIdUser());
                            }
                            // Members are sent as one prejoined string under an empty key; ids "a"
                            // and "b" give "group-users[]=a&group-users[]=b". The list is never
                            // empty here, because allFieldsAreOk passed.
                            parameters.put("", "group-users[]=" + TextUtils.join("&group-users[]=", users.toArray()));
                            // group-id is added only when editing, so a request for a new group
                            // carries no id.
                            if (group != null){
                                parameters.put("group-id", group.getIdGroup());
                            }
                            createGroup(parameters);
                        }

                    } else {
                        getSuperActivity().showDialog(getString(R.string.group_error));
                    }
                } else {
                    getSuperActivity().showDialog(getString(R.string.group_maximum_reach));
                }
            }
        });

        return mView;
    }

    /**
     * Shows the loader, then posts. On success it stores the returned groups, hides the loader and
     * marks the activity RESULT_OK. The activity finishes only after the user taps OK in the
     * confirmation dialog.
     */
    public void createGroup(Map<String, String> parameters) {
        ESBResponseListener<List<Group>> listener = new ESBResponseListener<List<Group>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Group> groupList) {
                com.valbeto.valbeto.helpers.ProfileHelper.getInstance().saveGroups(groupList);
                getSuperActivity().hideLoader();
                getSuperActivity().setResult(Activity.RESULT_OK);
                new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setMessage(getString(R.string.group_created))
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getSuperActivity().finish();
                            }
                        }).create().show();
            }
        };
        getSuperActivity().displayLoader();

        RequestManager.getInstance().postGroupWithParameters(parameters, listener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks only that a member is selected; the name is checked separately at the call site.
     */
    private boolean allFieldsAreOk() {
        return !mSelectedFriends.isEmpty();
    }
}

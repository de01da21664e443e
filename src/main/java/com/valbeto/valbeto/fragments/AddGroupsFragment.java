package com.valbeto.valbeto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.CreateGroupActivity;
import com.valbeto.valbeto.adapters.GroupAdapter;
import com.valbeto.valbeto.helpers.BitmapHelper;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.listeners.OnGroupActionListener;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.requests.ESBResponseListener;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddGroupsFragment extends AbstractFragment<AbstractActivity> implements OnGroupActionListener {

    private Button mGroupButton;
    private RecyclerView mGroupListView;
    private GroupAdapter mGroupAdapter;
    private List<Group> mGroups = new ArrayList<>();
    private List<GroupMe> mGroupsMe = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_add_group, container, false);
        mGroupButton = (Button) mView.findViewById(R.id.createGroupButton);
        BitmapHelper.customizeButton(getSuperActivity(), mGroupButton, getResources().getColor(R.color.darkGold), getResources().getColor(R.color.lightGold));

        mGroupListView = (RecyclerView) mView.findViewById(R.id.groupListView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mGroupListView.setLayoutManager(linearLayoutManager);
        mGroups = ProfileHelper.getInstance().getGroupList();
        mGroupsMe = ProfileHelper.getInstance().getGroupMeList();
        mGroupAdapter = new GroupAdapter(getSuperActivity(), mGroups, mGroupsMe, this);
        mGroupListView.setAdapter(mGroupAdapter);

        mGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mGroups.size() >= 5) {
                    getSuperActivity().showDialog(getString(R.string.group_maximum_reach));
                } else {
                    Intent i = new Intent(getSuperActivity(), CreateGroupActivity.class);
                    startActivityForResult(i, 2);
                }
            }
        });

        loadGroups();
        loadGroupsMe();
        return mView;
    }

    private void loadGroups() {
        ESBResponseListener listener = new ESBResponseListener<List<Group>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Group> groups) {
                ProfileHelper.getInstance().saveGroups(groups);
                mGroupAdapter.mGroups = ProfileHelper.getInstance().getGroupList();
                mGroupAdapter.notifyDataSetChanged();
            }
        };

        RequestManager.getInstance().getGroupsWithSuccess(listener);
    }

    private void loadGroupsMe() {
        ESBResponseListener listener = new ESBResponseListener<List<GroupMe>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<GroupMe> groupsMe) {
                ProfileHelper.getInstance().saveGroupsMe(groupsMe);
                mGroupAdapter.mGroupsMe = ProfileHelper.getInstance().getGroupMeList();
                mGroupAdapter.notifyDataSetChanged();
            }
        };

        RequestManager.getInstance().getGroupMeWithSuccess(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {
            mGroupAdapter.mGroups = ProfileHelper.getInstance().getGroupList();
            mGroupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGroupAt(int position) {
        Group group = mGroupAdapter.mGroups.get(position);
        Intent intent = new Intent(getSuperActivity(), CreateGroupActivity.class);
        intent.putExtra("group", group.getIdGroup());
        startActivityForResult(intent, 1);
    }

    @Override
    public void deleteGroupAt(int position) {
        final Group group = mGroupAdapter.mGroups.get(position);
        new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.warning_delete_group))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        deleteGroupAction(group);
                    }
                })
                .create()
                .show();
    }

    public void deleteGroupAction(Group group) {
        getSuperActivity().displayLoader();
        final Map<String, String> params = new HashMap<>();
        params.put("group-id", group.getIdGroup());
        final ESBResponseListener listener = new ESBResponseListener<List<Group>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Group> groups) {
                try (Realm realm = Realm.getDefaultInstance()) {
                    // All changes to data must happen in a transaction
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Delete all stored groups
                            realm.delete(com.valbeto.valbeto.models.groupsWS.Group.class);
                        }
                    });
                } catch (Exception e) {
                    Log.d("ERROR", "err : " + e);
                }

                getSuperActivity().hideLoader();
                ProfileHelper.getInstance().saveGroups(groups);
                mGroupAdapter.mGroups = ProfileHelper.getInstance().getGroupList();
                mGroupAdapter.notifyDataSetChanged();
            }
        };
        getSuperActivity().displayLoader();
        RequestManager.getInstance().postGroupWithParameters(params, listener);
    }
}

/*
 * Shows the user's groups in a list and lets them create, open or delete groups. The list first
 * shows what GroupRepository already holds. Two API requests then refresh it: one for groups and
 * one for GroupMe entries. Each response goes into the repository, and the adapter's matching list
 * is then re-read from it. Creating or opening a group launches CreateGroupActivity for a result,
 * and a successful return re-reads the repository's group list. Deleting asks for confirmation,
 * sends the group id to the API, clears stored Group rows in Realm and shows the returned list.
 */
package app.screens;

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

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.CreateGroupActivity;
import com.valbeto.valbeto.adapters.GroupAdapter;
import com.valbeto.valbeto.listeners.OnGroupActionListener;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.requests.ApiCallback;

import app.scoreboard.ButtonStyler;
import app.scoreboard.GroupRepository;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddGroupsFragment extends BaseFragment<BaseActivity> implements OnGroupActionListener {

    private Button mGroupButton;
    private RecyclerView mGroupListView;
    private GroupAdapter mGroupAdapter;
    /**
     * These start empty and are replaced in onCreateView by the repository's lists, which are also
     * handed to the adapter.
     */
    private List<Group> mGroups = new ArrayList<>();
    private List<GroupMe> mGroupsMe = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_group, container, false);
        mGroupButton = (Button) rootView.findViewById(R.id.createGroupButton);
        ButtonStyler.styleButton(getSuperActivity(), mGroupButton, getResources().getColor(R.color.darkGold), getResources().getColor(R.color.lightGold));

        mGroupListView = (RecyclerView) rootView.findViewById(R.id.groupListView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mGroupListView.setLayoutManager(linearLayoutManager);
        // The adapter starts with whatever the repository currently holds, so the list can show
        // rows before either network call answers.
        mGroups = GroupRepository.getInstance().getGroupList();
        mGroupsMe = GroupRepository.getInstance().getGroupMeList();
        mGroupAdapter = new GroupAdapter(getSuperActivity(), mGroups, mGroupsMe, this);
        mGroupListView.setAdapter(mGroupAdapter);

        mGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check counts the adapter's list, not mGroups: with 5 or more groups the user
                // gets a message and no create screen opens.
                if(mGroupAdapter.mGroups.size() >= 5) {
                    getSuperActivity().showMessage(getString(R.string.group_maximum_reach));
                } else {
                    Intent i = new Intent(getSuperActivity(), CreateGroupActivity.class);
                    // Request code 2 marks a new group; onActivityResult treats it the same as
                    // code 1 (edit).
                    startActivityForResult(i, 2);
                }
            }
        });

        // The two requests are independent and may answer in either order; each callback replaces
        // only its own adapter list, so neither overwrites the other.
        loadGroups();
        loadGroupsMe();
        return rootView;
    }

    private void loadGroups() {
        ApiCallback listener = new ApiCallback<List<Group>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Group> groups) {
                GroupRepository.getInstance().refreshGroups(groups);
                // Only the adapter's field is reassigned here; the fragment's mGroups keeps the
                // list read in onCreateView.
                mGroupAdapter.mGroups = GroupRepository.getInstance().getGroupList();
                mGroupAdapter.notifyDataSetChanged();
            }
        };

        ApiManager.getInstance().listGroups(listener);
    }

    private void loadGroupsMe() {
        ApiCallback listener = new ApiCallback<List<GroupMe>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<GroupMe> groupsMe) {
                GroupRepository.getInstance().refreshGroupMes(groupsMe);
                mGroupAdapter.mGroupsMe = GroupRepository.getInstance().getGroupMeList();
                mGroupAdapter.notifyDataSetChanged();
            }
        };

        ApiManager.getInstance().getGroupsMe(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed edit or create leaves the list untouched; on RESULT_OK the
        // repository is re-read rather than any data coming back in the Intent.
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {
            mGroupAdapter.mGroups = GroupRepository.getInstance().getGroupList();
            mGroupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGroupAt(int position) {
        // position indexes the adapter's current list, which the load and delete callbacks may
        // have replaced since onCreateView.
        Group group = mGroupAdapter.mGroups.get(position);
        Intent intent = new Intent(getSuperActivity(), CreateGroupActivity.class);
        // Only the group id is passed under "group"; request code 1 separates editing from
        // creating.
        intent.putExtra("group", group.getIdGroup());
        startActivityForResult(intent, 1);
    }

    @Override
    public void deleteGroupAt(int position) {
        final Group group = mGroupAdapter.mGroups.get(position);
        // The group is captured before the dialog opens, so the OK handler acts on the row that
        // was tapped even if the list changes meanwhile.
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

    /**
     * Sends the group id under the key "group-id" through ApiManager.getGroups. The callback takes
     * the returned list as the new set of groups and applies it to the repository and the adapter.
     */
    public void deleteGroupAction(Group group) {
        getSuperActivity().showLoading();
        final Map<String, String> params = new HashMap<>();
        params.put("group-id", group.getIdGroup());
        final ApiCallback listener = new ApiCallback<List<Group>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Group> groups) {
                // try-with-resources closes the Realm instance even when the transaction throws.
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
                    // A Realm failure is only logged; the loader is still hidden and the list
                    // still refreshed below.
                    Log.d("ERROR", "err : " + e);
                }

                getSuperActivity().hideLoading();
                // The stored Group rows are cleared first, so the returned list goes to
                // refreshGroups with no Group rows left in Realm.
                GroupRepository.getInstance().refreshGroups(groups);
                mGroupAdapter.mGroups = GroupRepository.getInstance().getGroupList();
                mGroupAdapter.notifyDataSetChanged();
            }
        };
        getSuperActivity().showLoading();
        ApiManager.getInstance().getGroups(params, listener);
    }
}

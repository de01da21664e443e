/*
 * Creates a new group of friends or edits an existing one, then saves it through the API.
 * `newInstance` stores an optional group id. `onCreateView` looks that id up in Realm and, if a
 * group is found, prefills the name, relabels the save button and uses the group's profiles as the
 * member list. The friends list and that member list both go to CreateGroupAdapter. The save
 * handler reads the member list at click time, checks it against the group and member limits,
 * builds a form body and passes it to `createGroup`. On success, `createGroup` refreshes
 * GroupRepository, sets RESULT_OK and finishes the activity once the dialog is confirmed.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.CreateGroupAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;

import app.scoreboard.ButtonStyler;
import app.scoreboard.GroupRepository;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGroupFragment extends BaseFragment<BaseActivity> {
    private RecyclerView recyclerView;
    private CreateGroupAdapter adapter;
    private Button saveButton;
    private TextView groupNameField;
    private TextView emptyView;
    /**
     * Starts empty for a new group and is replaced by the stored group's profiles when editing. It
     * is the same instance given to CreateGroupAdapter, and the save handler reads it.
     */
    private List members = new ArrayList();
    /**
     * Stays null in create mode, and any non-null value switches the screen and the request to
     * update mode.
     */
    private Group group = null;
    /**
     * Taken from GroupRepository, and only its size is read, for the five-group limit.
     */
    private List groups = new ArrayList<>();
    private String groupId;

    private boolean hasMembers(){
        return !members.isEmpty();
    }

    /**
     * `groupId` may be null, which opens the screen for a new group.
     */
    public static Fragment newInstance(String groupId) {
        Fragment fragment = new CreateGroupFragment();
        Bundle args = new Bundle();
        args.putString("group", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read without a check, so the fragment must be built through `newInstance`.
        groupId = getArguments().getString("group");

        rootView = inflater.inflate(R.layout.fragment_creategroup, container, false);

        saveButton = (Button)rootView.findViewById(R.id.button_save);
        emptyView = (TextView)rootView.findViewById(R.id.textImg);
        ButtonStyler.styleButton(getSuperActivity(), saveButton, getResources().getColor(R.color.colorButtonDefaultBG), getResources().getColor(R.color.colorButtonDefault));
        Typeface tf = ResourcesCompat.getFont(getContext(), R.font.jost_medium);
        groupNameField = (TextView) rootView.findViewById(R.id.searchfield);
        groupNameField.setTypeface(tf);

        groups = GroupRepository.getInstance().getGroupList();

        Realm realm = Realm.getDefaultInstance();

        if (groupId != null){
            // Takes the first Realm match on "idGroup", so `group` stays null if the id is null or
            // no stored group has it.
            group = realm.where(Group.class).equalTo("idGroup", groupId).findFirst();
        }
        if (group != null){
            groupNameField.setText(group.getGroupName());
            saveButton.setText(getString(R.string.update_group));
            members = group.getUsersProfiles();
        }

        List friends  = GroupRepository.getInstance().getFriendsList();
        // The empty-state view shows only when the repository holds no friends.
        if (friends.size() > 0){
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.listView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CreateGroupAdapter(getSuperActivity(), friends, members);
        recyclerView.setAdapter(adapter);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is always allowed, but a new group needs fewer than five existing
                // groups. For example, with 5 groups a new save shows `group_members_max_groups`.
                if (group != null || groups.size() < 5){
                    if (hasMembers() && !groupNameField.getText().toString().isEmpty()){
                        // The limit is 99 members, so 100 or more shows `group_members_max`
                        // instead of saving.
                        if (members.size() < 100){
                            Map body = new HashMap();
                            body.put("group-name", groupNameField.getText().toString());

                            List users = new ArrayList();
                            for (int i=0; i < members.size(); i++){
                                // Every entry must be a Profile, or the cast fails. Only the user
                                // ids are sent.
                                users.add(((Profile)members.get(i)).getIdUser());
                            }

                            // Empty key: the value already holds the encoded array parameters
                            body.put("", "group-users[]=" + TextUtils.join("&group-users[]=", users.toArray()));
                            if (group != null){
                                // The presence of "group-id" is what makes the request an update
                                // rather than a create.
                                body.put("group-id", group.getIdGroup());
                            }
                            createGroup(body);
                        } else {
                            getSuperActivity().showMessage(getString(R.string.group_members_max));
                        }
                    } else {
                        getSuperActivity().showMessage(getString(R.string.group_members_no_members));
                    }
                } else {
                    getSuperActivity().showMessage(getString(R.string.group_members_max_groups));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void createGroup(Map body){
        final ApiCallback callback = new ApiCallback(getSuperActivity()) {
            public void onListLoaded(List list) {
                // The server's response list replaces the cached groups, so other screens see the
                // saved group.
                GroupRepository.getInstance().refreshGroups(list);
                getSuperActivity().hideLoading();
                // RESULT_OK is set before the dialog, so the caller gets it when `finish` runs
                // after OK is tapped.
                getSuperActivity().setResult(BaseActivity.RESULT_OK);
                AlertDialog.Builder builder = new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setMessage(getString(R.string.group_saved_dialog));
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        getSuperActivity().finish();
                    }
                });
                builder.create().show();
            }

            @Override
            public void onResponseHTTP(Object response) {
                onListLoaded((List) response);
            }
        };
        getSuperActivity().showLoading();
        ApiManager.getInstance().getGroups(body, callback);
    }
}

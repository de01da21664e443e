/*
 * Adds a header with the signed-in user's avatar and name, and an optional fragment area, on top
 * of the drawer screen, and keeps the drawers in step with server data. On creation it registers
 * with the event bus and sends the user to login if no own profile is stored. A RefreshEvent
 * redraws the header and the main menu and starts three requests. Their callbacks store
 * followings, groups and GroupMes in GroupRepository and rebuild the side menu. The requests are
 * independent, so their callbacks can arrive in any order.
 */
package com.valbeto.valbeto.activities;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.scoreboard.GroupRepository;
import app.scoreboard.ImageLoader;
import app.scoreboard.Navigator;

import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.friendsWS.Followings;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.requests.ApiCallback;
import com.facebook.login.LoginManager;

import de.greenrobot.event.EventBus;

import java.util.List;

import com.valbeto.valbeto.events.RefreshEvent;

public abstract class ProfileHeaderActivity
        extends DrawerActivity {

    protected Fragment fragment;

    protected NetworkImageView avatarView;
    protected TextView nameView;

    protected RelativeLayout headerLayout;

    protected FrameLayout fragmentContainer;

    private static final String FRAGMENT_TAG
        = "f";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_profile_header;
    }

    private void fetchFollowings() {
        ApiCallback followingsCallback =
            new ApiCallback(this) {
            public void onFollowingsLoaded(Followings followings) {
                // Each callback stores its data and then rebuilds the side menu with the friends
                // button bound; the response is cast straight to the expected type.
                GroupRepository.getInstance().storeFollowings(followings);
                setupSideMenu(true);
            }

            @Override
            public void onResponseHTTP(Object o) {
                onFollowingsLoaded((Followings) o);
            }
        };
        ApiManager.getInstance().getFollowings(followingsCallback);
    }

    private void fetchGroups() {
        ApiCallback groupsCallback =
            new ApiCallback(this) {
            public void onGroupsLoaded(List<Group> groupList) {
                GroupRepository.getInstance().refreshGroups(groupList);
                setupSideMenu(true);
            }

            @Override
            public void onResponseHTTP(Object o) {
                onGroupsLoaded((List<Group>) o);
            }
        };
        ApiManager.getInstance().listGroups(groupsCallback);
    }

    protected void updateProfileHeader() {
        // Does nothing until the own profile exists, and onResume and refreshContent call it again
        // later. nameView may be absent from the layout, so it is null-checked.
        if (GroupRepository.getInstance().getMine() != null) {
            ImageLoader.loadImage(
                this,
                avatarView,
                GroupRepository.getInstance().getMine().getAvatar()
            );

            if (nameView != null) {
                nameView.setText(
                    GroupRepository.getInstance().getMine().getName()
                );
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard is needed because registering an already registered subscriber throws in
        // EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        avatarView =
            (NetworkImageView) findViewById(R.id.main_activity_profile_image_view);

        if (avatarView != null) {
            avatarView.setDefaultImageResId(R.drawable.ic_loading_profile);
        }

        nameView = (TextView) findViewById(R.id.main_activity_profile_name);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        headerLayout =
            (RelativeLayout) findViewById(R.id.main_activity_header);

        // With no own profile the user is logged out and sent to login, but onCreate does not
        // return and keeps going.
        if (GroupRepository.getInstance().getMine() == null) {
            LoginManager.getInstance().logOut();
            Navigator.openLogin(this);
        }

        // Subclasses must set fragment before this onCreate runs; it goes in under the tag "f" and
        // replaces whatever the container already holds.
        if (fragment != null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(fragmentContainer.getId(),
                     fragment,
                     FRAGMENT_TAG
                  )
                .commit();
        }
    }

    public void fetchFriends() {
        ApiCallback groupMeCallback =
            new ApiCallback(this) {
            public void onGroupMesLoaded(List<GroupMe> groupMeList) {
                GroupRepository.getInstance().refreshGroupMes(groupMeList);
                setupSideMenu(true);
            }

            @Override
            public void onResponseHTTP(Object o) {
                onGroupMesLoaded((List<GroupMe>) o);
            }
        };

        ApiManager.getInstance().getGroupsMe(groupMeCallback);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This pairs with the guarded register in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The event bus calls this on a RefreshEvent.
     */
    public void onEvent(final RefreshEvent event) {
        updateProfileHeader();
        setupMainMenu();
        fetchFollowings();
        fetchGroups();
        fetchFriends();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProfileHeader();
    }

    @Override
    protected void refreshContent() {
        super.refreshContent();
        updateProfileHeader();
        setupMainMenu();

        // The side menu with the bound friends button is rebuilt only once the own profile exists.
        if (GroupRepository.getInstance().getMine() != null) {
            setupSideMenu(true);
        }
    }
}

/*
 * Lists the users the current user follows in name order and, when the profile has a Facebook id,
 * also lists Facebook friends who are not already among them. Loading runs refreshFriends, then
 * setFollowingLists, then getFacebookFriendsAndUpdate. Followings come from the stored Realm copy
 * when one exists; otherwise they are fetched and saved first. Facebook friends are added only
 * once callFb is set, which happens after a usable token is found or a re-login succeeds. The
 * chain ends by notifying the adapter and hiding the loader that refreshFriends showed. A tap on a
 * row reaches onFriendAt, which posts a follow, deletes the stored Followings on success and
 * reloads, so the list is fetched from the server again.
 */
package com.valbeto.valbeto.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.FindFriendsActivity;
import com.valbeto.valbeto.adapters.FollowFriendsAdapter;
import com.valbeto.valbeto.helpers.ActivityNavigationHelper;
import com.valbeto.valbeto.helpers.BitmapHelper;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.listeners.OnFriendActionListener;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.friendsWS.Followings;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ESBResponseListener;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowFriendsFragment extends AbstractFragment<AbstractActivity> implements OnFriendActionListener {

    private final static String TAG = "FollowFriendsFragment";
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced. It holds Realm profiles plus Facebook-only Profiles built from an id
     * and a name.
     */
    private List<Profile> followings = new ArrayList<>();
    /**
     * Created only when the Facebook token has expired and a re-login is started.
     */
    private CallbackManager callbackManager;
    /**
     * Set to true once Facebook access is usable; no code in this class sets it back to false.
     */
    private boolean callFb;
    private FollowFriendsAdapter mAdapter;
    /**
     * Realm object read on the last load; onFriendAt deletes it so the next load fetches fresh
     * data.
     */
    private Followings mFollowings;
    private TextView emptyView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_add_friends, container, false);

        RecyclerView recyclerView = (RecyclerView)mView.findViewById(R.id.listView);
        emptyView =  (TextView)mView.findViewById(R.id.emptyView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Passing this as the listener routes row taps to onFriendAt with an index into
        // followings.
        mAdapter = new FollowFriendsAdapter(getSuperActivity(), followings, this);
        recyclerView.setAdapter(mAdapter);

        Button findFriends = (Button)mView.findViewById(R.id.findFriends);
        BitmapHelper.customizeButton(getSuperActivity(),
                findFriends,
                getResources().getColor(R.color.darkGold),
                getResources().getColor(R.color.lightGold));

        findFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigationHelper.presentActivity(getSuperActivity(), FindFriendsActivity.class);
            }
        });

        // There are three cases. With no Facebook id, only followings load. With an expired token,
        // a login asking for user_friends runs and loading waits for it to succeed. Otherwise,
        // which includes a missing token, callFb is set and loading starts at once.
        if (com.valbeto.valbeto.helpers.ProfileHelper.getInstance().getMine().getFacebookId() != null) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && accessToken.isExpired()) {
                callbackManager = CallbackManager.Factory.create();
                // Login results come back through onActivityResult, which forwards them to
                // callbackManager so this callback fires.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_friends"));
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                callFb = true;
                                refreshFriends();
                            }

                            @Override
                            public void onCancel() {
                                // On cancel or error, only an alert is shown; nothing is loaded
                                // and the loader was never displayed.
                                showAlert();
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                showAlert();
                            }

                            private void showAlert() {
                                new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle(getString(R.string.facebook_error))
                                        .setMessage(R.string.facebook_error)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        });
            } else {
                callFb = true;
                refreshFriends();
            }
        } else {
            refreshFriends();
        }

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (com.valbeto.valbeto.helpers.ProfileHelper.getInstance().getMine().getFacebookId() != null) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && accessToken.isExpired()) {
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_friends"));
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                callFb = true;
                                refreshFriends();
                            }

                            @Override
                            public void onCancel() {
                                showAlert();
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                showAlert();
                            }

                            private void showAlert() {
                                new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle(getString(R.string.facebook_error))
                                        .setMessage(R.string.facebook_error)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        });
            } else {
                callFb = true;
                refreshFriends();
            }
        } else {
            refreshFriends();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results so the Facebook login callback registered above is invoked.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any stored Followings acts as a cache; the server is asked only when none is stored, and its
     * answer is saved before the list is built.
     */
    private void refreshFriends() {
        getSuperActivity().displayLoader();
        Realm realmDefault = Realm.getDefaultInstance();
        if (realmDefault.where(Followings.class).findFirst() != null) {
            setFollowingLists();
        } else {
            ESBResponseListener<Followings> listener = new ESBResponseListener<Followings>(getSuperActivity()) {
                @Override
                public void onResponseHTTP(Followings followings) {
                    com.valbeto.valbeto.helpers.ProfileHelper.getInstance().saveFollowings(followings);
                    setFollowingLists();
                }
            };
            RequestManager.getInstance().getFollowingsWithSuccess(listener);
        }
    }

    private void setFollowingLists() {
        // Clearing before the rebuild keeps repeated loads from duplicating entries.
        try (Realm realm = Realm.getDefaultInstance()) {
            mFollowings = realm.where(Followings.class).findFirst();
            followings.clear();
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }

        // Profiles are sorted by name ascending. Each type change happens inside a write
        // transaction, because managed Realm objects can only be modified in one.
        for (final Profile profile : mFollowings.getFollowings().sort("name", Sort.ASCENDING)) {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(realm1 -> {
                    profile.setType(Profile.Type.ESBProfileTypeFollowed);
                    followings.add(profile);
                });
            } catch (Exception e) {
                Log.d("ERROR", "err : " + e);
            }
        }

        // The empty view reflects only followings, counted before any Facebook friends are
        // appended.
        if(followings.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        getFacebookFriendsAndUpdate();
    }

    /**
     * When callFb is set, this fetches the user's Facebook friends asynchronously and merges them.
     * Otherwise it only refreshes the adapter and hides the loader.
     */
    private void getFacebookFriendsAndUpdate() {
        if (callFb) {
            GraphRequest request = GraphRequest.newMyFriendsRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(
                                JSONArray objects,
                                GraphResponse response) {
                            // Facebook ids of followed profiles are collected to skip duplicates.
                            // For example, if a followed profile has id "42" and Facebook returns
                            // "42" and "7", only "7" is added as a new Profile.
                            if (objects != null && objects.length() > 0) {
                                List<String> followingsFacebookIds = new ArrayList<>();
                                for (Profile profile : followings) {
                                    if (profile.getFacebookId() != null) {
                                        followingsFacebookIds.add(profile.getFacebookId());
                                    }
                                }
                                for (int i = 0; i < objects.length(); i++) {
                                    try {
                                        JSONObject user = objects.getJSONObject(i);
                                        String facebookId = user.getString("id");
                                        if (!followingsFacebookIds.contains(facebookId)) {
                                            String facebookName = user.getString("name");
                                            Profile profile = new Profile(facebookId, facebookName);
                                            followings.add(profile);
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Error parsing friend " + objects.toString());
                                    }
                                }
                            }

                            // This runs even when Facebook returns no friends, so the loader is
                            // hidden either way.
                            mAdapter.notifyDataSetChanged();
                            getSuperActivity().hideLoader();
                        }
                    });
            request.executeAsync();
        } else {
            mAdapter.notifyDataSetChanged();
            getSuperActivity().hideLoader();
        }
    }

    @Override
    public void onFriendAt(int index) {
        final Profile selectedProfile = followings.get(index);
        getSuperActivity().displayLoader();
        RequestManager.getInstance().postFollow(selectedProfile, new ESBResponseListener<GenericResponse>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(GenericResponse response) {
                if (response.isOK()) {
                    try (Realm realm = Realm.getDefaultInstance()) {
                        realm.executeTransaction(realm1 -> {
                            // Deleting the stored Followings makes the next refreshFriends miss
                            // the cache and refetch, so the list reflects the new follow.
                            mFollowings.deleteFromRealm();
                        });
                    } catch (Exception e) {
                        Log.d("ERROR", "err : " + e);
                    }

                    refreshFriends();
                }
            }
        });
    }

}

/*
 * Shows the user's followed profiles and, when Facebook friend access is available, appends
 * Facebook friends who are not already followed. Either onCreateView or onStart checks the
 * Facebook token and calls loadFriends, which reads followings cached in Realm or fetches and
 * stores them. showFollowedFriends then rebuilds the shared profiles list, and
 * getFacebookFriendsAndUpdate appends Facebook friends and notifies the adapter. The profiles list
 * is shared by reference with the adapter. The realm field lives from onCreate to onDestroy.
 * Tapping an item follows that profile, drops the cached followings and reloads.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.scoreboard.ButtonStyler;
import app.scoreboard.GroupRepository;
import app.scoreboard.Navigator;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.FindFriendsActivity;
import com.valbeto.valbeto.adapters.FollowFriendsAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.friendsWS.Followings;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;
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

import com.valbeto.valbeto.listeners.OnFriendActionListener;

public class FriendsFragment extends BaseFragment<BaseActivity> implements OnFriendActionListener {

    private static final String TAG = "FriendsFragment";

    /**
     * Handed to the adapter by reference in onCreateView, so it is always cleared and refilled in
     * place and never replaced; the adapter only sees changes after notifyDataSetChanged.
     */
    private List<Profile> profiles = new ArrayList<>();
    private TextView emptyView;
    private FollowFriendsAdapter friendsAdapter;
    private CallbackManager callbackManager;
    /**
     * Holds the last Followings row read from the fragment's realm; if a later read throws, the
     * earlier value stays and is displayed again.
     */
    private Followings followings;
    /**
     * True only when a valid, unexpired Facebook token was found or a Facebook login just
     * succeeded; it decides whether the friends Graph request runs.
     */
    private boolean facebookFriendsRequested;
    /**
     * Set at the end of onCreateView so that the onStart which follows skips a second load.
     */
    private boolean loadedByCreateView;
    private Realm realm;

    /**
     * Called inside a write transaction because setType changes a Realm-managed profile taken from
     * the stored followings.
     */
    private void addFollowedProfile(Profile profile, Realm realm) {
        profile.setType(Profile.Type.ESBProfileTypeFollowed);
        profiles.add(profile);
    }

    /**
     * Non-forced load, so any followings already stored in Realm are reused without a network
     * call.
     */
    private void reloadFriends() {
        loadFriends(false);
    }

    /**
     * With force false and a Followings row already stored, the list is shown from the cache;
     * otherwise the server is asked, the answer is stored through GroupRepository, and then the
     * list is shown. Both paths end in showFollowedFriends, which hides the loading indicator
     * shown here.
     */
    private void loadFriends(boolean force) {
        getSuperActivity().showLoading();
        if (!force && Realm.getDefaultInstance().where(Followings.class).findFirst() != null) {
            showFollowedFriends();
        } else {
            ApiManager.getInstance().getFollowings(new ApiCallback<Followings>(getSuperActivity()) {
                @Override
                public void onResponseHTTP(Followings object) {
                    // Stored before display because showFollowedFriends reads the followings back
                    // from Realm rather than using this object.
                    GroupRepository.getInstance().storeFollowings(object);
                    showFollowedFriends();
                }
            });
        }
    }

    private void showFollowedFriends() {
        getSuperActivity().hideLoading();
        try {
            // The list is cleared only after the read succeeds, so an exception keeps the previous
            // entries.
            followings = realm.where(Followings.class).findFirst();
            profiles.clear();
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
        if (followings != null) {
            // Sorting by name ascending puts followed profiles alphabetically ahead of the
            // Facebook friends appended afterwards.
            for (final Profile profile : followings.getFollowings().sort("name", Sort.ASCENDING)) {
                // Each profile gets its own Realm and write transaction, so a failure on one
                // profile is logged and only that profile is skipped.
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(realm1 -> addFollowedProfile(profile, realm1));
                } catch (Exception e) {
                    Log.d("ERROR", "err : " + e);
                }
            }
        }
        // The empty view reflects only followed profiles; Facebook friends added later do not hide
        // it.
        if (profiles.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // The loading indicator is already hidden above; getFacebookFriendsAndUpdate hides it
        // again when it finishes.
        getFacebookFriendsAndUpdate();
    }

    /**
     * When friend access is flagged, asks the Graph API asynchronously for the user's friends and
     * appends as a new Profile(id, name) every friend whose id is not a Facebook id of a profile
     * already listed. For example, listed ids {"1","2"} and friends [1,3] append only friend 3.
     * Without the flag, the adapter is refreshed at once.
     */
    private void getFacebookFriendsAndUpdate() {
        if (facebookFriendsRequested) {
            GraphRequest request = GraphRequest.newMyFriendsRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(@Nullable JSONArray jsonArray,
                                                @Nullable GraphResponse response) {
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Built from the profiles in the list at the moment the response
                                // arrives, skipping profiles without a Facebook id.
                                List<String> followedFacebookIds = new ArrayList<>();
                                for (Profile profile : profiles) {
                                    if (profile.getFacebookId() != null) {
                                        followedFacebookIds.add(profile.getFacebookId());
                                    }
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject friend = jsonArray.getJSONObject(i);
                                        String id = friend.getString("id");
                                        if (!followedFacebookIds.contains(id)) {
                                            String name = friend.getString("name");
                                            Profile profile = new Profile(id, name);
                                            profiles.add(profile);
                                        }
                                    } catch(JSONException jE) {
                                        // A malformed friend entry is logged and skipped, and the
                                        // remaining entries are still read.
                                        Log.e(TAG, "Error parsing friend " + jsonArray.toString());
                                    }
                                }
                            }
                            // Runs even for a null or empty response, so the followed profiles are
                            // still drawn.
                            friendsAdapter.notifyDataSetChanged();
                            getSuperActivity().hideLoading();
                        }
                    });
            request.executeAsync();
        } else {
            friendsAdapter.notifyDataSetChanged();
            getSuperActivity().hideLoading();
        }
    }

    /**
     * Adapter tap callback that follows the profile at index, which must be a valid position in
     * profiles. On an OK answer, every stored Followings row is deleted, so reloadFriends finds no
     * cache and fetches fresh data from the server.
     */
    @Override
    public void onFriendAt(int index) {
        final Profile profile = profiles.get(index);
        getSuperActivity().showLoading();
        ApiManager.getInstance().follow(
                profile,
                new ApiCallback<GenericResponse>(getSuperActivity()) {
                    @Override
                    public void onResponseHTTP(GenericResponse genericResponse) {
                        getSuperActivity().hideLoading();
                        if (genericResponse.isOK()) {
                            try (Realm realm = Realm.getDefaultInstance()) {
                                realm.executeTransaction(realm1 -> deleteFollowing(realm1));
                            } catch (Exception e) {
                                Log.d("ERROR", "err : " + e);
                            }
                            // Runs only for an OK answer; any other answer leaves the list as it
                            // is.
                            reloadFriends();
                        }
                    }

                    private void deleteFollowing(Realm realm) {
                        // Remove from DB
                        realm.delete(Followings.class);
                    }
                });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before onCreateView so that showFollowedFriends can read from it during the first
        // load.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, Realm-backed objects read through this instance, such as followings, can no
        // longer be used.
        realm.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the Facebook login callbacks registered in onCreateView or
        // onStart so the login flow can complete.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Also stores the inflated view in the base class field rootView.
        View view = rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        Button findFriendsButton;
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        emptyView = view.findViewById(R.id.emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter shares the profiles list and reports taps back to onFriendAt.
        friendsAdapter = new FollowFriendsAdapter(getSuperActivity(), profiles, this);
        recyclerView.setAdapter(friendsAdapter);

        findFriendsButton = view.findViewById(R.id.findFriendsButton);
        ButtonStyler.styleButton(
                getSuperActivity(),
                findFriendsButton,
                getResources().getColor(R.color.primary),
                getResources().getColor(R.color.dark_end)
        );

        findFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.startScreen(getSuperActivity(), FindFriendsActivity.class);
            }
        });

        // Only a user with a Facebook id can get Facebook friends. A present but expired token
        // starts a new login that asks for user_friends, and the load waits for its callback. No
        // token or a valid token loads at once, with the flag equal to whether the token is valid.
        // Every load here is forced, so the server is asked even when a cache exists.
        Profile mine = GroupRepository.getInstance().getMine();
        if (mine.getFacebookId() != null) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            if (accessToken != null && !isLoggedIn) {
                callbackManager = CallbackManager.Factory.create();
                // The login is started before the callback is registered; results come back
                // through onActivityResult and callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(
                        this, Arrays.asList("user_friends")
                );
                LoginManager.getInstance().registerCallback(
                        callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onCancel() {
                                showLoginError();
                            }

                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                facebookFriendsRequested = true;
                                loadFriends(true);
                            }

                            @Override
                            public void onError(FacebookException error) {
                                showLoginError();
                            }

                            // The same string is used as both the dialog's title and its message.
                            private void showLoginError() {
                                new AlertDialog.Builder(
                                        getSuperActivity(),
                                        AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle(getString(R.string.facebook_login_failed_msg))
                                        .setMessage(R.string.facebook_login_failed_msg)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        });
            } else {
                facebookFriendsRequested = isLoggedIn;
                loadFriends(true);
            }
        } else {
            loadFriends(true);
        }
        // Set after a load was started or a login begun, whichever branch ran.
        loadedByCreateView = true;

        return view;

    }

    /**
     * Runs on every start; right after onCreateView it returns early, otherwise it repeats the
     * Facebook token check and reloads.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (loadedByCreateView) {
            loadedByCreateView = false; // onCreateView has just started the loading
            return;
        }
        // Same token decision as in onCreateView, but loads go through reloadFriends, so cached
        // followings are reused instead of forcing a server call.
        Profile mine = GroupRepository.getInstance().getMine();
        if (mine.getFacebookId() != null) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            if (accessToken != null && !isLoggedIn) {
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().logInWithReadPermissions(
                        this, Arrays.asList("user_friends")
                );
                LoginManager.getInstance().registerCallback(
                        callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onCancel() {
                                showLoginError();
                            }

                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                facebookFriendsRequested = true;
                                reloadFriends();
                            }

                            @Override
                            public void onError(FacebookException error) {
                                showLoginError();
                            }

                            private void showLoginError() {
                                new AlertDialog.Builder(
                                        getSuperActivity(),
                                        AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle(getString(R.string.facebook_login_failed_msg))
                                        .setMessage(R.string.facebook_login_failed_msg)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        });
            } else {
                facebookFriendsRequested = isLoggedIn;
                reloadFriends();
            }
        } else {
            reloadFriends();
        }
    }
}

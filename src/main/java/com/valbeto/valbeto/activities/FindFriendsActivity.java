/*
 * Searches users by a typed query, lists them so one can be followed, and loads more results as
 * the list is scrolled. A search action with at least five characters resets the shared profiles
 * list, the offset and the scroll listener, then calls loadProfiles for the first page. Later
 * pages come from the scroll listener, which reuses the same query and the running offset. Tapping
 * a row follows that profile, records it in the locally stored Followings and closes the screen.
 */
package com.valbeto.valbeto.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.scoreboard.EndlessScrollListener;

import com.valbeto.valbeto.listeners.OnFriendActionListener;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.FriendsAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.friendsWS.Followings;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsActivity extends BaseActivity implements OnFriendActionListener {


    /**
     * Set only by the search action. Every later page request reuses it, so scrolling continues
     * the last accepted search.
     */
    String searchQuery;
    /**
     * Backs the adapter directly, so it is changed in place and each change is followed by
     * notifyDataSetChanged rather than being replaced.
     */
    private final List profiles = new ArrayList();
    private FriendsAdapter adapter;
    /**
     * Counts the rows the server has returned for the current query and is sent as the paging
     * start. It goes back to 0 with each new search.
     */
    private int offset = 0;
    private EndlessScrollListener scrollListener;

    private void loadProfiles() {
        ApiCallback callback = new ApiCallback(this) {
            // Appends the page, removes profiles that are already followed, then advances the
            // offset.
            public void onProfilesLoaded(List list) {
                profiles.addAll(list);

                try (Realm realm = Realm.getDefaultInstance()) {
                    Followings followReq = realm.where(Followings.class).findFirst();
                    if (followReq != null) {
                        // Scans the whole accumulated list, not only the new page. Matching uses
                        // List.contains and remove, so it depends on Profile's equality.
                        for(Profile followedProfile : followReq.getFollowings()) {
                            if(profiles.contains(followedProfile))
                                profiles.remove(followedProfile);
                        }
                    }
                }

                // Advances by the raw page size, counted before removals. A page of 20 with 3
                // already followed shows 17 rows but still moves the offset by 20, so the next
                // request starts after all 20 server rows.
                offset += list.size();
                adapter.notifyDataSetChanged();
                FindFriendsActivity.this.hideLoading();
            }

            @Override
            public void onResponseHTTP(Object obj) {
                List list = (List)obj;
                onProfilesLoaded(list);
            }
        };
        // The offset is sent to the server as a string.
        ApiManager.getInstance().searchUsers(searchQuery, String.valueOf(offset), callback);
    }



    @Override

    public void onFriendAt(int position) {
        // The first Followings record holds the local list of followed profiles.
        Followings followReq = Realm.getDefaultInstance().where(Followings.class).findFirst();

        // Caps follows at 99. With 98 followed the follow goes ahead and makes 99; with 99 the
        // message is shown and no request is sent.
        if (followReq != null && followReq.getFollowings() != null && followReq.getFollowings().size() >= 99) {

            showMessage(getString(R.string.max_friends_reached));

        }  else {

            ApiCallback callback = new ApiCallback(this) {
                @Override
                public void onResponseHTTP(Object obj) {
                    GenericResponse response = (GenericResponse) obj;

                    // Local state is updated and the screen closed only when the response reports
                    // success.
                    if (response.isOK()) {

                        try (Realm realm = Realm.getDefaultInstance()){
                            // Realm requires a transaction to change managed objects. Any
                            // exception is logged and the screen still closes.
                            realm.executeTransaction(realm1 -> {
                                // store the new following locally
                               addFollowing(position, realm1);
                            });

                        } catch (Exception e) {
                            Log.d("ERROR", "err : " + e);
                        }
                        FindFriendsActivity.this.hideLoading();
                        FindFriendsActivity.this.finish();
                    }
                }

                // Looks up the position in profiles when the reply arrives, so the list must not
                // change between the tap and the reply.
                private void addFollowing(int position, Realm realm1) {
                    Followings followReq = realm1.where(Followings.class).findFirst();
                    followReq.getFollowings().add((Profile) profiles.get(position));
                }
            };
            // The same position selects the profile sent to the server and the one stored locally.
            ApiManager.getInstance().follow((Profile) profiles.get(position), callback);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_friends;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle.setText(getString(R.string.find_friends));
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.colorAccent,null));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Gets the shared profiles list, and this activity as the OnFriendActionListener whose
        // onFriendAt handles follows.
        adapter = new FriendsAdapter(this, profiles, new ArrayList(), this);
        recyclerView.setAdapter(adapter);

        // Ignores the page and item count; paging depends only on offset.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadProfiles();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);


        Typeface typeface = ResourcesCompat.getFont(this, R.font.gotham_book);

        EditText searchField = (EditText) findViewById(R.id.searchInput);
        searchField.setTypeface(typeface);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Any other editor action falls through unhandled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchQuery = searchField.getText().toString().trim();
                    // A query shorter than five characters after trimming, such as "ab c" (length
                    // 4), shows an error and sends nothing.
                    if (searchQuery.length() >= 5) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        searchField.clearFocus();
                        showLoading();
                        // Clearing the list and offset and resetting the listener stops an earlier
                        // query's results from mixing with the new ones, and lets the listener
                        // count from the start again.
                        profiles.clear();
                        offset = 0;
                        adapter.notifyDataSetChanged();

                        scrollListener.resetState();


                        loadProfiles();

                    } else {
                        showMessage(getString(R.string.search_error_title));
                    }
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
    }

}

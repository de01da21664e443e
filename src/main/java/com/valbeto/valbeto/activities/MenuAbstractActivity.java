/*
 * Base activity that gives its screens a drawer layout with a left navigation list and a
 * right-side list, and turns taps in those lists into navigation. On create, the left drawer is
 * built first and then the right drawer. A subclass may later call buildCommunityNavigationDrawer,
 * which puts community entries into the same right-side list view. Every list gets a
 * DrawerItemClickListener that holds its adapter. selectItem uses that adapter to tell which list
 * was tapped and then starts activities, opens web views, posts a profile event or shows a dialog.
 * The drawer layout field is looked up again by each build method and is shared by all the click
 * handlers.
 */
package com.valbeto.valbeto.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout.DrawerListener;
import androidx.drawerlayout.widget.DrawerLayout.LayoutParams;

import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.MenuAdapter;
import com.valbeto.valbeto.enums.WebViewType;
import com.valbeto.valbeto.events.SelectedProfileEvent;
import com.valbeto.valbeto.helpers.ActivityNavigationHelper;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.menu.MenuEntry;
import com.valbeto.valbeto.menu.MenuHelper;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements the drawer listener so that the layout reports open and close events to this
 * activity. Subclasses must use a content layout that has the drawer layout, both drawer list ids
 * and the progress bar id; each lookup below casts or dereferences its result directly.
 */
public abstract class MenuAbstractActivity extends AbstractActivity implements DrawerListener {
    // this will hold our left drawer menu items
    protected StickyListHeadersListView mDrawerListLeft;
    // this will hold our right drawer menu items
    protected StickyListHeadersListView mDrawerListRight;
    // this will hold our community drawer menu items
    protected StickyListHeadersListView mDrawerListCommunity;
    // our actionbartoggle
    private ActionBarDrawerToggle mDrawerToggle;
    // the adapter for the right menu items
    private MenuAdapter mRightAdapter;
    // the adapter for the community menu items
    private MenuAdapter mCommunityAdapter;

    // the drawerlayout that holds the three different menu layouts
    protected DrawerLayout mDrawerLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must run first, because the lookups below need its content view and its
        // actionBarHeight and button fields.
        super.onCreate(savedInstanceState);

        buildNavigationDrawer();
        // Passing false shows the right button but adds no toggle listener to it; a subclass that
        // wants the button to open the drawer calls this again with true.
        buildRightNavigationDrawer(false);
    }

    // Builds the left navigation drawer
    public void buildNavigationDrawer() {
        // build the menu options and add them to the custom placed listview
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dashboard_drawer_layout);
        // The shadow is attached only to the START edge here; the right-side builders add the END
        // edge shadow.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // ARGB colour: alpha 0x64 is 100 of 255, so the area behind an open drawer is dimmed with
        // black at about 39% opacity.
        mDrawerLayout.setScrimColor(0x64000000);
        // Locked closed stops swipe gestures from opening either drawer, but the openDrawer and
        // closeDrawer calls from the action bar buttons still work.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // set up the drawer's list view with items and click listener
        mDrawerListLeft = (StickyListHeadersListView) findViewById(R.id.left_drawer);
        // The cast assumes the list is a direct child of the DrawerLayout; its layout params are
        // edited and set back so the change takes effect.
        LayoutParams params = (LayoutParams) mDrawerListLeft.getLayoutParams();
        // Pushes the drawer down by the action bar height so the bar stays visible above the open
        // drawer.
        params.topMargin = actionBarHeight;
        mDrawerListLeft.setBackgroundColor(getResources().getColor(R.color.white));
        mDrawerListLeft.setLayoutParams(params);

        // Entries come from the string array resource, so the order of R.array.left_drawer fixes
        // the positions that the switch in selectItem relies on.
        ArrayList<MenuEntry> mMenuList = MenuHelper.buildListFromArray(this,
                getResources().getStringArray(R.array.left_drawer));
        MenuAdapter adapter = new MenuAdapter(this, mMenuList);
        mDrawerListLeft.setAdapter(adapter);
        // The left adapter is kept only inside this listener; selectItem treats any adapter that
        // is neither the right nor the community one as the left drawer.
        mDrawerListLeft.setOnItemClickListener(new DrawerItemClickListener(adapter));

        // set up the drawer's toggle button
        if (mActionBarButtonL != null) {
            // The button is optional in the base layout, so the icon and toggle are set only when
            // it exists.
            mActionBarButtonL.setImageDrawable(getResources().getDrawable(R.drawable.ico_flyin_menu_normal_white));
            mActionBarButtonL.setVisibility(View.VISIBLE);

            mActionBarButtonL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the same button flips the drawer: it closes when open and opens when
                    // closed.
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    else
                        mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });

        }

        // Registers this activity as the drawer listener, replacing any listener set before, so
        // the callbacks below fire for both drawers.
        mDrawerLayout.setDrawerListener(this);
    }

    // builds the right navigation drawer
    public void buildRightNavigationDrawer(Boolean isClicked) {
        // build the menu options and add them to the custom placed listview
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dashboard_drawer_layout);
        // Repeats the layout setup done for the left drawer because this method is public and can
        // be called again on its own, for example with isClicked true.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);
        mDrawerLayout.setScrimColor(0x64000000);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // set up the drawer's list view with items and click listener
        mDrawerListRight = (StickyListHeadersListView) findViewById(R.id.right_drawer);
        LayoutParams params = (LayoutParams) mDrawerListRight.getLayoutParams();
        params.topMargin = actionBarHeight;
        mDrawerListRight.setBackgroundColor(getResources().getColor(R.color.white));
        mDrawerListRight.setLayoutParams(params);

        ArrayList<MenuEntry> mMenuList = MenuHelper.buildListFromArray(this,
                getResources().getStringArray(R.array.right_drawer));
        // Stored in a field so selectItem can recognise taps from this list; each call replaces
        // the previous adapter.
        mRightAdapter = new MenuAdapter(this, mMenuList);
        mDrawerListRight.setAdapter(mRightAdapter);
        mDrawerListRight.setOnItemClickListener(new DrawerItemClickListener(mRightAdapter));

        // we have to check like this, as the Activities extend this one, so kind of a hack
        if ((!getClass().equals(FollowFriendsActivity.class))
                && (!getClass().equals(AddGroupsActivity.class))
                && (!getClass().equals(MyPurchasesActivity.class))
                && (!getClass().equals(SongSearchActivity.class))
                && (!getClass().equals(BookmarkActivity.class))
                && (!getClass().equals(CreateGroupActivity.class))) {
            //On all other activities we want to see the right drawer button
            mActionBarButtonR.setImageDrawable(getResources().getDrawable(R.drawable.ico_flyin_menu_right));
            // The class checks above use exact equality, so a subclass of one of the excluded
            // activities would still show this button.
            mActionBarButtonR.setVisibility(View.VISIBLE);

            // Only a call with true attaches the toggle listener; a call with false leaves any
            // listener set earlier in place.
            if (isClicked) {
                mActionBarButtonR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Null check guards a click that arrives before or after the layout field
                        // has been assigned.
                        if (mDrawerLayout != null) {
                            if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
                                mDrawerLayout.closeDrawer(GravityCompat.END);
                            else
                                mDrawerLayout.openDrawer(GravityCompat.END);
                        }
                    }
                });
            }
        }

    }

    // builds the community navigation drawer
    protected void buildCommunityNavigationDrawer() {
        // build the menu options and add them to the custom placed listview
        mDrawerLayout = (DrawerLayout) findViewById(R.id.dashboard_drawer_layout);
        // The community list uses the same right_drawer view as the right menu, so this replaces
        // the right menu's adapter and listener on that view.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);
        mDrawerLayout.setScrimColor(0x64000000);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // set up the drawer's list view with items and click listener
        mDrawerListCommunity = (StickyListHeadersListView) findViewById(R.id.right_drawer);
        LayoutParams params = (LayoutParams) mDrawerListCommunity.getLayoutParams();
        params.topMargin = actionBarHeight;
        // The margin is set before the colours; unlike the right menu, this list has a black
        // background and one-pixel light-gray dividers.
        mDrawerListCommunity.setLayoutParams(params);

        mDrawerListCommunity.setBackgroundColor(getResources().getColor(R.color.black));
        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.lightGray5));
        mDrawerListCommunity.setDivider(sage);
        mDrawerListCommunity.setDividerHeight(1);

        // The list always starts with an "all users" entry in the community section; groups,
        // joined groups and then friends follow in that order.
        ArrayList<MenuEntry> mMenuList = new ArrayList<MenuEntry>();
        MenuEntry holderEntry = new MenuEntry(getString(R.string.all_users));
        holderEntry.setMenuEntryIcon(R.drawable.avatar_group_community);
        holderEntry.setGroup(getString(R.string.menu_community));
        holderEntry.setDark(true);
        mMenuList.add(holderEntry);
        // Group and GroupMe entries share the groups section header and carry only the group id;
        // selectItem later checks both group maps to tell them apart.
        for (Group group : ProfileHelper.getInstance().getGroupList()) {
            holderEntry = new MenuEntry(group.getGroupName());
            holderEntry.setGroupId(group.getIdGroup());
            holderEntry.setGroup(getString(R.string.menu_groups));
            holderEntry.setDark(true);
            mMenuList.add(holderEntry);
        }
        for (GroupMe group : ProfileHelper.getInstance().getGroupMeList()) {
            holderEntry = new MenuEntry(group.getGroupName());
            holderEntry.setGroupId(group.getIdGroup());
            holderEntry.setGroup(getString(R.string.menu_groups));
            holderEntry.setDark(true);
            mMenuList.add(holderEntry);
        }
        // Friend entries carry a profile id instead of a group id, which is how selectItem tells
        // them apart from group entries.
        for (Profile profile : ProfileHelper.getInstance().getFriendsList()) {
            holderEntry = new MenuEntry(profile.getName());
            holderEntry.setProfileId(profile.getIdUser());
            holderEntry.setGroup(getString(R.string.menu_friends));
            holderEntry.setDark(true);
            mMenuList.add(holderEntry);
        }

        // some adapter and click listener
        mCommunityAdapter = new MenuAdapter(this, mMenuList);
        mDrawerListCommunity.setAdapter(mCommunityAdapter);
        mDrawerListCommunity.setOnItemClickListener(new DrawerItemClickListener(mCommunityAdapter));

    }

    // navigates to the tapped menu item
    public void selectItem(int position, MenuAdapter adapter) {
        // Shared by the branches below that reopen ShowActivity for the current show.
        Show currentShow;
        // if the item was selected from the right drawer find out and change the activity if necessary
        if (adapter.equals(mRightAdapter)) {
            // The item is read from the list view rather than the adapter, and the cast assumes
            // every item is a MenuEntry.
            MenuEntry entry = (MenuEntry) mDrawerListRight.getItemAtPosition(position);

            // Right menu entries are matched by their display name against string resources, so
            // the names in R.array.right_drawer must equal these strings.
            if (entry.getName().equals(getString(R.string.menu_settings))) {
                startActivity(new Intent(this, SettingsActivity.class));
            } else if (entry.getName().equals((getString(R.string.menu_my_purchases)))) {
                ActivityNavigationHelper.presentActivity(this, MyPurchasesActivity.class, true);
            } else if (entry.getName().equals((getString(R.string.menu_add_friends)))) {
                ActivityNavigationHelper.presentActivity(this, FollowFriendsActivity.class);
            } else if (entry.getName().equals((getString(R.string.menu_add_groups)))) {
                ActivityNavigationHelper.presentActivity(this, AddGroupsActivity.class);
            } else if (entry.getName().equals((getString(R.string.menu_my_favorites)))) {
                ActivityNavigationHelper.presentActivity(this, BookmarkActivity.class);
            } else if (entry.getName().equals((getString(R.string.menu_my_tops)))) {
                ActivityNavigationHelper.presentActivity(this, TopActivity.class);
            } else if (entry.getName().equals((getString(R.string.menu_community))) && this instanceof ShowActivity) {
                currentShow = ((ShowActivity) this).getShow();
                Intent mIntent = new Intent(this, ShowActivity.class);
                // Sends the show id or, when the id is null, the show year; for example a show
                // with a null id and year 2014 sends the year value.
                mIntent.putExtra(ShowActivity.BUNDLE_SHOW, (currentShow.getIdShow() == null) ? currentShow.getYear() : currentShow.getIdShow());
                mIntent.putExtra(ShowActivity.BUNDLE_IS_COMMUNITY, true);
                startActivity(mIntent);
            }

            // Closes the right drawer after any tap, even when no entry name matched.
            mDrawerLayout.closeDrawer(mDrawerListRight);

            // if the click was from the community drawer
        } else if (adapter.equals(mCommunityAdapter)) {
            MenuEntry entry = (MenuEntry) mDrawerListCommunity.getItemAtPosition(position);
            // mShow comes from the base activity, so "all users" does nothing when no show is
            // loaded.
            if (entry.getName().equals(getString(R.string.all_users)) && mShow != null) {
                ActivityNavigationHelper.presentCommunityShow(this, mShow);
            } else if (!TextUtils.isEmpty(entry.getProfileId())) {
                // Looks the profile up in the followings map, not in the friends list used to
                // build the entries; a missing key gives null, and nothing is posted.
                Profile profile = (Profile) ProfileHelper.getInstance().getFollowingsMap().get(entry.getProfileId());
                // Outside a show screen the user is asked to pick a show first, since the profile
                // view is shown within ShowActivity.
                if (this instanceof ShowActivity) {
                    if (profile != null) {
                        // will only trigger selected user profile when not empty
                        EventBus.getDefault().post(new SelectedProfileEvent(profile));
                    }
                } else {
                    showDialog(getString(R.string.select_show_see_friends));
                }
            } else if (!TextUtils.isEmpty(entry.getGroupId())) {
                if (this instanceof ShowActivity) {
                    // Looks in the regular groups map first and falls back to the groups-me map;
                    // each match passes its id under a different extra key.
                    Group group = (Group) ProfileHelper.getInstance().getGroupsMap().get(entry.getGroupId());
                    if (group != null) {
                        currentShow = ((ShowActivity) this).getShow();
                        Intent mIntent = new Intent(this, ShowActivity.class);
                        mIntent.putExtra(ShowActivity.BUNDLE_SHOW, (currentShow.getIdShow() == null) ? currentShow.getYear() : currentShow.getIdShow());
                        mIntent.putExtra(ShowActivity.BUNDLE_GROUP_ID, entry.getGroupId());
                        startActivity(mIntent);
                    } else {
                        GroupMe groupMe = (GroupMe) ProfileHelper.getInstance().getGroupsMeMap().get(entry.getGroupId());
                        // If the id is in neither map, nothing is started and the drawer only
                        // closes.
                        if (groupMe != null) {
                            currentShow = ((ShowActivity) this).getShow();
                            Intent mIntent = new Intent(this, ShowActivity.class);
                            mIntent.putExtra(ShowActivity.BUNDLE_SHOW, (currentShow.getIdShow() == null) ? currentShow.getYear() : currentShow.getIdShow());
                            mIntent.putExtra(ShowActivity.BUNDLE_GROUP_ME_ID, entry.getGroupId());
                            startActivity(mIntent);
                        }
                    }
                } else {
                    showDialog(getString(R.string.select_show_see_groups));
                }
            }

            // Closes the community list; it is the same view as the right menu, so this closes the
            // right drawer.
            mDrawerLayout.closeDrawer(mDrawerListCommunity);

            // the user selected a main item from the left drawer
        } else {
            // Left drawer taps are dispatched by index, so inserting or reordering entries in the
            // left array shifts every case below; indexes above 9 only close the drawer.
            switch (position) {
                case 0:
                    startActivity(new Intent(this, HomeYearActivity.class));
                    break;
                case 1:
                    ActivityNavigationHelper.presentWebView(this, WebViewType.WIWI);
                    break;
                case 2:
                    ActivityNavigationHelper.presentWebView(this, WebViewType.ODDS);
                    break;
                case 3:
                    ActivityNavigationHelper.presentWebView(this, WebViewType.CALENDAR);
                    break;
                case 4:
                    ActivityNavigationHelper.presentWebView(this, WebViewType.FACEBOOK);
                    break;
                case 5:
                    ActivityNavigationHelper.presentWebView(this, WebViewType.TWITTER);
                    break;
                case 6:
                    ActivityNavigationHelper.presentWebView(this, WebViewType.INSTAGRAM);
                    break;
                case 7:
                    ActivityNavigationHelper.presentWebView(this, WebViewType.YOUTUBE);
                    break;
                case 8:
                    // Feedback
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // Sends a plain-text message with a fixed recipient and a resource subject;
                    // the empty body leaves the text for the user to write.
                    emailIntent.setType("text/plain");

                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@app.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                    // Wrapping the intent in a chooser makes the system ask which app should send
                    // the message.
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.mail_submit)));
                    break;
                case 9:
                    // Opens a fixed page in whatever app handles view intents for web links.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.app.example/page2.html"));
                    startActivity(browserIntent);
                    break;
            }

            mDrawerLayout.closeDrawer(mDrawerListLeft);
        }

    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Asks the system to rebuild the options menu so its items match the closed state.
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        invalidateOptionsMenu();
        // Hides the soft keyboard so it does not cover the drawer that just opened.
        hideKeyboard();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    // the ClickListener for our listviews
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        private final MenuAdapter mAdapter;

        /**
         * Keeps the adapter of the list this listener was attached to, so selectItem can tell
         * which drawer the tap came from.
         */
        public DrawerItemClickListener(MenuAdapter adapter) {
            this.mAdapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is passed on unchanged; the left drawer switch treats it directly as
            // the menu index.
            selectItem(position, mAdapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            // When the toggle handles the tap, the event is consumed and the base class is not
            // called.
            return true;
        }

        // Falls through to the base activity when no toggle is set or the toggle did not handle
        // the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncing after the base call lets the toggle icon reflect a drawer state restored from
        // the bundle.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    public Show getShow() {
        // Returns the base activity's show field, which can be null before a show is loaded.
        return mShow;
    }

    @Override
    public void showAsyncProgressbar() {
        // The progress bar id must exist in the template layout returned below, or this call fails
        // on a null view.
        findViewById(R.id.activity_indeterminate_progressbar).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideAsyncProgressbar() {
        findViewById(R.id.activity_indeterminate_progressbar).setVisibility(View.GONE);
    }

    @Override
    protected int getActualContentViewLayout() {
        // Subclasses get the template that holds the drawers and progress bar; each lookup in this
        // class depends on it.
        return R.layout.activity_with_menu_template;
    }
}

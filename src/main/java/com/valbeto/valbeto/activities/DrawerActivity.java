/*
 * Builds the navigation drawers shared by the app's screens. The left drawer is a main menu of
 * fixed entries plus social links. The right drawer is one list view filled either with account
 * actions or with the show, groups and friends; both variants bind to that same view, so whichever
 * setup call ran last decides what it shows. List row taps go through MenuItemClickListener to
 * onMenuItemClick, which tells the menus apart by the adapter it receives. The standalone
 * feedback, about and social views use itemClickListener instead. Each setup method looks up the
 * drawer layout again and locks the drawers closed, so only the toolbar buttons open them.
 */
package com.valbeto.valbeto.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.scoreboard.GroupRepository;
import app.scoreboard.Navigator;

import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.MenuAdapter;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import com.valbeto.valbeto.enums.WebViewType;

import com.valbeto.valbeto.events.SelectedProfileEvent;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import com.valbeto.valbeto.menu.MenuEntry;
import com.valbeto.valbeto.menu.MenuHelper;

/**
 * onCreate builds the main menu and the account side menu but leaves the friends button without a
 * listener, so a subclass must call setupSideMenu(true) before that button toggles the right
 * drawer.
 */
public abstract class DrawerActivity
        extends BaseActivity
        implements DrawerLayout.DrawerListener {

    /**
     * Assigned again by each setup method from the same view id; the button click handlers read it
     * at click time.
     */
    protected DrawerLayout drawerLayout;

    /**
     * sideMenuList and friendsMenuList both hold the side_menu_list view, so the adapter attached
     * last decides which content that list shows.
     */
    protected StickyListHeadersListView mainMenuList;
    protected StickyListHeadersListView sideMenuList;
    protected StickyListHeadersListView friendsMenuList;

    protected LinearLayout mainMenuLayout;
    /**
     * Kept so onMenuItemClick can tell which list a tap came from by comparing adapters;
     * friendsMenuAdapter stays null until setupFriendsMenu runs.
     */
    private MenuAdapter sideMenuAdapter;
    private MenuAdapter friendsMenuAdapter;

    private View feedbackView;
    private View aboutView;

    private View facebookView;
    private View twitterView;
    private View instagramView;
    private View tiktokView;
    private View spotifyView;

    /**
     * Returns the inherited show field, which can be null on screens without a show, as the
     * friends branch of onMenuItemClick checks.
     */
    public Show getShow() {
        return show;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The menu setup calls below find views by id, so they run only after the base class has
        // set up the screen.
        super.onCreate(savedInstanceState);
        setupMainMenu();
        // FALSE shows the friends button but gives it no click listener; subclasses bind it later
        // with setupSideMenu(true).
        setupSideMenu(Boolean.FALSE);
    }

    /**
     * Fills the right-hand list with three sections: one entry for the current show under the
     * community header, then a row for each group and each GroupMe, then a row for each friend.
     * Group rows carry a group id and friend rows a profile id, which onMenuItemClick uses to
     * decide what a tap does. The repository lists are read only at call time, so the list goes
     * stale until this method is called again.
     */
    protected void setupFriendsMenu() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
        // ARGB with alpha 0x64 (100 of 255) over black, which dims the content behind an open
        // drawer.
        drawerLayout.setScrimColor(0x64000000);
        // Locked closed means a swipe cannot open the drawer, but the openDrawer calls from the
        // buttons still work.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        friendsMenuList = findViewById(R.id.side_menu_list);
        DrawerLayout.LayoutParams friendListParams = (DrawerLayout.LayoutParams) friendsMenuList.getLayoutParams();
        // The changed margin takes effect only once the params are set back on the view on the
        // next line.
        friendListParams.topMargin = menuTopMargin;
        friendsMenuList.setLayoutParams(friendListParams);

        friendsMenuList.setBackgroundColor(getResources().getColor(R.color.app_blue));
        final Drawable divider = new ColorDrawable(getResources().getColor(R.color.menu_blue_divider));
        friendsMenuList.setDivider(divider);
        // One-pixel divider in the darker blue between rows.
        friendsMenuList.setDividerHeight(1);

        final ArrayList<MenuEntry> content = new ArrayList<>();
        final MenuEntry thisShowItem = new MenuEntry(getString(R.string.button_show));
        thisShowItem.setMenuEntryIcon(R.drawable.ic_fl_th);
        thisShowItem.setGroup(getString(R.string.community));
        thisShowItem.setDark(true);
        content.add(thisShowItem);

        // Groups and GroupMes share one header, so they appear as a single section; an empty list
        // adds no rows.
        List<Group> groups = GroupRepository.getInstance().getGroupList();
        for (Group group : groups) {
            MenuEntry item = new MenuEntry(group.getGroupName());
            item.setGroupId(group.getIdGroup());
            item.setGroup(getString(R.string.groups_legacy));
            item.setDark(true);
            content.add(item);
        }

        List<GroupMe> groupMeList = GroupRepository.getInstance().getGroupMeList();
        for (GroupMe group : groupMeList) {
            MenuEntry item = new MenuEntry(group.getGroupName());
            item.setGroupId(group.getIdGroup());
            item.setGroup(getString(R.string.groups_legacy));
            item.setDark(true);
            content.add(item);
        }

        // Friend rows are keyed by profile id. A tap looks the profile up again in the followings
        // map, not in this list.
        List<Profile> friendList = GroupRepository.getInstance().getFriendsList();
        for (Profile friend : friendList) {
            MenuEntry item = new MenuEntry(friend.getName());
            item.setProfileId(friend.getIdUser());
            item.setGroup(getString(R.string.friends));
            item.setDark(true);
            content.add(item);
        }

        friendsMenuAdapter = new MenuAdapter(DrawerActivity.this, content);
        friendsMenuList.setAdapter(friendsMenuAdapter);
        // The listener carries this adapter so that onMenuItemClick routes taps to its friends
        // branch.
        friendsMenuList.setOnItemClickListener(new MenuItemClickListener(friendsMenuAdapter));
    }

    /**
     * Builds the left drawer from the main_menu_content array, adds the fixed feedback and about
     * rows and the five social buttons, then wires the menu button to toggle the drawer. It is
     * called again on refresh, and each call creates a new adapter.
     */
    public void setupMainMenu() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerLayout.setScrimColor(0x64000000);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mainMenuLayout = findViewById(R.id.main_menu);
        DrawerLayout.LayoutParams mainMenuParams = (DrawerLayout.LayoutParams) mainMenuLayout.getLayoutParams();
        mainMenuParams.topMargin = menuTopMargin;
        mainMenuLayout.setBackgroundColor(getResources().getColor(R.color.menu_grey_background));
        mainMenuLayout.setLayoutParams(mainMenuParams);

        final String[] items = getResources().getStringArray(R.array.main_menu_content);
        // Rows keep the array's order, and onMenuItemClick acts on row position alone, so
        // reordering the array changes what each row opens.
        final ArrayList<MenuEntry> content = MenuHelper.buildListFromArray(this, items);
        MenuAdapter mainMenuContentAdapter = new MenuAdapter(DrawerActivity.this, content);

        feedbackView = findViewById(R.id.menu_item_feedback);
        // The fixed rows and social buttons share itemClickListener, which tells them apart by
        // comparing view identity with the stored fields.
        feedbackView.setOnClickListener(itemClickListener);
        ((TextView) feedbackView.findViewById(R.id.side_menu_item_name)).setText(getString(R.string.get_in_touch));
        final NetworkImageView feedbackImageView = feedbackView.findViewById(R.id.side_menu_image_view);
        feedbackImageView.setDefaultImageResId(R.drawable.feedback);

        aboutView = findViewById(R.id.menu_item_about);
        aboutView.setOnClickListener(itemClickListener);
        ((TextView) aboutView.findViewById(R.id.side_menu_item_name)).setText(getString(R.string.about));
        final NetworkImageView aboutImageView = aboutView.findViewById(R.id.side_menu_image_view);
        aboutImageView.setDefaultImageResId(R.drawable.about);

        facebookView = findViewById(R.id.main_menu_social_fb);
        facebookView.setOnClickListener(itemClickListener);

        twitterView = findViewById(R.id.main_menu_social_twr);
        twitterView.setOnClickListener(itemClickListener);

        tiktokView = findViewById(R.id.main_menu_social_tiktok);
        tiktokView.setOnClickListener(itemClickListener);

        instagramView = findViewById(R.id.main_menu_social_inst);
        instagramView.setOnClickListener(itemClickListener);

        spotifyView = findViewById(R.id.main_menu_social_sptf);
        spotifyView.setOnClickListener(itemClickListener);

        mainMenuList = findViewById(R.id.main_menu_list);
        mainMenuList.setAdapter(mainMenuContentAdapter);
        mainMenuList.setOnItemClickListener(new MenuItemClickListener(mainMenuContentAdapter));

        // Show or hide the menu
        if (menuButton != null) {
            // This runs only when the base layout has a menu button; without one, nothing can open
            // the left drawer because swiping is locked.
            menuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_menu));
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Tapping while the drawer is open closes it; otherwise it opens from the
                    // start edge.
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
        }

        // Registers this activity for open and close callbacks; setDrawerListener swaps out the
        // listener set by an earlier call.
        drawerLayout.setDrawerListener(DrawerActivity.this);
    }

    /**
     * Fills the right-hand list from the side_menu_content array, replacing whatever
     * setupFriendsMenu put there. It shows the friends button on every screen except those listed.
     * Passing true also makes the button toggle the right drawer; false leaves any listener set
     * earlier in place. A null argument fails on unboxing for screens that are not excluded.
     */
    public void setupSideMenu(final Boolean bindFriendsButton) {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
        drawerLayout.setScrimColor(0x64000000);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        sideMenuList = findViewById(R.id.side_menu_list);
        DrawerLayout.LayoutParams sideMenuParams = (DrawerLayout.LayoutParams) sideMenuList.getLayoutParams();
        sideMenuParams.topMargin = menuTopMargin;
        sideMenuList.setBackgroundColor(getResources().getColor(R.color.menu_grey_background));
        sideMenuList.setLayoutParams(sideMenuParams);

        final String[] items = getResources().getStringArray(R.array.side_menu_content);
        final ArrayList<MenuEntry> content = MenuHelper.buildListFromArray(this, items);
        sideMenuAdapter = new MenuAdapter(DrawerActivity.this, content);

        sideMenuList.setAdapter(sideMenuAdapter);
        sideMenuList.setOnItemClickListener(new MenuItemClickListener(sideMenuAdapter));

        // The check needs an exact class match, so subclasses of the listed screens still get the
        // button. On the listed screens the button's visibility and listener are left as they
        // were.
        if (!getClass().equals(FollowFriendsActivity.class)
                && !getClass().equals(AddGroupsActivity.class)
                && !getClass().equals(MyPurchasesActivity.class)
                && !getClass().equals(SongSearchActivity.class)
                && !getClass().equals(BookmarkActivity.class)
                && !getClass().equals(CreateGroupActivity.class)
                && !getClass().equals(TopActivity.class)
                && !getClass().equals(RankTopActivity.class)
                && !getClass().equals(CountryActivity.class)) {
            friendsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_friends));
            friendsButton.setVisibility(View.VISIBLE);
            if (bindFriendsButton) {
                // Show or hide the menu
                friendsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (drawerLayout != null) {
                            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                                drawerLayout.closeDrawer(GravityCompat.END);
                            } else {
                                drawerLayout.openDrawer(GravityCompat.END);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDrawerSlide(final View drawerView, final float slideOffset) {

    }

    @Override
    public void onDrawerOpened(final View drawerView) {
        // Either drawer finishing its opening rebuilds the options menu and dismisses the soft
        // keyboard.
        invalidateOptionsMenu();
        hideKeyboard();
    }

    @Override
    public void onDrawerClosed(final View drawerView) {
        // Closing either drawer also rebuilds the options menu.
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(final int newState) {

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected int getActualContentViewLayout() {
        // This layout holds the drawer views that the setup methods look up by id.
        return R.layout.activity_drawer;
    }

    /**
     * Handles the left drawer's fixed rows and social buttons. Feedback opens a chooser to send a
     * plain-text email with a preset recipient and subject and an empty body; about opens a web
     * page. The social block is a separate if rather than part of the else-if chain, but the views
     * are distinct, so one click starts at most one screen. Unlike list taps, these clicks do not
     * close the drawer.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            if (view == feedbackView) {
                // Open feedback window
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@songapp.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
                i.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(i, getString(R.string.feedback_email_title)));
            } else if (view == aboutView) {
                startActivity(
                    new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://www.songapp.example/page2.html")
                    )
                );
            }

            if (view == facebookView
                    || view == twitterView
                    || view == tiktokView
                    || view == instagramView
                    || view == spotifyView) {
                String url;

                // The last else covers the fifth social view; the enclosing check ensures the view
                // is one of the five.
                if (view == facebookView) {
                    url = "https://www.facebook.com/examplesongapp";
                } else if (view == twitterView) {
                    url = "https://twitter.com/ExampleSongApp";
                } else if (view == tiktokView) {
                    url = "https://www.tiktok.com/@examplesongapp";
                } else if (view == instagramView) {
                    url = "https://www.instagram.com/examplesongapp";
                } else {
                    url = "https://open.spotify.com/user/examplesongapp";
                }

                final Intent socialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(socialIntent);

            }
        }
    };

    public void showLoading() {
        // The spinner is looked up on each call, so the layout must contain R.id.spinner.
        findViewById(R.id.spinner).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        findViewById(R.id.spinner).setVisibility(View.GONE);
    }

    /**
     * Handles taps from all three lists, and the adapter picks the branch. Side menu rows are
     * matched by their shown name against string resources; friends rows by name, profile id or
     * group id; main menu rows by position. Each branch then closes its own drawer, even when no
     * entry matched.
     */
    public void onMenuItemClick(final int position,
                                final MenuAdapter adapter) {

        if (adapter.equals(sideMenuAdapter)) {
            MenuEntry item = (MenuEntry) sideMenuList.getItemAtPosition(position);
            // Matching uses the visible label, which must equal the resource string exactly; a
            // name that matches nothing opens no screen but the drawer still closes.
            if (item.getName().equals(getString(R.string.settings))) {
                // Opens the settings
                Intent settingsIntent = new Intent(DrawerActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
            } else if (item.getName().equals(getString(R.string.purchases))) {
                Navigator.openActivity(this, MyPurchasesActivity.class, true);
            } else if (item.getName().equals(getString(R.string.follow_friends))) {
                Navigator.startScreen(this, FollowFriendsActivity.class);
            } else if (item.getName().equals(getString(R.string.add_groups))) {
                Navigator.startScreen(this, AddGroupsActivity.class);
            } else if (item.getName().equals(getString(R.string.bookmarked))) {
                Navigator.startScreen(this, BookmarkActivity.class);
            } else if (item.getName().equals(getString(R.string.best_songs))) {
                Navigator.startScreen(this, TopActivity.class);
            } else if (item.getName().equals(getString(R.string.community)) && this instanceof ShowActivity) {
                final ShowActivity activity = (ShowActivity) DrawerActivity.this;
                final Intent intent = new Intent(DrawerActivity.this, ShowActivity.class);
                intent.putExtra(ShowActivity.EXTRA_SHOW, activity.getShow().getIdShow() == null ? activity.getShow().getYear() : activity.getShow().getIdShow());
                intent.putExtra(ShowActivity.EXTRA_IS_COMMUNITY, true);
                startActivity(intent);
            }
            // Close the menu
            drawerLayout.closeDrawer(sideMenuList);
        } else if (adapter.equals(friendsMenuAdapter)) {
            MenuEntry item = (MenuEntry) friendsMenuList.getItemAtPosition(position);
            // The show row is matched by its label and does nothing when this screen has no show.
            if (item.getName().equals(getString(R.string.button_show)) && show != null) {
                Navigator.openShow(this, show);
            } else if (!TextUtils.isEmpty(item.getProfileId())) {
                final Profile profile = GroupRepository.getInstance().getFollowingsMap().get(item.getProfileId());
                if (this instanceof ShowActivity) {
                    if (profile != null) {
                        EventBus.getDefault().post(new SelectedProfileEvent(profile));
                    }
                } else {
                    showMessage(getString(R.string.no_friends_on_this_screen));
                }
            } else if (!TextUtils.isEmpty(item.getGroupId())) {
                // The group id is tried first among groups and then among GroupMes. The extra key
                // used, group or group-me, tells ShowActivity which kind it is, and the show extra
                // uses the same id-or-year fallback.
                if (this instanceof ShowActivity) {
                    final Group group = GroupRepository.getInstance().getGroupsMap().get(item.getGroupId());
                    if (group != null) {
                        final ShowActivity activity = (ShowActivity) DrawerActivity.this;
                        final Intent intent = new Intent(DrawerActivity.this, ShowActivity.class);
                        intent.putExtra(ShowActivity.EXTRA_SHOW, activity.getShow().getIdShow() == null ? activity.getShow().getYear() : activity.getShow().getIdShow());
                        intent.putExtra(ShowActivity.EXTRA_GROUP_ID, item.getGroupId());
                        startActivity(intent);
                    }
                    else {
                        final GroupMe groupMe = GroupRepository.getInstance().getGroupsMeMap().get(item.getGroupId());
                        if (groupMe != null) {
                            final ShowActivity activity = (ShowActivity) DrawerActivity.this;
                            final Intent intent = new Intent(DrawerActivity.this, ShowActivity.class);
                            intent.putExtra(ShowActivity.EXTRA_SHOW, activity.getShow().getIdShow() == null ? activity.getShow().getYear() : activity.getShow().getIdShow());
                            intent.putExtra(ShowActivity.EXTRA_GROUP_ME_ID, item.getGroupId());
                            startActivity(intent);
                        }
                    }
                } else {
                    showMessage(getString(R.string.no_group_screen));
                }
            }
            // Close the menu
            drawerLayout.closeDrawer(friendsMenuList);
        } else {
            // Main menu rows act by position: 0 opens the years home, 1 to 3 open web pages of the
            // given types, 4 opens an external player page, 5 the feedback email and 6 the about
            // page. Any other position only closes the drawer.
            switch (position) {
                case 0: {
                    final Intent showsIntent = new Intent(DrawerActivity.this, HomeYearActivity.class);
                    startActivity(showsIntent);
                    break;
                }

                case 1: {
                    Navigator.openWebPage(DrawerActivity.this, WebViewType.CALENDAR);
                    break;
                }

                case 2: {
                    Navigator.openWebPage(DrawerActivity.this, WebViewType.WIWI);
                    break;
                }

                case 3: {
                    Navigator.openWebPage(DrawerActivity.this, WebViewType.ODDS);
                    break;
                }

                case 4: {
                    startActivity(
                        new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.escradio.com/player")
                        )
                    );
                    break;
                }

                // Builds the same feedback intent as the fixed feedback row.
                case 5: {
                    // Open feedback window
                    final Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@songapp.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(i, getString(R.string.feedback_email_title)));
                    break;
                }

                case 6: {
                    startActivity(
                        new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://www.songapp.example/page2.html")
                        )
                    );
                    break;
                }
            }

            // Close the menu
            drawerLayout.closeDrawer(mainMenuLayout);
        }
    }

    /**
     * Forwards list row taps to onMenuItemClick with the adapter the list was built with, so the
     * handler can pick the menu; the clicked view and row id are not used.
     */
    private class MenuItemClickListener
            implements AdapterView.OnItemClickListener {

        private final MenuAdapter adapter;

        public MenuItemClickListener(final MenuAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent,
                                final View view,
                                final int position,
                                final long id) {
            DrawerActivity.this.onMenuItemClick(position, adapter);
        }
    }
}

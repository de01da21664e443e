/*
 * Shows the predictions for one show, loaded from Realm by the id passed in the intent or saved
 * state. onCreate picks the content in a fixed order: the community points fragment, then a group
 * fragment, then a groupMe fragment, and otherwise a ViewPager2 driven by ShowAdapter. Each
 * onResume fetches the participants from the API, stores them on the show in one Realm transaction
 * and posts a LOADED ShowEvent. The activity is registered on EventBus from the end of onCreate
 * until onDestroy, so SelectedProfileEvent can move the pager in that span.
 */
package com.valbeto.valbeto.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.ShowAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.requests.ApiCallback;
import com.vorlonsoft.android.rate.AppRate;
import com.vorlonsoft.android.rate.StoreType;

import de.greenrobot.event.EventBus;

import io.realm.Realm;

import java.util.List;

import com.valbeto.valbeto.enums.BannerType;

import app.screens.ShowPointsFragment;

import app.scoreboard.GroupRepository;
import app.scoreboard.LoadingState;

import com.valbeto.valbeto.events.SelectedProfileEvent;
import com.valbeto.valbeto.events.ShowEvent;

/**
 * L'activité responsable de l'affichage des pronostics.
 *
 * Cette activité va recevoir en paramètre l'identifiant du show pour lequel l'utilisateur souhaite afficher
 * les pronostics. Elle va se charger de récupérer les participants
 * à ce show pour les afficher à l'aide du fragment ShowPointsFragment ou de ShowAdapter.
 */
public class ShowActivity extends DrawerActivity {
    /**
     * Extra keys are built from Package.toString(), which begins with "package " and then the
     * package name, so this key reads like "package com.valbeto.valbeto.activities.show". The next
     * three keys use the package of ShowPointsFragment instead.
     */
    public static final String EXTRA_SHOW = ShowActivity.class.getPackage() + ".show";
    public static final String EXTRA_IS_COMMUNITY = ShowPointsFragment.class.getPackage() + ".isCommunity";
    public static final String EXTRA_GROUP_ID = ShowPointsFragment.class.getPackage() + ".groupId";
    public static final String EXTRA_GROUP_ME_ID = ShowPointsFragment.class.getPackage() + ".groupMeId";

    // Other
    public ViewPager2 viewPager;
    /**
     * This flag has no effect in this class; it is only stored and exposed through the getter and
     * setter.
     */
    private boolean showNQIntro = false;

    /**
     * Returns the Realm object found in onCreate, or null before onCreate has run.
     */
    @Override
    public Show getShow() { return show; }
    public boolean getShowNQIntro() { return showNQIntro; }
    public ViewPager2 getViewPager() {
        return viewPager;
    }

    /**
     * Every call moves the banner to y = 0 and schedules it to move back, even when a status falls
     * through to default and the views keep their last content.
     */
    public void showStatusBanner(BannerType status) {
        final View bannerView = findViewById(R.id.dialog_send_scores_banner_view);
        ImageView bannerImageView = (ImageView) findViewById(R.id.dialog_send_scores_banner_imageView);
        TextView bannerTextView = (TextView) findViewById(R.id.dialog_send_scores_banner_textView);

        switch (status){
            case WARNINGNOTSENT:
                bannerView.setBackgroundColor(getResources().getColor(R.color.colorAlert));
                bannerImageView.setImageResource(R.drawable.ic_denied);
                bannerTextView.setText(R.string.scores_event_banner_waiting);
                break;
            case NOINTERNET:
                bannerView.setBackgroundColor(getResources().getColor(R.color.colorAlert));
                bannerImageView.setImageResource(R.drawable.ic_denied);
                bannerTextView.setText(R.string.no_connection);
                break;
            case SUCCESS:
                bannerView.setBackgroundColor(getResources().getColor(R.color.colorPlus));
                bannerImageView.setImageResource(R.drawable.ic_validated);
                bannerTextView.setText(R.string.finished_send_scores);
                break;
            default:
                break;
        }

        // Slides the banner to the top edge; the runnable below moves it to y = -600, off screen,
        // 6000 ms later on a Handler bound to the main looper.
        ObjectAnimator.ofFloat(bannerView, "y", 0).start();
        final Runnable r = new Runnable() {
            public void run() {
                ObjectAnimator.ofFloat(bannerView, "y", -600).start();
            }
        };

        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(r, 6000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged at error level under the "DEBUG" tag.
        Log.e("DEBUG", ">>>>>>>>> ShowActivity.onCreate()");
        Intent i = getIntent();

        ViewPager2 mPager;

        // Demande la note pour l'application dans le Play Store
        AppRate.with(this)
            .setStoreType(StoreType.GOOGLEPLAY)
            .setInstallDays((byte) 0)
            .setLaunchTimes((byte) 3)
            .setRemindInterval((byte) 1)
            .setRemindLaunchTimes((byte) 1)
            .setThemeResId(R.style.AlertDialogTheme)
            .monitor();

        // On récupère le show auquel on souhaite accéder
        String showName;
        // A restored instance reads the id written by onSaveInstanceState, so recreation does not
        // depend on the intent extras.
        if (savedInstanceState != null) {
           showName = savedInstanceState.getString(EXTRA_SHOW);
        } else {
            showName = getIntent().getExtras().getString(EXTRA_SHOW);
        }
        // findFirst returns the first Show whose idShow matches, or null when none does.
        show = Realm.getDefaultInstance().where(Show.class).equalTo("idShow", showName).findFirst();
        // Initialisation de la barre d'action
        mTitle.setTypeface(mTitle.getTypeface(), Typeface.NORMAL); // Changer la police de la toolbar
        mTitle.setText(show.getDisplayedTitleForToolbar(this));

        // Defaults to false, so the community view is used only when the extra is explicitly true.
        Boolean isCommunity = i.getBooleanExtra(EXTRA_IS_COMMUNITY, false);

        // Initialisation des variables
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout_container);
        if (isCommunity) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(frameLayout.getId(), ShowPointsFragment.newCommunityInstance()).commit();
        } else {
            Intent groupIntent = getIntent();
            // The group id is checked before the groupMe id, so when both extras are present the
            // group fragment wins.
            if (groupIntent.getStringExtra(EXTRA_GROUP_ID) != null) {
                String groupId = i.getStringExtra(EXTRA_GROUP_ID);
                Group group = GroupRepository
                        .getInstance()
                        .getGroupsMap()
                        .get(groupId);
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.replace(frameLayout.getId(), ShowPointsFragment.newGroupInstance(group)).commit();

            } else {
                Intent groupMeIntent = getIntent();
                if (groupMeIntent.getStringExtra(EXTRA_GROUP_ME_ID) != null) {
                    String groupMeId = i.getStringExtra(EXTRA_GROUP_ME_ID);
                    GroupMe groupMe = GroupRepository
                            .getInstance()
                            .getGroupsMeMap()
                            .get(groupMeId);
                    FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                    t.replace(frameLayout.getId(), ShowPointsFragment.newGroupMeInstance(groupMe)).commit();
                } else {
                    // This is the only branch that assigns viewPager; in the three fragment modes
                    // it stays null.
                    mPager = (ViewPager2) findViewById(R.id.viewpager);
                    FragmentManager fm = getSupportFragmentManager();
                    ShowAdapter mPagerAdapter = new ShowAdapter(fm, this.getLifecycle());
                    mPager.setAdapter(mPagerAdapter);
                    this.viewPager = mPager;
                }
            }
        }
        // Change l'icône du menu
        menuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_white));
        menuButton.setVisibility(View.VISIBLE);

        // Listener sur le hamburger du menu pour changer de drawer
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The side menu is set up again on each click, before the drawer is opened or
                // closed.
                setupSideMenu(Boolean.FALSE);
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });
        // Registered last so that onEvent can rely on the views set up above; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus delivers SelectedProfileEvent here by the onEvent method-name convention.
     */
    public void onEvent(SelectedProfileEvent event) {
        // The page index is the profile's position in the friends list plus one: a profile at
        // index 2 opens page 3. An absent profile gives indexOf -1, which lands on page 0.
        int i = GroupRepository.getInstance().getFriendsList().indexOf(event.getProfile()) + 1;
        viewPager.setCurrentItem(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Participants are fetched again on every resume, including the first one right after
        // onCreate.
        loadParticipants();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isValid guards against reading the id from a Realm object that has been deleted or whose
        // Realm is closed.
        if (show != null && show.isValid()) {
            outState.putString(EXTRA_SHOW, show.getIdShow());
        }
    }

    /**
     * Retourne le layout XML correspond à l'activité.
     *
     * @return L'identifiant du layout de l'activité.
     */
    @Override
    protected int getLayoutId() {

        return R.layout.activity_show;
    }

    public void setShowNQIntro(boolean showNQIntro)
    {
        this.showNQIntro = showNQIntro;
    }

    /**
     * Does nothing when the show is no longer a valid Realm object. Otherwise it marks the global
     * loading state and shows the loader before the request.
     */
    public void loadParticipants() {
        if (show.isValid()) {
            LoadingState.getInstance().setLoading(true);
            showLoading();
            ApiManager.getInstance().getShow(show, new ApiCallback(this) {
                public void onParticipants(List<Participant> partics) {
                    hideLoading();
                    // executeTransaction wraps the writes in a single transaction and commits it
                    // when the lambda returns.
                    Realm.getDefaultInstance().executeTransaction(realm -> saveParticipants(partics, realm));
                    LoadingState.getInstance().setLoading(false);
                    // LOADED is posted on success and on both error paths, so listeners are
                    // notified whether or not the fetch worked.
                    EventBus.getDefault().post(new ShowEvent(ShowEvent.ShowEventType.LOADED));
                }

                @Override
                public void onErrorFunctional(VolleyError error) {
                    hideLoading();
                    showDefaultError();
                    EventBus.getDefault().post(new ShowEvent(ShowEvent.ShowEventType.LOADED));
                }

                @Override
                public void onErrorFunctionalJSON(GenericResponse response) {
                    hideLoading();
                    showDefaultError();
                    EventBus.getDefault().post(new ShowEvent(ShowEvent.ShowEventType.LOADED));
                }

                @Override
                public void onResponseHTTP(Object o) {
                    // The response is cast to a raw List and handed to the typed handler.
                    onParticipants((List) o);
                }

                // Clears the stored participants and then adds each new one, so the list is
                // replaced rather than merged. Each participant gets a computed id taken from the
                // show's id before it is added. The whole show is written with insertOrUpdate on
                // every pass; with an empty response the list is only cleared and no
                // insertOrUpdate runs.
                private void saveParticipants(List<Participant> partics, Realm realm) {
                    show.getParticipants().clear();
                    for (Participant part : partics) {
                        part.setComputedId(show.getIdShow());
                        show.getParticipants().add(part);
                        realm.insertOrUpdate(show);
                    }
                }

            });
        }
    }

    /**
     * Unlike the menu button, this sets up the friends menu when opening and the side menu only
     * when closing.
     */
    public void toggleEndDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            setupSideMenu(Boolean.FALSE);
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            setupFriendsMenu();
            drawerLayout.openDrawer(Gravity.END);
        }
    }
}

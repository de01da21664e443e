/*
 * Shows one show's ranking in one of four modes picked in onCreate: the user's own draggable
 * ranking, another profile's, a group's or the community's. onCreate resolves show, profile and
 * group from Realm, onCreateView builds the views through setupViews, and onResume or a LOADED
 * event runs loadData, whose server callbacks store points and call refreshPoints. refreshPoints
 * builds sorted Point lists and passes them to applyItems, which fills both adapters and updates
 * treated flags and the submit button. In the own mode, drags score participants by rank and cache
 * those scores until showPointsView sends them.
 */
package app.screens;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.ShowActivity;
import com.valbeto.valbeto.adapters.PointsAdapter;
import com.valbeto.valbeto.adapters.RankingAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.models.groupsWS.Votes;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;
import com.valbeto.valbeto.requests.ApiCallback;
import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.woxthebox.draglistview.DragListView;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.scoreboard.AudioPlayer;
import app.scoreboard.ButtonStyler;
import app.scoreboard.DensityUtils;
import app.scoreboard.GroupRepository;
import app.scoreboard.ImageLoader;
import app.scoreboard.PointRepository;
import com.valbeto.valbeto.enums.BannerType;
import com.valbeto.valbeto.enums.ShowRankingType;
import com.valbeto.valbeto.events.ShowEvent;
import com.valbeto.valbeto.views.EditGroupRowView;
import com.valbeto.valbeto.views.ShareView;
import com.valbeto.valbeto.views.LeaderboardShareView;

/**
 * Implements View.OnClickListener so it can be handed to EditGroupRowView in Group mode, where
 * onClick slides that banner's shape view. The realm field is opened in onCreate and closed in
 * onDestroy, and the participant lookups throughout the class query it by idParticipant, so they
 * assume the participant exists locally and is not null.
 */
public class ShowPointsFragment extends BaseFragment<BaseActivity> implements View.OnClickListener {
    /**
     * Bundle keys used by the factories, onCreate and onSaveInstanceState; the saved state reuses
     * the same keys, so one set of lookups serves both a fresh start and a recreation.
     */
    private static final String ARG_PROFILE = "profile";
    private static final String ARG_IS_FIRST = "isFirst";
    private static final String ARG_IS_LAST = "isLast";
    private static final String ARG_IS_COMMUNITY = "isCommunity";
    private static final String ARG_GROUP = "group";
    private static final String ARG_POSITION = "position";

    /**
     * Set once at the end of onCreate and read by setupViews, loadData, refreshPoints and
     * applyItems to choose their branch, so it must be assigned before onCreateView runs.
     */
    private ShowRankingType mode;
    private boolean isFirst;
    private boolean isLast;
    private boolean isCommunity;
    /**
     * Index into the friends list from GroupRepository; setupViews compares it with the list size
     * to decide whether the next arrow and bubble avatar appear.
     */
    private int position;
    private DragListView dragList;
    ListView rankingList;
    private TextView emptyText;
    private RankingAdapter rankingAdapter;
    PointsAdapter pointsAdapter;
    private Button actionButton;
    private View hintView;
    /**
     * Score given to a participant with no position: refreshPoints assigns it when neither a
     * cached nor a stored point exists, and the moved, treated, submit and empty-ranking checks
     * compare against it.
     */
    int unsetPoints = -100;
    /**
     * Set when onResume starts the intro; while it is true, applyItems does not mark anyMoved or
     * hide the hint, even for participants already moved.
     */
    private boolean introPending = false;
    /**
     * Set by applyItems when a loaded participant is already moved; finishIntro brings the drag
     * hint back only while it is still false.
     */
    private boolean anyMoved = false;
    private TextView introTitle;
    private TextView introTextTwo;
    private TextView introTextThree;
    private LinearLayout introStepOneLayout;
    private LinearLayout introStepTwoLayout;
    private LinearLayout introStepThreeLayout;
    private RelativeLayout introHintLayoutOne;
    private RelativeLayout introHintLayoutTwo;
    private RelativeLayout introHintLayoutThree;
    private View introOverlayTop;
    private View introOverlayBottom;
    private ImageButton menuButton;
    private ImageButton helpButton;
    /**
     * Captured by shareLayoutAsImage and read by shareImage, which can run a second time later
     * from the permission callback, so the bitmap must outlive the capture call.
     */
    private Bitmap snapshot;
    private ImageButton officialResultButton;
    ImageView sortButton;
    private ActivityResultLauncher shareLauncher;
    private RelativeLayout videoContainer;
    private VideoView tutorialVideo;
    private LinearLayout scrollContainer;
    private ConstraintLayout contentLayout;
    private View footerView;
    private EditGroupRowView groupBanner;
    /**
     * Chosen in showShareDialog: true shares a LeaderboardShareView built from the points list,
     * false shares a capture of the ranking list.
     */
    private boolean shareAsList = false;
    /**
     * Current intro page, 0 when no intro runs; the intro click listener advances it and any step
     * above 5 ends the intro. PointsAdapter gets it at creation and through setCurrentIntroStep
     * afterwards.
     */
    private int introStep = 0;
    /**
     * Community filter flipped by the sort button; when false, refreshPoints leaves out
     * participants whose show order is 99 or more.
     */
    private boolean showAllParticipants = true;
    Show show;
    Realm realm;
    private String profileId;
    private Profile profile;
    private Group group;
    private GroupMe groupMe;
    private NetworkImageView avatarImage;
    private ProgressBar loadingBar;
    /**
     * Filled by the loadBookmarks callback; if it arrives before setupViews the adapter gets it at
     * construction, otherwise it is pushed in with setBookmarks.
     */
    private List bookmarks;
    private List sortedItems;

    /**
     * Stores only the community flag; onCreate checks that flag first, so Community mode wins over
     * any other argument.
     */
    public static ShowPointsFragment newCommunityInstance() {
        ShowPointsFragment fragment = new ShowPointsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_COMMUNITY, true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only the group id; onCreate looks the Group up in Realm, so Group mode depends on the
     * group already being saved locally.
     */
    public static ShowPointsFragment newGroupInstance(Group group) {
        ShowPointsFragment fragment = new ShowPointsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP, group.getIdGroup());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses ShowActivity's group-me key instead of the group key; onCreate finds the GroupMe in
     * Realm and builds a plain Group from its name and id, which also leads to Group mode.
     */
    public static ShowPointsFragment newGroupMeInstance(GroupMe groupMe) {
        ShowPointsFragment fragment = new ShowPointsFragment();
        Bundle args = new Bundle();
        args.putString(ShowActivity.EXTRA_GROUP_ME_ID, groupMe.getIdGroup());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the profile id, the first/last flags and the position; onCreate picks OtherUser mode
     * when that profile is not the user's own and Default mode otherwise.
     */
    public static ShowPointsFragment newProfileInstance(Profile profile, boolean isFirst, boolean isLast, int position) {
        ShowPointsFragment fragment = new ShowPointsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROFILE, profile.getIdUser());
        args.putBoolean(ARG_IS_FIRST, isFirst);
        args.putBoolean(ARG_IS_LAST, isLast);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Answers whether CacheManager reports this show as sent to the server; updateSubmitButton
     * combines it with allParticipantsScored to choose the button's colors and text.
     */
    private boolean hasAnyTreated() {
        return CacheManager.getInstance().isSentToServer(show);
    }

    /**
     * Needs mode, show and the profile or group from onCreate and the rootView inflated by
     * onCreateView. It inflates the hint stub, sets up the header for the mode, then wires the
     * intro pages, the read-only ranking ListView and the draggable points list whose drag
     * callbacks assign and cache scores.
     */
    private void setupViews() {
        // The intro overlays and the first hint layout sit in the activity's layout, not in this
        // fragment's, so they are found through the activity and kept hidden until showIntroStep
        // needs them.
        introOverlayTop = getSuperActivity().findViewById(R.id.intro_overlay_top);
        if (introOverlayTop != null) {
            introOverlayTop.setVisibility(View.GONE);
        }

        View previous = rootView.findViewById(R.id.avatar_image_left);
        View next = rootView.findViewById(R.id.avatar_image_right);
        View current = rootView.findViewById(R.id.avatar_image_current);
        NetworkImageView avatarImageBubble = rootView.findViewById(R.id.avatar_image_bubble);

        RelativeLayout headerConstraint = rootView.findViewById(R.id.snackbar_group_invitation);
        // Hidden until applyItems, in Community mode, finds a participant with show order 99 or
        // more.
        sortButton = rootView.findViewById(R.id.iv_sort);
        sortButton.setVisibility(View.INVISIBLE);

        sortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The icon reflects the state before the flip: pressing while all participants are
                // shown sets the ascending icon and turns the filter on; refreshPoints then
                // rebuilds the community list with the new filter.
                sortButton.setImageDrawable(showAllParticipants ? getResources().getDrawable(R.drawable.ic_asc_bitmap) : getResources().getDrawable(R.drawable.ic_desc_bitmap));
                showAllParticipants = !showAllParticipants;

                refreshPoints();
            }
        });


        avatarImage = rootView.findViewById(R.id.avatar_image);

        final TextView nameText = rootView.findViewById(R.id.text_name);
        final TextView votesTitleText = rootView.findViewById(R.id.subtitle_text);
        votesTitleText.setVisibility(View.GONE);
        final TextView votesText = rootView.findViewById(R.id.text_votes);
        votesText.setVisibility(View.GONE);
        // The activity's right action-bar button; Community and Group modes hide it.
        View share = getSuperActivity().getActionBarButtonR();

        ViewStub headerViewStub = (ViewStub) rootView.findViewById(R.id.hintStub);

        // A ViewStub can be inflated only once, and the views looked up below on this inflated
        // layout are the points screen's working views for the rest of the fragment's view life.
        View inflated = headerViewStub.inflate();

        hintView = inflated.findViewById(R.id.hintView);

        // One Animation instance, started on the hint in Default mode and on the help button
        // further down.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_button);

        introOverlayBottom = getSuperActivity().findViewById(R.id.intro_overlay_bottom);
        if (introOverlayBottom != null) {
            introOverlayBottom.setVisibility(View.GONE);
        }

        // default shares the Default branch, so OtherUser mode also gets the profile header with
        // the arrows and avatars.
        switch (mode) {
            default:
            case Default: {
                List<Profile> user_list = GroupRepository.getInstance().getFriendsList();
                // Example: with 3 friends, position 3 hides the next arrow and bubble, while
                // position 1 keeps them and loads the friend at index 1 into the bubble. The first
                // page shows the current marker and hides the previous arrow.
                current.setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);
                previous.setVisibility(isFirst ? View.INVISIBLE : View.VISIBLE);
                next.setVisibility(position == user_list.size() ? View.INVISIBLE : View.VISIBLE);
                avatarImageBubble.setVisibility(position == user_list.size() ? View.INVISIBLE : View.VISIBLE);
                avatarImage.setDefaultImageResId(R.drawable.ic_avatar_placeholder_icon);
                avatarImageBubble.setDefaultImageResId(R.drawable.ic_avatar_placeholder_icon);
                if (profile != null) {
                    ImageLoader.loadImage(getSuperActivity(), avatarImage, profile.getAvatar());
                    nameText.setText(profile.getName());
                }
                if(position < user_list.size()) {
                    Profile user = user_list.get(position);
                    ImageLoader.loadImage(getSuperActivity(), avatarImageBubble, user.getAvatar());
                }

                if(isCommunity){
                    if (hintView.getAnimation() != null) {
                        hintView.getAnimation().cancel();
                        hintView.setAnimation(null);
                        resetListPadding();
                    }
                    hintView.setBackground(null);
                    hintView.setVisibility(View.GONE);
                } else {
                    hintView.startAnimation(animation);
                }
            }
            break;
            case Community: {
                share.setVisibility(View.INVISIBLE);
                avatarImage.setDefaultImageResId(R.drawable.ic_avatar_community_placeholder);
                String title = getString(R.string.group_home_title_android_1);
                nameText.setTextColor(getResources().getColor(R.color.black));
                // Clearing the hint: its running animation is cancelled and removed before hiding,
                // and resetListPadding drops the top padding that was added while the hint was
                // shown.
                if (hintView.getAnimation() != null) {
                    hintView.getAnimation().cancel();
                    hintView.setAnimation(null);
                    resetListPadding();
                }
                hintView.setBackground(null);
                hintView.setVisibility(View.GONE);

                // Main show of the edition: also display the community vote count
                if (show.getIdShow().equals(show.getYear() + show.getCity())) {
                    // Spans run from character 14 to the end to shrink, italicize and grey the
                    // tail of the edition title, so the localized string must have at least 14
                    // characters or setSpan throws.
                    String titleAll = getString(R.string.edition_title);
                    SpannableString spannableStringAll = new SpannableString(titleAll);
                    spannableStringAll.setSpan(new RelativeSizeSpan(0.8f), 14, titleAll.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    spannableStringAll.setSpan(new StyleSpan(Typeface.ITALIC), 14, titleAll.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    spannableStringAll.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightgray_c5c5c5)), 14, titleAll.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    nameText.setText(spannableStringAll);

                    // The count arrives asynchronously and replaces the edition title set above
                    // with the formatted votes string, styled from character 10 onward, which
                    // again needs a string of at least that length.
                    ApiManager.getInstance().getPointCount(show, new ApiCallback(getSuperActivity()) {


                        @Override
                        public void onResponseHTTP(Object o) {
                            onCountLoaded((GenericResponse) o);
                        }

                        public void onCountLoaded(GenericResponse response) {
                            // Check if fragment is attached to activity
                            if(!isAdded()) {
                                return;
                            }

                            String votesAll = String.format(getString(R.string.edition_votes), response.getVotes());
                            SpannableString spannableStringAll = new SpannableString(votesAll);

                            // The custom TypefaceSpan below applies the font in both measurement
                            // and drawing, so the tail's size and glyphs match.
                            TypefaceSpan normalStyle = new TypefaceSpan(ResourcesCompat.getFont(getContext(), R.font.rc_regular_medium));
                            spannableStringAll.setSpan(normalStyle, 10, votesAll.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            spannableStringAll.setSpan(new RelativeSizeSpan(0.7f), 10, votesAll.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            spannableStringAll.setSpan(new StyleSpan(Typeface.ITALIC), 10, votesAll.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            spannableStringAll.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightgray_c5c5c5)), 10, votesAll.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            nameText.setText(spannableStringAll);
                        }
                    });
                } else
                    nameText.setText(title);
            }

            break;
            case Group: {
                share.setVisibility(View.INVISIBLE);
                nameText.setText(group.getGroupName());
                previous.setVisibility(View.INVISIBLE);
                next.setVisibility(View.INVISIBLE);
                if(groupMe == null) {
                    // Without a GroupMe the header gets an EditGroupRowView that takes this
                    // fragment as its click listener; onClick at the end of the class then slides
                    // that banner's shapeView.
                    headerConstraint.addView(groupBanner = new EditGroupRowView(getSuperActivity(), headerConstraint, group, show, this));
                } else {
                    avatarImage.setDefaultImageResId(R.drawable.ic_list);
                    nameText.setTextColor(getResources().getColor(R.color.black));
                    // Fills the subtitle with the votes label plus the GroupMe user name, and the
                    // counter as votes over users; for example 4 votes with 7 users shows "4/7".
                    ApiManager.getInstance()
                            .getGroupVotes(
                                    show, groupMe.getIdGroup(),
                                    new ApiCallback(getSuperActivity()) {

                                        public void onVotesLoaded(
                                                Votes votes) {
                                            int nbUsers = votes.getNbUsers();
                                            String votesTitle = getResources().getString(R.string.group_votes) + " " + groupMe.getUserName();
                                            votesTitleText.setText(votesTitle);
                                            votesTitleText.setVisibility(View.VISIBLE);
                                            votesText.setText(String.valueOf(votes.getVotes().size()) + "/" + String.valueOf(nbUsers));
                                            votesText.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onResponseHTTP(Object o) {
                                            onVotesLoaded((Votes) o);
                                        }
                                    });
                }
                if (hintView.getAnimation() != null) {
                    hintView.getAnimation().cancel();
                    hintView.setAnimation(null);
                    resetListPadding();
                }
                hintView.setBackground(null);
                hintView.setVisibility(View.GONE);
            }
            break;
        }

        // Step pages and hints two and three come from the inflated stub, while hint one comes
        // from the activity; all three hints start hidden.
        introStepOneLayout = (LinearLayout) inflated.findViewById(R.id.intro_step_one_layout);
        introStepTwoLayout = (LinearLayout) inflated.findViewById(R.id.intro_step_two_layout);
        introStepThreeLayout = (LinearLayout) inflated.findViewById(R.id.intro_step_three_layout);
        introHintLayoutOne = getSuperActivity().findViewById(R.id.intro_hint_one_layout);
        introHintLayoutTwo = (RelativeLayout) inflated.findViewById(R.id.intro_hint_two_layout);
        introHintLayoutThree = (RelativeLayout) inflated.findViewById(R.id.intro_hint_three_layout);
        introHintLayoutOne.setVisibility(View.GONE);
        introHintLayoutTwo.setVisibility(View.GONE);
        introHintLayoutThree.setVisibility(View.GONE);
        // Each tap on any intro page advances one step; starting at step 1, five taps reach 6,
        // which calls finishIntro instead of drawing a page.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introStep++;
                if (introStep > 5) {
                    finishIntro();
                } else {
                    showIntroStep();
                }
            }
        };

        introStepOneLayout.setOnClickListener(listener);
        introStepTwoLayout.setOnClickListener(listener);
        introStepThreeLayout.setOnClickListener(listener);

        rankingList = (ListView) inflated.findViewById(R.id.accountList);
        scrollContainer = (LinearLayout) inflated.findViewById(R.id.scrollContainer);
        dragList = (DragListView) inflated.findViewById(R.id.accountGridAlt);

        // Video container
        videoContainer = (RelativeLayout) inflated.findViewById(R.id.videoContainer);
        tutorialVideo = (VideoView) inflated.findViewById(R.id.tutorialVideo);


        // Get the resource identifier by name
        int videoResId = getContext().getResources().getIdentifier("tuto_drag_drop", "raw", getContext().getPackageName());

        // Set the video URI to the VideoView
        Uri videoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + videoResId);
        tutorialVideo.setVideoURI(videoUri);


        emptyText = (TextView) inflated.findViewById(R.id.emptyText);
        actionButton = (Button) inflated.findViewById(R.id.btn_submit);
        // Starting colors; updateSubmitButton restyles the button as soon as points load.
        ButtonStyler.styleButton(getSuperActivity(), actionButton, getResources().getColor(R.color.green_94ce33), getResources().getColor(R.color.white));
        menuButton = (ImageButton) inflated.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowPointsFragment.this.onMenuClick(view);
            }
        });
        helpButton = (ImageButton) inflated.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowPointsFragment.this.onHelpClick(view);
            }
        });
        helpButton.startAnimation(animation);
        officialResultButton = (ImageButton) inflated.findViewById(R.id.off_results_button);
        // Stays hidden until applyItems finds official points for the top participant.
        officialResultButton.setVisibility(View.INVISIBLE);
        contentLayout = (ConstraintLayout) inflated.findViewById(R.id.contentLayout);
        footerView = inflated.findViewById(R.id.footerView);

        // Only Default mode keeps the drag list and a submit handler, starting with the ranking
        // list hidden; every other mode hides the drag list and the submit button's parent and
        // shows only the read-only ranking list.
        if (mode == ShowRankingType.Default) {
            rankingList.setVisibility(View.INVISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPointsFragment.this.onSubmitClick(v);
                }
            });
        } else {
            if (hintView.getAnimation() != null) {
                hintView.getAnimation().cancel();
                hintView.setAnimation(null);
                resetListPadding();
            }
            hintView.setBackground(null);
            hintView.setVisibility(View.GONE);
            dragList.setVisibility(View.GONE);
            ((View) actionButton.getParent()).setVisibility(View.GONE);
        }

        // The adapter is wrapped in SwingBottomInAnimationAdapter, which needs setAbsListView
        // before it is set on the list. The first flag tells it whether the show is a national
        // selection.
        rankingAdapter = new RankingAdapter(getSuperActivity(), show.getIsNationalSelection() == 1, mode, new Date());
        BaseAdapterDecorator adapter = new com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter(rankingAdapter);

        adapter.setAbsListView(rankingList);
        rankingList.setAdapter(adapter);

        // Takes the intro step and bookmarks current at this moment; later changes reach it
        // through setCurrentIntroStep and setBookmarks.
        pointsAdapter = new PointsAdapter(getSuperActivity(), show, false, introStep, bookmarks);

        dragList.setAdapter(pointsAdapter, true);
        dragList.setLongClickable(true);
        dragList.setDragListListener(new DragListView.DragListListener() {

            @Override
            public void onItemDragging(int position, float x, float y) {
            }

            @Override
            public void onItemDragEnded(int itemPosition, int newItemPosition) {
                // Acts only on a real move between two valid indexes of a non-empty list; a drop
                // back on the start position changes nothing.
                if (pointsAdapter != null && pointsAdapter.getItems() != null && !pointsAdapter.getItems().isEmpty() && itemPosition >= 0 && itemPosition < pointsAdapter.getItems().size() && newItemPosition >= 0 && newItemPosition < pointsAdapter.getItems().size() && itemPosition != newItemPosition) {
                    // canMoveTo keeps placed participants contiguous from the top: with five items
                    // and indexes 0 and 1 moved, a drop at 2 is accepted and a drop at 4 is
                    // refused and undone.
                    if (canMoveTo(newItemPosition)) {
                        // After the move the dragged participant sits at newItemPosition, so it is
                        // read back from there.
                        Point object = pointsAdapter.getItems().get(newItemPosition);
                        final Participant par = realm.where(Participant.class).equalTo("idParticipant", object.getParticipantId()).findFirst();
                        // The transaction flags the dragged participant as moved, then recomputes
                        // the score of each moved participant from its list index through
                        // PointRepository.scoreForRank and caches it under
                        // "<idShow>-<idParticipant>"; unmoved participants keep their points.
                        try (Realm realm = Realm.getDefaultInstance()) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    par.setMoved(true);
                                    for (int i = 0; i < pointsAdapter.getItems().size(); i++) {
                                        Point point = pointsAdapter.getItems().get(i);
                                        Participant parti = realm.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                                        if (parti.isMoved()) {
                                            point.setPoints(PointRepository.scoreForRank(i));
                                            String key = String.format("%s-%s", show.getIdShow(), parti.getIdParticipant());
                                            CacheManager.getInstance().setIntPref(key, point.getPoints());
                                        }
                                    }
                                }
                            });
                        } catch (Exception ee) {
                            // A failed transaction is only logged; the list still redraws and the
                            // show is still marked as changed.
                            Log.d("ERROR", "err : " + ee);
                        }
                        pointsAdapter.notifyDataSetChanged();
                        // Marks the show as changed, which restyles the submit button, then
                        // collapses the hint since the user has now placed an item.
                        setHasChanges(true);
                        animateHideHint();
                        resetListPadding();
                    } else {
                        // Undo of a refused drop: the item is removed from newItemPosition and
                        // reinserted at itemPosition, for example back from 4 to 2.
                        pointsAdapter.getItems().add(itemPosition, pointsAdapter.getItems().remove(newItemPosition));
                        pointsAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onItemDragStarted(int position) {
                // Starting a drag on an allowed position already flags that participant moved and
                // rescores the list, so a long press alone places it. The hint collapses 700 ms
                // later through a Handler on the current thread.
                if (pointsAdapter != null && pointsAdapter.getItems() != null && !pointsAdapter.getItems().isEmpty() && position >= 0 && position < pointsAdapter.getItems().size()) {
                    if (canMoveTo(position)) {
                        Point object = pointsAdapter.getItems().get(position);
                        final Participant par = realm.where(Participant.class).equalTo("idParticipant", object.getParticipantId()).findFirst();
                        try (Realm realm = Realm.getDefaultInstance()) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    par.setMoved(true);
                                    for (int i = 0; i < pointsAdapter.getItems().size(); i++) {
                                        Point point = pointsAdapter.getItems().get(i);
                                        Participant parti = realm.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                                        if (parti.isMoved()) {
                                            point.setPoints(PointRepository.scoreForRank(i));
                                            String key = String.format("%s-%s", show.getIdShow(), parti.getIdParticipant());
                                            CacheManager.getInstance().setIntPref(key, point.getPoints());
                                        }
                                    }
                                }
                            });
                        } catch (Exception ee) {
                            Log.d("ERROR", "err : " + ee);
                        }

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animateHideHint();
                            }
                        }, 700);
                        pointsAdapter.notifyDataSetChanged();
                        setHasChanges(true);
                    }
                }
            }
        });
        dragList.setLayoutManager(new LinearLayoutManager(getActivity()));
        dragList.setCanDragHorizontally(false);
        // An empty show gets the empty-list text here; refreshPoints decides later whether that
        // text is visible.
        if (show.getParticipants().size() == 0) {
            emptyText.setText(getString(R.string.empty_list));
        }
    }

    /**
     * Receives a list already sorted by refreshPoints. Group and Community modes only refill the
     * ranking adapter; Default and OtherUser modes refill both adapters, then run the
     * qualification dialog, official-result, moved-hint and submit-button steps in that order.
     */
    private void applyItems(List items) {
        boolean needsQualification = false;
        this.sortedItems = items;
        // A show order of 99 or more on any participant sets needsQualification, which drives the
        // sort button and the one-time dialog.
        for (Participant participant : show.getParticipants()) {
            if (participant.getShowOrder() >= 99) {
                needsQualification = true;
                break;
            }
        }
        if (this.mode == ShowRankingType.Group) {
            this.rankingAdapter.clear();
            this.rankingAdapter.addAll(items);
            this.getSuperActivity().hideLoading();
        } else {
            if (this.mode == ShowRankingType.Community) {
                if (needsQualification) {
                    this.sortButton.setVisibility(View.VISIBLE);
                }
                this.rankingAdapter.clear();
                this.rankingAdapter.addAll(items);
                this.getSuperActivity().hideLoading();
                return;
            }

            // Fills the adapter's current list so the checks later in this method read the new
            // points before refreshPoints hands the list over with setItemList.
            if (pointsAdapter.getItems() != null) {
                pointsAdapter.getItems().clear();
            }
            pointsAdapter.getItems().addAll(items);
            rankingAdapter.clear();
            rankingAdapter.addAll(items);
            // Shown at most once per ShowActivity, since its flag is set before showing, and only
            // until the user taps OK, which calls setNQShown; closing the dialog any other way
            // leaves that flag unset.
            if (!((ShowActivity) getSuperActivity()).getShowNQIntro() && needsQualification && !CacheManager.getInstance().getNQ()) {
                ((ShowActivity) getSuperActivity()).setShowNQIntro(true);
                new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(this.getString(R.string.nq_old_title)).setMessage(this.getString(R.string.nq_old_message)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CacheManager.getInstance().setNQShown();
                        dialog.dismiss();
                    }
                }).create().show();
            }
            // Uses the top sorted entry: the button appears only on the first page, when that
            // participant's official points are not null, -1 or -100, and the show title does not
            // contain "All songs".
            if (!pointsAdapter.getItems().isEmpty()) {
                Point point = pointsAdapter.getItems().get(0);
                Participant participant = realm.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                Double pointsOfficialResults = participant.getOfficialPoints();
                if (pointsOfficialResults != null && pointsOfficialResults != -1 && pointsOfficialResults != -100 && isFirst) {
                    if (!show.getTitle().contains("All songs")) {
                        officialResultButton.setVisibility(View.VISIBLE);
                        if ( getContext() != null && getResources().getResourceName(R.anim.anim_button) != null) {
                            Animation officialAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_button);
                            officialResultButton.startAnimation(officialAnimation);
                        }
                        officialResultButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ShowPointsFragment.this.onOfficialResultClick(v);
                            }
                        });
                    }
                }
            }

            // If any participant is already moved and no intro is pending, the hint is dropped
            // right away and anyMoved keeps finishIntro from bringing it back.
            for (Point item : pointsAdapter.getItems()) {
                Participant itemParticipant = realm.where(Participant.class).equalTo("idParticipant", item.getParticipantId()).findFirst();
                if (itemParticipant.isMoved() && !introPending) {
                    anyMoved = true;
                    if (hintView.getAnimation() != null) {
                        hintView.getAnimation().cancel();
                        hintView.setAnimation(null);
                        resetListPadding();
                    }
                    hintView.setVisibility(View.GONE);
                    break;
                }
            }

            getSuperActivity().hideLoading();

            // Both read the adapter items filled above; updateTreatedStatus returns at once
            // outside Default mode.
            updateTreatedStatus();
            updateSubmitButton();
        }
    }

    /**
     * AppRate decides on its own conditions whether to show; the submission counter that led here
     * at 3 is reset to 0 either way.
     */
    private void showRateDialog() {
        com.vorlonsoft.android.rate.AppRate.showRateDialogIfMeetsConditions(getSuperActivity());
        CacheManager.getInstance().setIntPref("showTreated", 0);
    }

    /**
     * Rebuilds the point list for the current mode from local data only, without network calls.
     * Group and Community modes fill missing points with 0 and sort by group or community points;
     * Default and OtherUser modes merge cached, stored and placeholder points inside a write
     * transaction.
     */
    private void refreshPoints() {
        this.getSuperActivity().hideLoading();

        if (mode == ShowRankingType.Group) {
            List<Point> groupPoints = new ArrayList<>();
            for (Participant participant : show.getParticipants()) {
                Point point = PointRepository.getInstance().findGroupPoint(show, group,
                                                                           participant);
                if (point == null) {
                    point = new Point();
                    point.setParticipantId(participant.getIdParticipant());
                    point.setPoints(0);
                }
                groupPoints.add(point);
            }
            Collections.sort(groupPoints, (o1, o2) -> compareByPointsDescending(o1, o2));
            applyItems(groupPoints);
            // applyItems fills the adapter's current list first so its checks read the new points;
            // setItemList then gives the adapter this list.
            pointsAdapter.setItemList(groupPoints);
            pointsAdapter.notifyDataSetChanged();
        } else if (mode == ShowRankingType.Community) {
            List<Point> groupPoints = new ArrayList<>();
            for (Participant participant : show.getParticipants()) {
                // With showAllParticipants false this reduces to skipping participants whose show
                // order is 99 or more; with it true nothing is skipped.
                if (!showAllParticipants && (
                    showAllParticipants || participant.getShowOrder() >= 99)) {
                    continue;
                }
                Point point = PointRepository.getInstance().findShowPoint(show, participant);
                if (point == null) {
                    point = new Point();
                    point.setParticipantId(participant.getIdParticipant());
                    point.setPoints(0);
                }
                groupPoints.add(point);
            }
            Collections.sort(groupPoints, (o1, o2) -> compareByCommunityPoints(o1, o2));
            applyItems(groupPoints);
            pointsAdapter.setItemList(groupPoints);
            pointsAdapter.notifyDataSetChanged();
        } else {
            final List<Point> points_list = new ArrayList<>();
            final RealmList<Participant> finalList = show.getParticipants();


            // A write transaction is needed because setMoved changes managed Participant objects.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(@NonNull Realm realm) {
                        for (Participant participant : finalList) {
                            Point point = PointRepository.getInstance().findProfilePoint(show, profile,
                                                                                         participant);
                            // Priority per participant: in Default mode, an unsent score cached
                            // under "<idShow>-<idParticipant>" wins unless it equals unsetPoints
                            // or -200; otherwise the stored point; otherwise a placeholder holding
                            // unsetPoints. Moved flags are rewritten only when the profile is the
                            // user's own.
                            String key = String.format("%s-%s", show.getIdShow(), participant.getIdParticipant());
                            int treated = CacheManager.getInstance().getIntPref(key);
                            if((mode == ShowRankingType.Default) && (treated != unsetPoints && treated != -200)) {
                                Point point_offline = new Point();
                                point_offline.setPoints(treated);
                                point_offline.setParticipantId(participant.getIdParticipant());
                                points_list.add(point_offline);
                                if (profile.equals(GroupRepository.getInstance().getMine())) {
                                    participant.setMoved(point_offline.getPoints() != unsetPoints);
                                }
                            } else if (point != null) {
                                points_list.add(point);
                                if (profile.equals(GroupRepository.getInstance().getMine())) {
                                    participant.setMoved(point.getPoints() != unsetPoints && point.getPoints() != -200);
                                }
                            } else {
                                Point emptyPoint = new Point();
                                emptyPoint.setPoints(unsetPoints);
                                emptyPoint.setParticipantId(participant.getIdParticipant());
                                points_list.add(emptyPoint);
                            }
                        }
                        // Highest first, so [-100, 12, 10] becomes [12, 10, -100] and unscored
                        // participants end up last.
                        Collections.sort(points_list, (o1, o2) -> compareByPointsDesc(o1, o2));

                        applyItems(points_list);
                        pointsAdapter.setItemList(points_list);
                        pointsAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception ee) {
                Log.d("ERROR", "err : " + ee);
            }

            // After the sort the top entry equals unsetPoints only if nothing scores above it, so
            // [12, 10, -100] marks the show sent and [-100, -100] clears the flag.
            if (show.getParticipants() != null && show.getParticipants().size() > 0 && points_list.size() == show.getParticipants().size() && mode == ShowRankingType.Default) {
                setSentToServer(points_list.get(0).getPoints() != unsetPoints);
            }

            // No participants hides both lists and shows the empty text; OtherUser mode with an
            // unscored top entry swaps the ranking list for the empty-ranking text.
            if (show.getParticipants() != null && show.getParticipants().isEmpty()) {
                dragList.setVisibility(View.GONE);
                rankingList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else if (mode == ShowRankingType.OtherUser && points_list.get(0).getPoints() == unsetPoints) {
                if (getContext() != null) {
                    emptyText.setText(getString(R.string.empty_ranking));
                }
                emptyText.setVisibility(View.VISIBLE);
                rankingList.setVisibility(View.GONE);
            }
        }

    }

    final int compareShowOrder(Point o1, Point o2) {
        return realm.where(Participant.class).equalTo("idParticipant", o1.getParticipantId()).findFirst().getShowOrder() - realm.where(Participant.class).equalTo("idParticipant", o2.getParticipantId()).findFirst().getShowOrder();
    }

    /**
     * Highest community points first: 30 against 20 gives 20 - 30 = -10, so the 30-point entry
     * sorts ahead.
     */
    private static int compareByCommunityPoints(Point o1, Point o2) {
        return o2.getCommunityPoints() - o1.getCommunityPoints();
    }

    /**
     * Highest points first; refreshPoints uses it for Group mode.
     */
    private static int compareByPointsDescending(Point o1, Point o2) {
        return o2.getPoints() - o1.getPoints();
    }

    /**
     * Same order as compareByPointsDescending; showPointsView uses it to sort the ranking adapter
     * before showing it.
     */
    private static int compareByPointsReversed(Point o1, Point o2) {
        return o2.getPoints() - o1.getPoints();
    }

    /**
     * Same order again, used for Default and OtherUser lists, which places unsetPoints entries
     * after any higher score.
     */
    private static int compareByPointsDesc(Point o1, Point o2) {
        return o2.getPoints() - o1.getPoints();
    }

    /**
     * Orders by official points from Realm, highest first, comparing the sign of the double
     * difference instead of casting it: 10.5 against 10.0 gives -0.5 and returns -1 rather than
     * truncating to 0.
     */
    private int compareOfficialPoints(Point o1, Point o2) {
        double diff = realm.where(Participant.class).equalTo("idParticipant", o2.getParticipantId()).findFirst().getOfficialPoints() -
                realm.where(Participant.class).equalTo("idParticipant", o1.getParticipantId()).findFirst().getOfficialPoints();
        if (diff < 0) {
            return -1;
        } else {
            return (diff > 0) ? 1 : 0;
        }
    }

    /**
     * Starts the server fetch for the current mode; each success stores the points locally and
     * calls refreshPoints, and the profile path also refreshes on errors so local data is still
     * drawn.
     */
    private void loadData() {
        // Group mode falls through to the community and profile loading below
        switch (mode) {
            case Group: {
                ApiManager.getInstance()
                        .getGroupPoints(show, group.getIdGroup(),
                                new ApiCallback(getSuperActivity()) {
                            public void onGroupPointsLoaded(List points) {
                                PointRepository.getInstance().saveGroupPoints(show, group, points);
                                refreshPoints();
                            }

                            @Override
                            public void onResponseHTTP(Object o) {
                                onGroupPointsLoaded((List) o);
                            }
                        });
            }
            case Community: {
                // Group mode arrives here as well, so this check keeps it from also requesting
                // community data.
                if (mode == ShowRankingType.Community) {
                    // The community spinner lives in the fragment layout and is hidden again when
                    // the data arrives.
                    if (rootView != null) {
                        loadingBar = (ProgressBar) rootView.findViewById(R.id.community_loading);
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.VISIBLE);
                        }
                    }
                    ApiManager.getInstance()
                        .getCommunity(show, new ApiCallback(getSuperActivity()) {
                            public void onCommunityLoaded(List points) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                                PointRepository.getInstance().saveShowPoints(show, points);
                                refreshPoints();
                            }

                            @Override
                            public void onResponseHTTP(Object o) {
                                onCommunityLoaded((List) o);
                            }
                        });
                }
            }
            case OtherUser:
            case Default: {
                // Without a profile these modes fetch nothing. otherUser tells the API whether the
                // requested profile differs from the logged-in one.
                if (profile != null) {
                    Boolean otherUser = false;
                    Profile userLogged = GroupRepository.getInstance().getMine();
                    if (!profile.getIdUser().equals(userLogged.getIdUser())) {
                        otherUser = true;
                    }
                    ApiManager.getInstance()
                        .getPoints(show, profile.getIdUser(), otherUser,
                                   new ApiCallback(getSuperActivity()) {
                                       // Deletes this profile's stored point for each participant
                                       // of the show, so points the server no longer returns don't
                                       // remain; deleteFromRealm must run inside the write
                                       // transaction opened by onPointsLoaded.
                                       private void deleteStalePoints(Realm realm) {
                                           for (Participant participant : show.getParticipants()) {
                                               Point point_official = PointRepository.getInstance().findProfilePoint(show, profile,
                                                                                                                     participant);
                                               if (point_official != null) {
                                                   point_official.deleteFromRealm();
                                               }
                                           }
                                       }

                                       public void onPointsLoaded(List points) {
                                           try (Realm realm = Realm.getDefaultInstance()) {
                                               realm.executeTransaction(real -> deleteStalePoints(real));
                                           } catch (Exception ee) {
                                               Log.d("ERROR", "err : " + ee);
                                           }
                                           PointRepository.getInstance().saveProfilePoints(show,
                                                                                           profile, points);
                                           refreshPoints();
                                       }

                                       @Override
                                       public void onErrorFunctional(VolleyError errorHttp) {
                                           super.onErrorFunctional(errorHttp);
                                           refreshPoints();
                                       }

                                       @Override
                                       public void onErrorFunctionalJSON(GenericResponse error) {
                                           super.onErrorFunctionalJSON(error);
                                           refreshPoints();
                                       }

                                       @Override
                                       public void onResponseHTTP(Object o) {
                                           onPointsLoaded((List) o);
                                       }
                                   });
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * OK sends the reset request through onResetConfirmed; Cancel just dismisses.
     */
    private void showResetDialog() {
        new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(getString(
                R.string.reset)).setMessage(getString(R.string.reset_points_confirm)).setPositiveButton(
                android.R.string.ok, (dialog, which) -> {
                    onResetConfirmed(dialog, which);
                }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dismissDialog(dialog, which);
                }).create().show();
    }

    /**
     * Sends the reset request for the show and hands the dialog to ResetPointsCallback together
     * with this fragment and the activity.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        ApiManager.getInstance().resetPoints(show,
                                             new ResetPointsCallback(this, this.getSuperActivity(), dialog));
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Removes the 72 dp top padding that finishIntro and the first intro step put on the scroll
     * container while the hint is shown.
     */
    private void resetListPadding() {
        if (dragList != null) {
            dragList.setPadding(0, 0, 0, 0);
            scrollContainer.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Colors first: red when the show is marked sent and all are scored, the active green pair
     * when all are scored, the default green otherwise. The text and adapter flags follow only
     * when the drag list is showing.
     */
    private void updateSubmitButton() {
        if (getContext() != null) {
            if (hasAnyTreated() && allParticipantsScored()) {
                ButtonStyler.styleButton(getSuperActivity(), actionButton,
                        getContext().getResources().getColor(R.color.red_f45757),
                        getResources().getColor(R.color.white_colour));
            } else if (allParticipantsScored()) {
                ButtonStyler.styleButton(getSuperActivity(), actionButton,
                        getContext().getResources().getColor(R.color.green_black),
                        getResources().getColor(R.color.green_5ec900));
            } else
                ButtonStyler.styleButton(getSuperActivity(), actionButton,
                        getContext().getResources().getColor(R.color.green_94ce33),
                        getResources().getColor(R.color.white));
        }

        // While the ranking list is visible the button invites going back to dragging; otherwise
        // the official-results state and the adapter's all-treated flag are cleared before being
        // recomputed.
        if (rankingList.isShown()) {
            actionButton.setText(R.string.dragPositions);
        } else {
            officialResultButton.setActivated(false);
            pointsAdapter.allParticipantsTreated = false;

            // Sent and all scored with unsent changes gives the send text in active colors; sent
            // and all scored without changes gives the treated text and sets
            // allParticipantsTreated; any other state gives the send text.
            if (hasAnyTreated() && allParticipantsScored()) {
                if (isSubmitAllowed()) {
                    actionButton.setText(R.string.sendPositions);
                    if (getContext() != null) {
                        ButtonStyler.styleButton(getSuperActivity(), actionButton,
                                getContext().getResources().getColor(R.color.green_black),
                                getResources().getColor(R.color.green_5ec900));
                    }
                } else {
                    actionButton.setText(R.string.pointsTreated);
                    pointsAdapter.allParticipantsTreated = true;
                }
            } else {
                actionButton.setText(R.string.sendPositions);
            }
            pointsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Default mode only. Writes a treated flag for this show under its displayed title, then
     * recomputes a flag for its whole year from the flags of every local Show of that year.
     */
    final void updateTreatedStatus() {
        if (mode != ShowRankingType.Default) {
            return;
        }

        // Participants with a show order below 99 count only once they have points
        List<String> treated = new ArrayList<>();
        for (Point point : pointsAdapter.getItems()) {
            final Participant par = realm.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
            if (par.getShowOrder() >= 99 || point.getPoints() != unsetPoints) {
                treated.add(point.getParticipantId());
            }
        }
        // Needs one treated entry per participant and at least one participant, so a show without
        // participants never counts as treated.
        boolean allTreated = treated.size() == show.getParticipants().size() && !show.getParticipants().isEmpty();
        CacheManager.getInstance().setShowTreated(show.getDisplayedTitle(), allTreated);
        Log.e("TREATED", ">>>>>>>>>>>>> [" + show.getDisplayedTitle() + "] = " + (allTreated ? "YYEESS" : "NO"));

        // Restarted from true for the year: a single Show of the same year whose displayed-title
        // flag is unset makes the year untreated.
        allTreated = true;

        RealmResults<Show> list = realm.where(Show.class)
            .equalTo("year", show.getYear())
            .findAll();
        for (Show item : list) {
            if (!CacheManager.getInstance().isShowTreated(item.getDisplayedTitle())) {
                allTreated = false;
                break;
            }
        }

        Log.e("TREATED", ">>>>>>>>>>>>> [" + show.getYear() + "] = " + (allTreated ? "YYEESS" : "NO"));

        CacheManager.getInstance().setShowTreated(show.getYear(), allTreated);
    }

    /**
     * Stored under "hasChanges.<idShow>"; isSubmitAllowed reads changes through
     * CacheManager.hasChanges. The button is restyled at once.
     */
    private void setHasChanges(boolean hasChanges) {
        CacheManager.getInstance().setBooleanPref(String.format("hasChanges.%s", show.getIdShow()),
                                                  hasChanges);
        updateSubmitButton();
    }

    private boolean isSubmitAllowed() {
        return CacheManager.getInstance().hasChanges(show);
    }

    /**
     * Stored under "sentToServer.<idShow>" and followed by a button restyle, as with
     * setHasChanges.
     */
    final void setSentToServer(boolean sentToServer) {
        CacheManager.getInstance().setBooleanPref(String.format("sentToServer.%s", show.getIdShow()),
                                                  sentToServer);
        updateSubmitButton();
    }

    /**
     * Same count as updateTreatedStatus without writing anything: participants with show order 99
     * or more count as scored whatever their points. Example: three participants, one still at
     * -100 with order 5, gives 2 of 3 and false; with order 99 it gives true.
     */
    private boolean allParticipantsScored() {
        List<String> treated = new ArrayList<>();
        for (Point point : pointsAdapter.getItems()) {
            final Participant par = realm.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
            if (par.getShowOrder() >= 99 || point.getPoints() != unsetPoints) {
                treated.add(point.getParticipantId());
            }
        }
        return treated.size() == show.getParticipants().size() && !show.getParticipants().isEmpty();
    }

    /**
     * Collapses the hint from its measured height to 0 over 300 ms; updateHintHeight applies each
     * step.
     */
    private void animateHideHint() {
        ValueAnimator animator = ValueAnimator.ofInt(hintView.getMeasuredHeight(), 0);
        animator.addUpdateListener((animation) -> updateHintHeight(animation));
        animator.setDuration(300);
        animator.start();
    }

    /**
     * At the final value 0 the hint is cleared the same way as the other hide paths, padding
     * included.
     */
    private void updateHintHeight(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        ViewGroup.LayoutParams params = hintView.getLayoutParams();
        params.height = value;
        hintView.setLayoutParams(params);
        if (value == 0) {
            if (hintView.getAnimation() != null) {
                hintView.getAnimation().cancel();
                hintView.setAnimation(null);
                resetListPadding();
            }
            hintView.setBackground(null);
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the animated left margin to the group banner's shape view, keeping its other
     * margins.
     */
    private void slideMenuMargin(RelativeLayout.LayoutParams params, ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        params.setMargins(value, params.topMargin, params.rightMargin, params.bottomMargin);
        groupBanner.shapeView.setLayoutParams(params);
    }

    // An item can only be placed at most one position after the last moved one (the dragged one aside)
    private boolean canMoveTo(int index) {
        // The index being checked is skipped in the scan. Example: six items with indexes 0, 1 and
        // 3 moved: checking 3 gives lastMoved 1, so 3 <= 2 fails; checking 2 passes.
        int lastMoved = -1;
        for (int i = 0; i < pointsAdapter.getItems().size(); i++) {
            Point point = pointsAdapter.getItems().get(i);
            final Participant par = realm.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
            if (par.isMoved() && i != index) {
                lastMoved = i;
            }
        }
        return index <= lastMoved + 1;
    }

    /**
     * The container is added to the activity's container view so it gets laid out; the pre-draw
     * listener then fires once, captures it, shares it and removes it.
     */
    private void shareLayoutAsImage(final RelativeLayout container) {
        container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                container.getViewTreeObserver().removeOnPreDrawListener(this);

                // The bitmap is square, width by width, and filled white before the view draws
                // onto it.
                snapshot = Bitmap.createBitmap(container.getWidth(), container.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(snapshot);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(snapshot, 0, 0, null);
                container.draw(canvas);

                shareImage();

                getSuperActivity().getContainerView().removeView(container);
                getSuperActivity().hideLoading();
                // Returning false cancels this drawing pass, so the temporary share view is
                // captured without being drawn to the screen.
                return false;
            }
        });

        getSuperActivity().getContainerView().addView(container);
    }

    /**
     * Saves snapshot as a PNG in the shared pictures collection and, if a Uri was obtained, opens
     * the system share sheet for it.
     */
    private void shareImage() {
        Uri bmpUri;
        String image_filename = "IMG_" + System.currentTimeMillis() + ".png";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DISPLAY_NAME, image_filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // IS_PENDING hides the row from other apps until the PNG is fully written and the flag
            // is reset to 0 below.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = getSuperActivity().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            bmpUri = null;
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                    bmpUri = uri;
                } catch (IOException e) {
                    // not written: the row stays pending, so nothing is published or shared
                }
            }
        } else {
            // Before Android 10, writing to shared storage needs WRITE_EXTERNAL_STORAGE; without
            // it the request is launched and handlePermissionResult calls shareImage again when
            // granted, reusing the stored snapshot.
            if (ContextCompat.checkSelfPermission(getSuperActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                shareLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
            String path = MediaStore.Images.Media.insertImage(
                getSuperActivity().getContentResolver(),
                snapshot,
                image_filename,
                null
            );
            // insertImage returns null when it cannot store the image, which leaves bmpUri null
            // and skips sharing.
            bmpUri = path != null ? Uri.parse(path) : null;
        }


        if (bmpUri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.setType("image/png");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getSuperActivity().startActivity(shareIntent);
        }
    }


    // *********************************************************************************************
    // Event handling
    // *********************************************************************************************

    private void handlePermissionResult(Boolean isGranted) {
        // Result of the storage permission request launched from shareImage: granted retries the
        // share, denied shows a message.
        if (isGranted) {
            shareImage();
        } else {
            AlertDialog permissionDeniedDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.permission_denied_msg)
                .create();
            permissionDeniedDialog.show();
        }
    }

    private void onMenuClick(View v) {
        showMenuDialog();
    }

    private void onHelpClick(View v) {
        ((ShowActivity) getSuperActivity()).toggleEndDrawer();
    }

    // Submit button

    private void onSubmitClick(View v) {
        // The submit button sends from the same method that switches views; showPointsView refuses
        // to proceed until all participants are scored.
        showPointsView(true);
    }

    private void onOfficialResultClick(View v) {
        // Activation must come first because showPointsView checks it: with it set, showPointsView
        // takes the ranking branch, sorts by points and skips sending, and the official-points
        // sort below then sets the final order.
        officialResultButton.setActivated(true);
        showPointsView(false);
        Collections.sort(rankingAdapter.getItems(), (o1, o2) -> compareOfficialPoints(o1, o2));
        rankingAdapter.setOfficialResultActivated(isOfficialResultActivated());
        avatarImage = rootView.findViewById(R.id.avatar_image);
        final TextView nameText = rootView.findViewById(R.id.text_name);

        // The button was activated just above, so this branch switches the header to the official
        // results title and hides the next arrow, bubble, hint, content and footer.
        if (isOfficialResultActivated() == true) {
            rootView.findViewById(R.id.avatar_image_right).setVisibility(View.GONE);
            rootView.findViewById(R.id.avatar_image_bubble).setVisibility(View.GONE);
            if (hintView.getAnimation() != null) {
                hintView.getAnimation().cancel();
                hintView.setAnimation(null);
                resetListPadding();
            }
            hintView.setVisibility(View.GONE);
            avatarImage.setDefaultImageResId(R.drawable.disc_general_placeholder);
            avatarImage.setErrorImageResId(R.drawable.disc_general_placeholder);
            ImageLoader.loadImage(getSuperActivity(), avatarImage, "");
            nameText.setTextColor(getResources().getColor(R.color.black));
            nameText.setText(R.string.official_result_TV);
            contentLayout.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.avatar_image_right).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.avatar_image_bubble).setVisibility(View.VISIBLE);
            avatarImage.setDefaultImageResId(R.drawable.ic_avatar_placeholder_icon);
            ImageLoader.loadImage(getSuperActivity(), avatarImage, profile.getAvatar());
            nameText.setText(profile.getName());
        }
    }

    public boolean isOfficialResultActivated() {
        // The button's activated state is the official-results flag; updateSubmitButton clears it
        // whenever the drag list is showing.
        return officialResultButton.isActivated();
    }

    /**
     * Cross-fades between the drag list and the ranking list. From the submit button, an
     * incomplete ranking only shows a warning banner. Showing the ranking also sends the scored
     * points when everything is scored, unsent changes exist and official results are off.
     */
    final void showPointsView(boolean fromSubmitButton) {

        boolean scoredAll = allParticipantsScored();
        if (fromSubmitButton == true) {
            if (scoredAll == false) {
                ((ShowActivity) getSuperActivity()).showStatusBanner(BannerType.WARNINGNOTSENT);
                return;
            }
        }

        // Ranking visible and official results off: bring the drag list back, fading it in while
        // the ranking fades out, and hide the ranking once the fade ends.
        if (rankingList.isShown() == true && officialResultButton.isActivated() == false) {
            if(officialResultButton.isActivated() == false){
                dragList.setVisibility(View.VISIBLE);
            } else {
                rankingList.setVisibility(View.VISIBLE);
            }
            // An empty points list gets the hint back so the screen shows what to do.
            if (pointsAdapter.getItems().isEmpty()) {
                hintView.setVisibility(View.VISIBLE);
            }

            ObjectAnimator inAnimator = ObjectAnimator.ofFloat(dragList, View.ALPHA, 1.0f);
            ObjectAnimator outAnimator = ObjectAnimator.ofFloat(rankingList, View.ALPHA, 0.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(inAnimator, outAnimator);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (officialResultButton.isActivated() == false) {
                        rankingList.setVisibility(View.GONE);
                    }
                    updateSubmitButton();
                }
            });
            animatorSet.start();

        } else {
            // The ranking is resorted by points before being shown, since the drag order may
            // differ from the last ranking order.
            Collections.sort(rankingAdapter.getItems(),
                    (o1, o2) -> compareByPointsReversed(o1, o2));
            rankingAdapter.notifyDataSetChanged();
            rankingList.setVisibility(View.VISIBLE);
            if (hintView.getAnimation() != null) {
                hintView.getAnimation().cancel();
                hintView.setAnimation(null);
                resetListPadding();
            }
            hintView.setBackground(null);
            hintView.setVisibility(View.GONE);

            ObjectAnimator inAnimator = ObjectAnimator.ofFloat(dragList, View.ALPHA, 0.0f);
            ObjectAnimator outAnimator = ObjectAnimator.ofFloat(rankingList, View.ALPHA, 1.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(inAnimator, outAnimator);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dragList.setVisibility(View.GONE);
                    updateSubmitButton();
                }
            });
            animatorSet.start();

            // Sending needs all scored and unsent changes; already sent rankings only switch
            // views.
            if (scoredAll == true) {
                // If not allowed to send, return without sending
                if (isSubmitAllowed() == false) {
                    return;
                }
                List<String> participantIds = new ArrayList<>();
                List<String> values = new ArrayList<>();
                // Only scored participants are sent, in list order, formatted with Locale.US so
                // digits stay ASCII; [12, 10, -100] sends two ids with values "12" and "10".
                for (Point point : pointsAdapter.getItems()) {
                    if (point.getPoints() != unsetPoints) {
                        participantIds.add(point.getParticipantId());
                        values.add(String.format(Locale.US,"%d", point.getPoints()));
                    }
                }
                if (officialResultButton.isActivated() == false) {
                    ApiManager.getInstance()
                            .sendPoints(values, participantIds, show,
                                        new ApiCallback(getSuperActivity()) {
                                            @Override
                                            public void onErrorFunctional(VolleyError errorHttp) {
                                                super.onErrorFunctional(errorHttp);
                                                ((ShowActivity) getSuperActivity()).showStatusBanner(BannerType.NOINTERNET);
                                            }

                                            @Override
                                            public void onErrorFunctionalJSON(GenericResponse error) {
                                                super.onErrorFunctionalJSON(error);
                                                ((ShowActivity) getSuperActivity()).showStatusBanner(BannerType.NOINTERNET);
                                            }

                                            @Override
                                            public void onResponseHTTP(Object o) {
                                                onResponseHTTP((GenericResponse) o);
                                            }

                                            // On success the cached "<idShow>-<idParticipant>"
                                            // scores are removed so refreshPoints reads the server
                                            // points, and the success banner shows.
                                            public void onResponseHTTP(GenericResponse response) {
                                                if (response.isOK()) {
                                                    for (Point point : pointsAdapter.getItems()) {
                                                        final Participant par = Realm.getDefaultInstance().where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                                                        String key = String.format("%s-%s", show.getIdShow(), par.getIdParticipant());
                                                        CacheManager.getInstance().removePref(key);
                                                    }


                                                    ((ShowActivity) getSuperActivity()).showStatusBanner(
                                                            BannerType.SUCCESS);
                                                    // Counts successful submissions; reaching 3 shows
                                                    // the rate dialog, which resets the counter to 0.
                                                    CacheManager.getInstance()
                                                            .setIntPref("showTreated",
                                                                        CacheManager.getInstance()
                                                                                .getIntegerPref(
                                                                                        "showTreated")
                                                                                + 1);
                                                    if (CacheManager.getInstance()
                                                            .getIntegerPref(
                                                                    "showTreated") ==
                                                            3) {
                                                        showRateDialog();
                                                    }
                                                    // Order matters: changes are cleared and the show
                                                    // marked sent before the treated flags are
                                                    // recomputed and the points reloaded from the
                                                    // server.
                                                    setHasChanges(false);
                                                    setSentToServer(true);
                                                    updateTreatedStatus();
                                                    loadData();
                                                }
                                            }
                                        });
                }
            }
        }
    }
    /**
     * Fetches the bookmarks and, if the adapter exists, pushes them in; otherwise setupViews
     * passes the stored list to the new adapter.
     */
    private void loadBookmarks() {
        ApiManager.getInstance()
                .getBookmarks(
                        new ApiCallback(getSuperActivity()) {
                            @Override
                            public void onResponseHTTP(Object o) {
                                onBookmarksLoaded((List) o);
                            }

                            public void onBookmarksLoaded(List bookmarks) {
                                ShowPointsFragment.this.bookmarks = bookmarks;
                                if (pointsAdapter != null) {
                                    pointsAdapter.setBookmarks(bookmarks);
                                    pointsAdapter.notifyDataSetChanged();
                                }
                            }


                        });
    }

    // *********************************************************************************************
    // Android lifecycle
    // *********************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores show, profile and group either from the saved state or, on a fresh start, from
        // ShowActivity and the arguments, then picks the mode.
        super.onCreate(savedInstanceState);
        // Opened here and closed in onDestroy; every realm.where lookup in this class depends on
        // it.
        realm = Realm.getDefaultInstance();
        if (savedInstanceState != null) {
            String showId = savedInstanceState.getString(ShowActivity.EXTRA_SHOW);
            show = realm.where(Show.class).equalTo("idShow", showId).findFirst();

            this.profileId = savedInstanceState.getString(ARG_PROFILE);
            profile = realm.where(Profile.class).equalTo("idUser", profileId).findFirst();

            isFirst = savedInstanceState.getBoolean(ARG_IS_FIRST);
            isCommunity = savedInstanceState.getBoolean(ARG_IS_COMMUNITY);
            String groupId = savedInstanceState.getString(ARG_GROUP);
            // An empty or missing group id falls back to the GroupMe id, which builds an unmanaged
            // Group with an empty user list from the GroupMe's name and id.
            if (groupId != null && !groupId.equals("")) {
                group = realm.where(Group.class).equalTo("idGroup", groupId).findFirst();
            } else {
                String groupMeId = savedInstanceState.getString(ShowActivity.EXTRA_GROUP_ME_ID);
                groupMe = realm.where(GroupMe.class).equalTo("idGroup", groupMeId).findFirst();
                if (groupMe != null) {
                    group = new Group();
                    group.setGroupName(groupMe.getGroupName());
                    group.setIdGroup(groupMe.getIdGroup());
                    group.setUsers(new RealmList<>());
                }
            }
            // Position is read from the arguments even on restore, since onSaveInstanceState does
            // not save it.
            position = getArguments().getInt(ARG_POSITION);

        } else {
            show = ((ShowActivity) getSuperActivity()).getShow();

            String profileId = getArguments().getString(ARG_PROFILE);
            this.profileId = profileId;
            profile = realm.where(Profile.class).equalTo("idUser", profileId).findFirst();

            isFirst = getArguments().getBoolean(ARG_IS_FIRST);
            isLast = getArguments().getBoolean(ARG_IS_LAST);
            isCommunity = getArguments().getBoolean(ARG_IS_COMMUNITY);
            String groupId = getArguments().getString(ARG_GROUP);
            if (groupId != null && !groupId.equals("")) {
                group = realm.where(Group.class).equalTo("idGroup", groupId).findFirst();
            } else {
                String groupMeId = getArguments().getString(ShowActivity.EXTRA_GROUP_ME_ID);
                groupMe = realm.where(GroupMe.class).equalTo("idGroup", groupMeId).findFirst();
                if (groupMe != null) {
                    group = new Group();
                    group.setGroupName(groupMe.getGroupName());
                    group.setIdGroup(groupMe.getIdGroup());
                    group.setUsers(new RealmList<>());
                }
            }
            position = getArguments().getInt(ARG_POSITION);
        }
        // Order of checks: community flag, then any group, then a profile other than the user's
        // own, then Default. Example: a profile factory with the user's own profile gives Default
        // mode and starts loading bookmarks.
        if (isCommunity) {
            mode = ShowRankingType.Community;
        } else if (group != null) {
            mode = ShowRankingType.Group;
        } else if (profile != null && !profile.equals(GroupRepository.getInstance().getMine())) {
            mode = ShowRankingType.OtherUser;
        } else {
            mode = ShowRankingType.Default;
            loadBookmarks();
        }


        // Registered during creation, as launchers must be registered before the fragment is
        // started; shareImage launches it and handlePermissionResult receives the answer.
        shareLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), result -> handlePermissionResult((Boolean) result));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setupViews needs this rootView and the state resolved in onCreate, so it runs right
        // after inflation.
        rootView = inflater.inflate(R.layout.fragment_points, container, false);
        setupViews();

        return rootView;
    }

    /**
     * Called by EventBus while registered between onResume and onPause: SHARE shares the current
     * ranking, LOADED reloads points for the mode.
     */
    public void onEvent(ShowEvent event) {
        if (event.getType() == ShowEvent.ShowEventType.SHARE) {
            shareResults();
        } else if (event.getType() == ShowEvent.ShowEventType.LOADED) {
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onCreate; managed objects read through it cannot be used
        // afterwards.
        realm.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume so events only reach a
        // visible fragment.
        AudioPlayer.getInstance().pause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register at start to receive share event
        EventBus.getDefault().register(this);

        // When the user's own point for the first participant is already stored, local data is
        // drawn first and then refreshed from the server; otherwise only the server fetch runs.
        if (show.isValid() && show.getParticipants() != null &&
            show.getParticipants().size() > 0) {
            if (PointRepository.getInstance()
                    .findProfilePoint(show, profile, show.getParticipants()
                                              .first()) != null) {
                refreshPoints();
                loadData();
            } else {
                loadData();
            }
        }



        // The intro starts at step 1 until CacheManager records it as shown, which finishIntro
        // does.
        if (!CacheManager.getInstance().getIntro()) {
            introStep = 1;
            showIntroStep();
            introPending = true;
        }
        loadBookmarks();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only ids and flags are saved; onCreate reloads the objects from Realm by these ids.
        if (show.isValid()) {
            outState.putString(ShowActivity.EXTRA_SHOW, show.getIdShow());
        }
        if (profile != null) {
            outState.putString(ARG_PROFILE, profile.getIdUser());
        }
        outState.putBoolean(ARG_IS_FIRST, isFirst);
        outState.putBoolean(ARG_IS_COMMUNITY, isCommunity);
        if (group != null && group.isValid()) {
            outState.putString(ARG_GROUP, group == null ? null : group.getIdGroup());
        }
    }

    /**
     * Undoes showIntroStep: re-enables the controls, hides every intro layer, resets the adapter's
     * step, restyles the button and records the intro as shown.
     */
    public void finishIntro() {
        officialResultButton.setEnabled(true);
        helpButton.setEnabled(true);
        dragList.setEnabled(true);
        rankingList.setEnabled(true);
        actionButton.setEnabled(true);
        menuButton.setEnabled(true);

        introStepOneLayout.setVisibility(View.GONE);
        introStepTwoLayout.setVisibility(View.GONE);
        introStepThreeLayout.setVisibility(View.GONE);
        introHintLayoutOne.setVisibility(View.GONE);
        introHintLayoutTwo.setVisibility(View.GONE);
        introHintLayoutThree.setVisibility(View.GONE);
        introOverlayBottom.setVisibility(View.GONE);
        introOverlayTop.setVisibility(View.GONE);
        pointsAdapter.setCurrentIntroStep(0);
        pointsAdapter.notifyDataSetChanged();
        updateSubmitButton();
        CacheManager.getInstance().setIntroShown();
        if (!anyMoved) {

            hintView.setVisibility(View.VISIBLE);
            hintView.setBackground(getSuperActivity().getResources().getDrawable(R.drawable.rounded_rectangle_shape));
            hintView.setAlpha(1);

            // 72 dp of top padding pushes the list below the hint; on a density of 2.0 that is 144
            // px. resetListPadding removes it.
            float dpValue = 72;
            float pixels = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dpValue,
                    getSuperActivity().getResources().getDisplayMetrics()
            );

            scrollContainer.setPadding(0, (int) pixels, 0, 0);
        }
    }

    /**
     * Disables the controls and hides every page and hint before drawing the page for introStep,
     * so only one step's layers are visible.
     */
    public void showIntroStep() {
        officialResultButton.setEnabled(false);
        helpButton.setEnabled(false);
        dragList.setEnabled(false);
        rankingList.setEnabled(false);
        actionButton.setEnabled(false);
        menuButton.setEnabled(false);

        introStepOneLayout.setVisibility(View.GONE);
        introStepTwoLayout.setVisibility(View.GONE);
        introStepThreeLayout.setVisibility(View.GONE);
        introHintLayoutOne.setVisibility(View.GONE);
        introHintLayoutTwo.setVisibility(View.GONE);
        introHintLayoutThree.setVisibility(View.GONE);

        introTitle = (TextView) getSuperActivity().findViewById(R.id.intro_title);

        pointsAdapter.setCurrentIntroStep(introStep);
        pointsAdapter.notifyDataSetChanged();

        // From step 2 on the drag hint leaves the screen and the list padding goes with it.
        if (introStep == 2) {
            hintView.setVisibility(View.GONE);
            resetListPadding();
        }

        // The last page shows all three hints and pages without overlays and shows the button as
        // it looks after loading.
        if (introStep == 5) {
            introTitle.setText(Html.fromHtml(getString(R.string.intro_android_title_5)));
            introTextTwo = (TextView) getSuperActivity().findViewById(R.id.intro_text_two);
            introTextTwo.setText(Html.fromHtml(getString(R.string.intro_android_text_2)));
            introHintLayoutTwo.setVisibility(View.VISIBLE);
            introStepTwoLayout.setVisibility(View.VISIBLE);
            introTextThree = (TextView) getSuperActivity().findViewById(R.id.intro_text_three);
            introTextThree.setText(Html.fromHtml(getString(R.string.intro_android_text_3)));
            introHintLayoutThree.setVisibility(View.VISIBLE);
            introStepThreeLayout.setVisibility(View.VISIBLE);
            introHintLayoutOne.setVisibility(View.VISIBLE);

            introOverlayBottom.setVisibility(View.GONE);
            introOverlayTop.setVisibility(View.GONE);
            updateSubmitButton();
            actionButton.setText(R.string.sendPositions);
            introStepOneLayout.setVisibility(View.VISIBLE);

        } else if (introStep == 4) {
            // Step 4 keeps only the top overlay and shows the submit button in its active colors.
            introTitle.setText(Html.fromHtml(getString(R.string.intro_android_title_4)));
            introOverlayBottom.setVisibility(View.GONE);
            introOverlayTop.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.sendPositions);

            ButtonStyler.styleButton(getSuperActivity(), actionButton,
                    getResources().getColor(R.color.green_black),
                    getResources().getColor(R.color.green_5ec900));
            introStepOneLayout.setVisibility(View.VISIBLE);
        } else if (introStep == 3) {
            // Steps 2 and 3 change only the title; both overlays and page one stay.
            introTitle.setText(Html.fromHtml(getString(R.string.intro_android_title_3)));

            introOverlayBottom.setVisibility(View.VISIBLE);
            introOverlayTop.setVisibility(View.VISIBLE);
            introStepOneLayout.setVisibility(View.VISIBLE);
        } else if (introStep == 2) {
            introTitle.setText(Html.fromHtml(getString(R.string.intro_android_title_2)));

            introOverlayBottom.setVisibility(View.VISIBLE);
            introOverlayTop.setVisibility(View.VISIBLE);
            introStepOneLayout.setVisibility(View.VISIBLE);
        } else {
            // Step 1 and any other value show the first title and the hint, with the 72 dp padding
            // that finishIntro also uses.
            introTitle.setText(Html.fromHtml(getString(R.string.intro_android_title_1)));
            introOverlayBottom.setVisibility(View.VISIBLE);
            introOverlayTop.setVisibility(View.VISIBLE);
            introStepOneLayout.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            hintView.setBackground(getSuperActivity().getResources().getDrawable(R.drawable.rounded_rectangle_shape));
            hintView.setAlpha(1);

            float dpValue = 72;
            float pixels = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dpValue,
                    getSuperActivity().getResources().getDisplayMetrics()
            );

            scrollContainer.setPadding(0, (int) pixels, 0, 0);
        }
    }

    /**
     * A MetricAffectingSpan, so the font is applied both when text is measured and when it is
     * drawn, keeping line metrics consistent with the glyphs.
     */
    private static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    /**
     * The actions menu; which is the tapped item's index in R.array.actions.
     */
    public void showMenuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.actions).setItems(R.array.actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A national selection or a show with 10 or fewer participants shares the ranking
                // capture at once for item 0; item 0 otherwise opens the share options. Items 1
                // and 2 reset points or restart the intro in either case.
                if ((show.getIsNationalSelection() == 1 || show.getParticipants().size() <= 10) && which == 0) {
                    int size = DensityUtils.dpToPx(getSuperActivity(), 40);
                    rankingAdapter.setCapture(true);
                    rankingAdapter.notifyDataSetChanged();

                    Bitmap bitmap = ButtonStyler.captureListView(rankingList, 10, size);
                    ShareView imageShareView = new ShareView(getSuperActivity(), show.getDisplayedTitleForShare(), group, isCommunity, bitmap);
                    shareLayoutAsImage(imageShareView);
                } else {
                    if (which == 0) {
                        showShareDialog();
                    } else if (which == 1) {
                        showResetDialog();
                    } else if (which == 2) {
                        introStep = 1;
                        showIntroStep();
                    }
                }
            }
        });
        builder.create().show();
    }

    /**
     * Sets shareAsList before calling shareResults; indexes beyond 1 do nothing.
     */
    public void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.actions);
        builder.setItems(R.array.share_results, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    shareAsList = false;
                    shareResults();
                } else if (which == 1) {
                    shareAsList = true;
                    shareResults();
                }
            }
        });
        builder.create().show();
    }

    public void shareResults() {
        // The count comes from the animation wrapper set on the list, so an empty ranking shows
        // the share-empty message instead.
        if (rankingList.getAdapter().getCount() > 0) {
            getSuperActivity().showLoading();
            if (shareAsList) {
                LeaderboardShareView listShareView = new LeaderboardShareView(getSuperActivity(), show, pointsAdapter.getItems());
                shareLayoutAsImage(listShareView);
            } else {
                // Create the view that will be shared
                int size = DensityUtils.dpToPx(getSuperActivity(), 40);
                // The adapter is switched to capture mode and redrawn before captureListView takes
                // the list bitmap, with 10 and the 40 dp size as arguments.
                rankingAdapter.setCapture(true);
                rankingAdapter.notifyDataSetChanged();

                Bitmap bitmap = ButtonStyler.captureListView(rankingList, 10, size);
                ShareView imageShareView = new ShareView(getSuperActivity(), show.getDisplayedTitleForShare(), group, isCommunity, bitmap);
                shareLayoutAsImage(imageShareView);
            }
        } else {
            getSuperActivity().showMessage(getSuperActivity().getString(R.string.share_empty));
        }
    }

    @Override
    public void onClick(View v) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) groupBanner.shapeView.getLayoutParams();
        float dpValue = 40;
        float pixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                getResources().getDisplayMetrics()
        );

        ValueAnimator animator;
        if (params.leftMargin < 1) {
            int usersCount = group.getUsersProfiles().size();
            // The open width grows with the member count: 5 users give ceil(5 / 1.8) = 3, and at
            // density 2.0 that is 80 px times 3 minus 20, so 220 px.
            double containerSize = Math.ceil(usersCount / 1.8);
            animator = ValueAnimator.ofInt((int) (pixels * containerSize) - 20);
        } else {
            animator = ValueAnimator.ofInt(0);
        }
        animator.setDuration(200);
        animator.addUpdateListener((animation) -> slideMenuMargin(params, animation));
        animator.start();
    }
}

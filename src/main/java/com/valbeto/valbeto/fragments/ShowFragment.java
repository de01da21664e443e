/*
 * Shows one show's ranking inside ShowActivity in one of four modes: the signed-in user's own
 * editable top, another user's top, a group ranking or the community ranking, chosen in onCreate
 * from the arguments or saved state. Points are fetched through RequestManager and stored by
 * PointsHelper in Realm. sortPoints then reads them back, orders them and hands them to
 * showPoints, which fills a draggable PointsAdapter list and a read-only RankingAdapter list. In
 * the user's own mode, dragging a participant marks it moved and gives it position-based points,
 * cached per show and participant until onMyTop posts them. A five-step intro overlay, an
 * official-results toggle, avatar upload and sharing a rendered ranking image through MediaStore
 * complete the screen.
 */
package com.valbeto.valbeto.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.ShowActivity;
import com.valbeto.valbeto.adapters.PointsAdapter;
import com.valbeto.valbeto.adapters.RankingAdapter;
import com.valbeto.valbeto.constants.Constants;
import com.valbeto.valbeto.enums.BannerType;
import com.valbeto.valbeto.enums.ShowRankingType;
import com.valbeto.valbeto.events.ShowEvent;
import com.valbeto.valbeto.helpers.BitmapHelper;
import com.valbeto.valbeto.helpers.DeviceHelper;
import com.valbeto.valbeto.helpers.ImageLoaderHelper;
import com.valbeto.valbeto.helpers.MediaPlayerHelper;
import com.valbeto.valbeto.helpers.NetworkHelper;
import com.valbeto.valbeto.helpers.PointsHelper;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.models.groupsWS.Votes;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;
import com.valbeto.valbeto.requests.ESBResponseListener;
import com.valbeto.valbeto.utils.FileUtils;
import com.valbeto.valbeto.views.EditGroupRowView;
import com.valbeto.valbeto.views.ShareView;
import com.valbeto.valbeto.views.LeaderboardShareView;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.vorlonsoft.android.rate.AppRate;
import com.woxthebox.draglistview.DragListView;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShowFragment extends AbstractFragment<AbstractActivity> implements View.OnClickListener {


    private static final String TAG = "ShowFragment";
    /**
     * Request code for an activity started elsewhere with this fragment as target; when it returns
     * cancelled, onActivityResult leaves the screen through onBackPressed.
     */
    public static final int REQUEST_CODE = 1;
    /**
     * Camera and gallery request codes lead to the same upload path in onActivityResult. They
     * differ only in how the image Uri is obtained: the gallery returns it in the intent, while
     * the camera one is rebuilt from mPhotoFile.
     */
    public static final int REQUEST_CODE_PICTURE_CAMERA = 2;
    public static final int REQUEST_CODE_PICTURE_GALLERY = 3;

    /**
     * Realm-managed show. Its participants drive every list, and its id prefixes each
     * per-participant cache key of the form "showId-participantId".
     */
    private Show mShow;
    private Profile profile;
    /**
     * Last list passed to showPoints, kept as the full sorted set of points for the current mode.
     */
    private List<Point> allPoints;
    /**
     * File the camera app writes into. It is created just before the capture intent and read back
     * in onActivityResult to rebuild the FileProvider Uri, so it must survive until the result
     * arrives.
     */
    private File mPhotoFile;
    private NetworkImageView avatar;
    private RankingAdapter rankingAdapter;
    private String profileID;
    /**
     * Decided once in onCreate. requestPoints, sortPoints, showPoints and setupUI read it to pick
     * the request, the ordering and the visible controls.
     */
    private ShowRankingType mode;
    private Group mGroup;
    /**
     * Non-null only when the fragment was opened for a GroupMe. In that case mGroup is a locally
     * built Group carrying the same id and name.
     */
    private GroupMe mGroupMe;
    /**
     * Index into ProfileHelper's friends list of the next profile. When it equals the list size
     * there is no next friend, and setupUI hides the next arrow and avatar.
     */
    private int position;
    /**
     * isFirst hides the previous arrow and shows the shadow view. It is also required for the
     * official-results button to appear. isLast stops the next arrow from getting a click
     * listener.
     */
    private boolean isFirst;
    private boolean isLast;
    private boolean isCommunity;
    private Realm realm;
    private Button myTopButton;
    private TextView introTextView1;
    private TextView placeholderParticipants;
    private TextView introTextView2;
    private TextView introTextView3;
    private LinearLayout introView1;
    private LinearLayout introView2;
    private LinearLayout introView3;
    private RelativeLayout introNumberView1;
    private RelativeLayout introNumberView2;
    private RelativeLayout introNumberView3;
    private RelativeLayout videoTutoDragAndDropWrapper;
    private VideoView videoTutoDragAndDrop;
    private EditGroupRowView mHeaderGroupView;
    private View mHeaderShow;
    private ListView mRankListView;
    private DragListView mListView;
    /**
     * Asks for a runtime permission; its callback either writes out and shares bmp or explains the
     * refusal.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Toggle icon for hiding participants with show order 99 or above. showPoints makes it visible
     * only in community mode when such participants exist.
     */
    ImageView nqImageView;
    private PointsAdapter adapter;
    private SwingBottomInAnimationAdapter animationAdapter;
    private ImageButton shareButton;
    private ImageButton officialResultsButton;
    private ImageButton communityButton;
    private ProgressBar spinner;
    private LinearLayout dragLayout;
    /**
     * Filled asynchronously by refreshBookmarks, so it can still be null when setupUI creates the
     * PointsAdapter.
     */
    private List<Participant> bookmarks;

    /**
     * 0 means no intro is running; 1 to 5 are the intro steps, and tapping past 5 closes it. The
     * prev and next arrows act only at 0, so paging cannot happen during the intro.
     */
    private int currentIntroStep = 0;
    /**
     * Set when the intro starts in onResume. While true, showPoints leaves the drag header visible
     * even if a participant has already been moved.
     */
    private boolean showIntro = false;
    /**
     * Image produced by createShareImage and written out by startShareTop. The permission callback
     * calls startShareTop too, so it must be set before that callback fires.
     */
    private Bitmap bmp;
    /**
     * Records whether showPoints found a moved participant; closeIntro uses it to decide whether
     * the drag header comes back.
     */
    private boolean participantHasBeenMoved = false;

    /**
     * Point value meaning a participant is not ranked yet. sortPoints gives it to participants
     * without saved points, and the treated checks, the sent flag, posting and reset all test
     * against it.
     */
    private int minimumPoint = -100;
    private ConstraintLayout bottomBarLayout;

    private View bottomGrey;
    private View profileGrey;

    /**
     * Chosen in openShareDialog: false shares a screenshot of the ranking list, true renders the
     * whole leaderboard.
     */
    private boolean fullResult = false;

    /**
     * When false, sortPoints leaves participants with show order 99 or above out of the community
     * list.
     */
    private boolean showNQ = true;

    public ShowFragment() {
    }

    /**
     * Only the profile id goes into the arguments; onCreate looks the Profile up again in Realm
     * from that id.
     */
    public static ShowFragment newInstance(Profile profile, boolean isFirst, boolean isLast, int position) {
        ShowFragment f = new ShowFragment();
        // Supply index input as an argument.
        Bundle extras = new Bundle();
        extras.putString(Constants.BUNDLE_PROFILE, profile.getIdUser());
        extras.putBoolean(Constants.BUNDLE_IS_FIRST, isFirst);
        extras.putBoolean(Constants.BUNDLE_IS_LAST, isLast);
        extras.putInt(Constants.BUNDLE_POSITION, position);
        f.setArguments(extras);

        return f;
    }

    /**
     * Community mode needs no id; the flag alone makes onCreate choose ShowRankingType.Community.
     */
    public static ShowFragment newCommunityInstance() {
        ShowFragment f = new ShowFragment();
        // Supply index input as an argument.
        Bundle arguments = new Bundle();
        arguments.putBoolean(Constants.BUNDLE_IS_COMMUNITY, true);
        f.setArguments(arguments);
        return f;
    }

    /**
     * Stores only the group id; onCreate looks up the managed Group, and its presence selects
     * group mode.
     */
    public static ShowFragment newGroupInstance(Group group) {
        ShowFragment f = new ShowFragment();
        // Supply index input as an argument.
        Bundle arguments = new Bundle();
        arguments.putString(Constants.BUNDLE_GROUP, group.getIdGroup());
        f.setArguments(arguments);
        return f;
    }

    /**
     * Uses ShowActivity's GroupMe key, so onCreate takes the GroupMe branch and builds a Group
     * copy from it.
     */
    public static ShowFragment newGroupMeInstance(GroupMe group) {
        ShowFragment f = new ShowFragment();
        // Supply index input as an argument.
        Bundle arguments = new Bundle();
        arguments.putString(ShowActivity.BUNDLE_GROUP_ME_ID, group.getIdGroup());
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the fragment's lifetime; the sorting comparators and resetRates query through
        // this instance.
        realm = Realm.getDefaultInstance();
        // On restore, the same keys written by onSaveInstanceState are read back. A fresh start
        // takes the show from the host ShowActivity and everything else from the arguments.
        // Position comes from the arguments in both paths.
        if (savedInstanceState != null) {
            String idShow = savedInstanceState.getString(ShowActivity.BUNDLE_SHOW);
            mShow = realm.where(Show.class).equalTo("idShow", idShow).findFirst();
            profileID = savedInstanceState.getString(Constants.BUNDLE_PROFILE);
            profile = realm.where(Profile.class).equalTo("idUser", profileID).findFirst();
            isFirst = savedInstanceState.getBoolean(Constants.BUNDLE_IS_FIRST);
            isCommunity = savedInstanceState.getBoolean(Constants.BUNDLE_IS_COMMUNITY);
            // group is optional
            String group = savedInstanceState.getString(Constants.BUNDLE_GROUP);
            // A non-empty group id wins. Otherwise the GroupMe id is tried, and a missing id just
            // leaves both group fields null.
            if (group != null && !group.equals("")) {
                mGroup = realm.where(Group.class).equalTo("idGroup", group).findFirst();
            } else {
                String groupMeId = savedInstanceState.getString(ShowActivity.BUNDLE_GROUP_ME_ID);
                mGroupMe = realm.where(GroupMe.class).equalTo("idGroup", groupMeId).findFirst();
                if (mGroupMe != null) {
                    // The GroupMe is wrapped in an unmanaged Group with its name, its id and an
                    // empty user list, so group-mode code can read mGroup whichever way the
                    // fragment was opened.
                    mGroup = new Group();
                    mGroup.setGroupName(mGroupMe.getGroupName());
                    mGroup.setIdGroup(mGroupMe.getIdGroup());
                    mGroup.setUsers(new RealmList<>());
                }
            }
            position = getArguments().getInt(Constants.BUNDLE_POSITION);
        } else {
            mShow = ((ShowActivity) getSuperActivity()).getShow();
            profileID = getArguments().getString(Constants.BUNDLE_PROFILE);
            profile = realm.where(Profile.class).equalTo("idUser", profileID).findFirst();
            isFirst = getArguments().getBoolean(Constants.BUNDLE_IS_FIRST);
            isLast = getArguments().getBoolean(Constants.BUNDLE_IS_LAST);
            isCommunity = getArguments().getBoolean(Constants.BUNDLE_IS_COMMUNITY);
            // group is optional
            String group = getArguments().getString(Constants.BUNDLE_GROUP);
            if (group != null && !group.equals("")) {
                mGroup = realm.where(Group.class).equalTo("idGroup", group).findFirst();
            } else {
                String groupMeId = getArguments().getString(ShowActivity.BUNDLE_GROUP_ME_ID);
                mGroupMe = realm.where(GroupMe.class).equalTo("idGroup", groupMeId).findFirst();
                if (mGroupMe != null) {
                    mGroup = new Group();
                    mGroup.setGroupName(mGroupMe.getGroupName());
                    mGroup.setIdGroup(mGroupMe.getIdGroup());
                    mGroup.setUsers(new RealmList<>());
                }
            }
            position = getArguments().getInt(Constants.BUNDLE_POSITION);
        }

        // setup the mode
        if (isCommunity) {
            mode = ShowRankingType.Community;
        } else if (mGroup != null) {
            mode = ShowRankingType.Group;
        } else {
            if (!(profile.equals(ProfileHelper.getInstance().getMine()))) {
                mode = ShowRankingType.OtherUser;
            } else {
                mode = ShowRankingType.Default;

                // Bookmarks are fetched at creation only for the user's own ranking. onResume
                // fetches them again in every mode.
                refreshBookmarks();
            }
        }

        // The launcher is registered in onCreate, because AndroidX requires registration before
        // the fragment is started.
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        startShareTop();
                    } else {
                        // Explain to the user that the feature is unavailable because the
                        // features requires a permission that the user has denied.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.reject_permission).create().show();
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isValid guards against a show deleted from Realm since it was loaded; only ids are
        // written, never the objects.
        if (mShow.isValid()) {
            outState.putString(ShowActivity.BUNDLE_SHOW, mShow.getIdShow());
        }

        if (profile != null) {
            outState.putString(Constants.BUNDLE_PROFILE, profile.getIdUser());
        }
        outState.putBoolean(Constants.BUNDLE_IS_FIRST, isFirst);
        outState.putBoolean(Constants.BUNDLE_IS_COMMUNITY, isCommunity);

        if (mGroup != null && mGroup.isValid()) {
            // The id goes under the GroupMe key when the group came from a GroupMe, so onCreate
            // rebuilds the same kind of group after restore.
            outState.putString(mGroupMe != null ? ShowActivity.BUNDLE_GROUP_ME_ID : Constants.BUNDLE_GROUP, (mGroup == null) ? null : mGroup.getIdGroup());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits ShowEvent delivery to the time the
        // fragment is resumed.
        EventBus.getDefault().register(this);
        if (mShow.isValid() && mShow.getParticipants() != null && mShow.getParticipants().size() > 0) {
            // If this profile already has saved points for the first participant, the stored
            // ranking is drawn at once. requestPoints then refreshes it when the server answers.
            // Otherwise only the request runs.
            if (PointsHelper.getInstance().getUserSavedParticipantPointsForShow(mShow, this.profile, mShow.getParticipants().first()) != null) {
                sortPoints();
                requestPoints();
            } else {
                requestPoints();
            }
        }
        // The intro starts at step 1 until CacheManager records it as seen, which closeIntro does.
        if (!(CacheManager.getInstance().getIntro())) {
            currentIntroStep = 1;
            showIntro();
            showIntro = true;
        }

        refreshBookmarks();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any sound started through MediaPlayerHelper when the fragment leaves the screen.
        MediaPlayerHelper.getInstance().pause();
        // The registration check keeps unregister from running for a fragment that was never
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupUI relies on mode, mShow and the profile or group set in onCreate, so the view is
        // built only after them.
        mView = inflater.inflate(R.layout.activity_profile, container, false);
        setupUI();
        return mView;
    }

    // endregion Life cycle

    // region Helpers

    private void refreshBookmarks() {
        // When the response arrives after the adapter exists, the list is pushed into it and
        // redrawn. Earlier responses are only stored and reach the adapter when setupUI creates
        // it.
        RequestManager.getInstance().getBookmarksWithSuccess((new ESBResponseListener<List<Participant>>(getSuperActivity()) {

            @Override
            public void onResponseHTTP(List<Participant> response) {
                bookmarks = response;

                if (adapter != null) {
                    adapter.setBookmarks(bookmarks);
                    adapter.notifyDataSetChanged();
                }
            }
        }));
    }

    private void requestPoints() {

        // Picks the request by mode. Every success saves the response through PointsHelper and
        // ends in sortPoints, which rebuilds both lists from Realm.
        switch (mode) {
            case Group:
                RequestManager.getInstance().getGroupPointsForShow(mShow, mGroup.getIdGroup(), new ESBResponseListener<List<Point>>(getSuperActivity()) {
                    @Override
                    public void onResponseHTTP(List<Point> response) {
                        // Group points are saved under both the show and the group, which is what
                        // getGroupSavedParticipantPointsForShow reads back in sortPoints.
                        PointsHelper.getInstance().saveGroupPointsForShow(mShow, mGroup, response);
                        sortPoints();
                    }
                });
            case Community:
                if (mode == ShowRankingType.Community) {
                    if (mView != null) {
                        // The loader is looked up again here because setupUI does not keep it; the
                        // response hides it before sorting.
                        spinner = (ProgressBar) mView.findViewById(R.id.showLoader);
                        if(spinner != null) {
                            spinner.setVisibility(View.VISIBLE);
                        }
                    }
                    RequestManager.getInstance().getCommunityForShow(mShow, new ESBResponseListener<List<Point>>(getSuperActivity()) {
                        @Override
                        public void onResponseHTTP(List<Point> response) {
                            if(spinner != null) spinner.setVisibility(View.GONE);
                            PointsHelper.getInstance().saveCommunityPointsForShow(mShow, response);
                            sortPoints();
                        }
                    });
                }
            case OtherUser:
            case Default:
                if (profile != null) {
                    // True when the viewed profile is not the signed-in user; getPoints receives
                    // it as an extra argument.
                    Boolean requestedByAnotherUser = false;
                    {
                        Profile mine = ProfileHelper.getInstance().getMine();
                        if (!(profile.getIdUser().equals(mine.getIdUser()))) {
                            requestedByAnotherUser = true;
                        }
                    }
                    RequestManager.getInstance().getPoints(mShow, profile.getIdUser(), requestedByAnotherUser, new ESBResponseListener<List<Point>>(getSuperActivity()) {
                        @Override
                        public void onResponseHTTP(List<Point> response) {
                            // All saved points of this profile are deleted before the response is
                            // saved. Participants missing from the response therefore fall back to
                            // unranked, or to a cached value, in sortPoints.
                            try (Realm realm = Realm.getDefaultInstance()) {
                                realm.executeTransaction((r) -> {
                                    for (Participant participant : mShow.getParticipants()) {
                                        Point point = PointsHelper.getInstance().getUserSavedParticipantPointsForShow(mShow, profile, participant);
                                        if (point != null) {
                                            point.deleteFromRealm();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // A failed delete is only logged; the response is still saved and
                                // sorted.
                                Log.d("ERROR", "err : " + e);
                            }
                            PointsHelper.getInstance().saveUserPointsForShow(mShow, profile, response);

                            sortPoints();
                        }

                        // Error callbacks still run sortPoints, so the screen shows whatever is
                        // stored locally and the loader gets hidden.
                        @Override
                        public void onErrorFunctionalJSON(GenericResponse body) {
                            super.onErrorFunctionalJSON(body);
                            sortPoints();
                        }

                        @Override
                        public void onErrorFunctional(VolleyError error) {
                            super.onErrorFunctional(error);
                            sortPoints();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                getSuperActivity().onBackPressed();
            }
        }
        if (requestCode == REQUEST_CODE_PICTURE_GALLERY || requestCode == REQUEST_CODE_PICTURE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {

                // Gallery picks carry their Uri in the intent. Camera shots are read from the
                // FileProvider Uri of mPhotoFile, built with the same authority as when the
                // capture started.
                Uri result = requestCode == REQUEST_CODE_PICTURE_GALLERY ? intent.getData() : FileProvider.getUriForFile(getContext().getApplicationContext(), getContext().getPackageName() + ".fileprovider", mPhotoFile);

                // After a successful upload the profile is fetched again and stored as the
                // signed-in profile. Its avatar URL is then loaded into the header image.
                ESBResponseListener listener = new ESBResponseListener<GenericResponse>(getSuperActivity()) {

                    @Override
                    public void onResponseHTTP(GenericResponse response) {
                        if (response.isOK()) {

                            ESBResponseListener listener = new ESBResponseListener<Profile>(getSuperActivity()) {
                                @Override
                                public void onResponseHTTP(Profile response) {
                                    ProfileHelper.getInstance().setMine(response);

                                    ImageLoaderHelper.setRemoteImage(getSuperActivity(), avatar, ProfileHelper.getInstance().getMine().getAvatar());
                                }
                            };
                            RequestManager.getInstance().getProfileWithSuccess(listener);
                        }
                    }
                };
                // FileUtils turns the Uri into a File for postUploadPhoto; a null result shows an
                // error dialog instead of uploading.
                File file = FileUtils.getFileFromUri(getSuperActivity(), result);

                if (file != null) {
                    RequestManager.getInstance().postUploadPhoto(file, listener);
                } else {
                    getSuperActivity().showDialog(getString(R.string.error_preparing_picture));
                }
            }
        }
    }

    private void animateHideHeader() {
        // Animates the drag header's height from its measured size to 0 over 300 ms by rewriting
        // its layout params on each frame.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(mHeaderShow.getMeasuredHeight(), 0);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            int val = (Integer) valueAnimator1.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = mHeaderShow.getLayoutParams();
            layoutParams.height = val;
            mHeaderShow.setLayoutParams(layoutParams);
            // At 0 the flicker animation is cancelled and the list padding dropped. Only then is
            // the header hidden, so the list moves up into the freed space.
            if (val == 0) {
                if (mHeaderShow.getAnimation() != null) {
                    mHeaderShow.getAnimation().cancel();
                    mHeaderShow.setAnimation(null);
                    removePaddingListView();
                }
                mHeaderShow.setBackground(null);
                mHeaderShow.setVisibility(View.GONE);
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    /**
     * ShowEvents arrive here while the fragment is resumed. SHARE renders and shares the current
     * ranking, and LOADED fetches points again.
     */
    public void onEvent(ShowEvent showEvent) {
        if (showEvent.getType() == ShowEvent.ShowEventType.SHARE) {
            shareTop();
        } else if (showEvent.getType() == ShowEvent.ShowEventType.LOADED) {
            requestPoints();
        }
    }

    private void sortPoints() {

        // Hidden first, because sortPoints also runs from the error callbacks and the NQ toggle.
        getSuperActivity().hideLoader();

        if (mode == ShowRankingType.Group) {
            // Each participant gets one entry; those without group points get a zero Point, so the
            // list length equals the participant count.
            List<Point> points = new ArrayList<>();
            for (Participant participant : this.mShow.getParticipants()) {
                Point point = PointsHelper.getInstance().getGroupSavedParticipantPointsForShow(this.mShow, this.mGroup, participant);
                if (point == null) {
                    point = new Point();
                    point.setParticipantId(participant.getIdParticipant());
                    point.setPoints(0);
                }
                points.add(point);
            }
            // Descending by points: group values 12, 0 and 8 come out as 12, 8, 0.
            Collections.sort(points, (o1, o2) -> o2.getPoints() - o1.getPoints());

            this.showPoints(points);

            adapter.setItemList(points);
            adapter.notifyDataSetChanged();
        } else if (mode == ShowRankingType.Community) {
            List<Point> points = new ArrayList<>();
            for (Participant participant : this.mShow.getParticipants()) {
                // When NQ rows are hidden, participants with show order 99 or above are skipped;
                // otherwise all participants are listed.
                if (!showNQ && ((showNQ || participant.getShowOrder() >= 99))) {
                    continue;
                }
                Point point = PointsHelper.getInstance().getCommunitySavedParticipantPointsForShow(this.mShow, participant);
                if (point == null) {
                    point = new Point();
                    point.setParticipantId(participant.getIdParticipant());
                    point.setPoints(0);
                }
                points.add(point);
            }
            // Sorted on getCommunityPoints, descending; placeholder Points stand in for
            // participants the community has not scored.
            Collections.sort(points, (o1, o2) -> o2.getCommunityPoints() - o1.getCommunityPoints());
            this.showPoints(points);

            adapter.setItemList(points);
            adapter.notifyDataSetChanged();
        } else {
            List<Point> points = new ArrayList<>();

            RealmList<Participant> participants = mShow.getParticipants();

            // The transaction is needed because setMoved writes to managed Participant objects.
            // The adapters are filled inside it too, so a failure leaves them untouched and is
            // only logged.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction((r) -> {
                    for (Participant participant : participants) {
                        Point point = PointsHelper.getInstance().getUserSavedParticipantPointsForShow(this.mShow, this.profile, participant);
                        // Same "showId-participantId" key the drag callbacks write to, so a drag
                        // result not yet posted is found here.
                        String cacheKey = String.format("%s-%s", mShow.getIdShow(), participant.getIdParticipant());
                        int cachePoints = CacheManager.getInstance().getPoints(cacheKey);
                        // In the user's own mode, a cached drag value that is neither minimumPoint
                        // nor -200 is used instead of the saved server point. Local edits
                        // therefore survive a refresh until postPoints succeeds and clears the
                        // cache.
                        if (this.mode == ShowRankingType.Default && cachePoints != minimumPoint && cachePoints != -200) {
                            Point pointTmp = new Point();
                            pointTmp.setPoints(cachePoints);
                            pointTmp.setParticipantId(participant.getIdParticipant());
                            points.add(pointTmp);

                            // Moved flags are written only when the viewed profile is the
                            // signed-in user, so browsing another user's top leaves the flags
                            // alone.
                            if (profile.equals(ProfileHelper.getInstance().getMine())) {
                                participant.setMoved(pointTmp.getPoints() != minimumPoint);
                            }
                        } else {
                            if (point != null) {
                                points.add(point);
                                if (profile.equals(ProfileHelper.getInstance().getMine())) {
                                    participant.setMoved(point.getPoints() != minimumPoint && point.getPoints() != -200);
                                }
                            } else {
                                // No saved point and no usable cache: the participant is added as
                                // unranked with minimumPoint, keeping one entry per participant.
                                Point tmpPoint = new Point();
                                tmpPoint.setPoints(minimumPoint);
                                tmpPoint.setParticipantId(participant.getIdParticipant());
                                points.add(tmpPoint);
                            }
                        }
                    }
                    // Descending, so unranked entries at -100 sink below any ranked participant.
                    Collections.sort(points, (o1, o2) -> o2.getPoints() - o1.getPoints());
                    this.showPoints(points);

                    adapter.setItemList(points);
                    adapter.notifyDataSetChanged();
                });
            } catch (Exception e) {
                Log.d("ERROR", "err : " + e);
            }

            // After the descending sort, the top entry differs from minimumPoint exactly when at
            // least one participant is ranked; that sets the sent flag. The size check requires
            // every participant to have produced an entry.
            if (mShow.getParticipants() != null && mShow.getParticipants().size() > 0 && points.size() == mShow.getParticipants().size()) {
                if (mode == ShowRankingType.Default) {
                    // Vérifier que le show a déjà été envoyé au server : on regarde si le premier point n'est pas égale à la valeur minimum.
                    setSentToServer(points.get(0).getPoints() != minimumPoint);
                }
            }
            // Si on n'a pas de participant du tout on affiche un bandeau
            if (mShow.getParticipants() != null && mShow.getParticipants().isEmpty()) {
                mListView.setVisibility(View.GONE);
                mRankListView.setVisibility(View.GONE);
                this.placeholderParticipants.setVisibility(View.VISIBLE);
            } else if (mode == ShowRankingType.OtherUser) {
                // Pareil on affiche un bandeau si le premier point est encore la valeur minimum
                if (points.get(0).getPoints() == minimumPoint) {
                    if (getContext() != null)
                        placeholderParticipants.setText(getString(R.string.no_updated_top_yet));
                    this.placeholderParticipants.setVisibility(View.VISIBLE);
                    mRankListView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showPoints(List<Point> points) {
        // Stored before any branch, so allPoints matches whatever list was last drawn, whatever
        // the mode.
        this.allPoints = points;
        boolean isNQ = false;

        // One participant with show order 99 or above is enough to treat the show as having NQ
        // entries.
        for (Participant participant : mShow.getParticipants()) {

            if (participant.getShowOrder() >= 99) {
                isNQ = true;
                break;
            }
        }

        if (mode == ShowRankingType.Group) {
            rankingAdapter.clear();
            rankingAdapter.addAll(points);

            getSuperActivity().hideLoader();
        } else {
            if (mode == ShowRankingType.Community) {
                if(isNQ) {
                    nqImageView.setVisibility(View.VISIBLE);
                }

                rankingAdapter.clear();
                rankingAdapter.addAll(points);

                getSuperActivity().hideLoader();
            } else {
                // Own and other-user modes fill both adapters with the same points: the draggable
                // list is used for editing and the ranking list for display.
                if (adapter.getItems() != null)
                    adapter.getItems().clear();
                adapter.getItems().addAll(points);

                rankingAdapter.clear();
                rankingAdapter.addAll(points);

                // The NQ explanation appears at most once per ShowActivity. It stops for good once
                // its OK button stores the flag through CacheManager.
                if (!((ShowActivity) getSuperActivity()).getShowNQIntro() && isNQ && !CacheManager.getInstance().getNQ()) {
                    ((ShowActivity) getSuperActivity()).setShowNQIntro(true);

                    new AlertDialog.Builder(getSuperActivity(), 4).setTitle(getString(R.string.nq_title))
                            .setMessage(getString(R.string.nq_content))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CacheManager.getInstance().saveNQ();
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }

                // Official results are offered only from the top entry's participant. Its official
                // points must be present and neither -1 nor -100, the fragment must be first, and
                // the title must not contain "All songs".
                if (!adapter.getItems().isEmpty()) {
                    Point point = adapter.getItems().get(0);
                    Realm realm = Realm.getDefaultInstance();

                    Participant p = realm.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                    Double officialPoints = p.getOfficialPoints();
                    if (officialPoints != null) {
                        if (!(officialPoints == -1 || officialPoints == -100) && isFirst && !mShow.getTitle().contains("All songs")) {
                            officialResultsButton.setVisibility(View.VISIBLE);
                            // The fade-out flicker draws attention to the newly visible button; it
                            // is skipped when the fragment has no context.
                            if (getContext() != null && getResources().getResourceName(R.anim.fadeout_slow) != null) {
                                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout_slow);
                                officialResultsButton.startAnimation(animation);
                            }
                            officialResultsButton.setOnClickListener(view -> {
                                // Activating first makes onMyTop take its ranking branch, which
                                // shows the ranking list. The list is then re-sorted by official
                                // points and the header switches to the trophy avatar and the
                                // official-results title.
                                officialResultsButton.setActivated(true);
                                onMyTop(false);

                                Collections.sort(rankingAdapter.getItems(), (o1, o2) -> officialResultSortingComparator(o1, o2));
                                rankingAdapter.setOfficialResultActivated(isTrophyActivated());
                                avatar = (NetworkImageView) mView.findViewById(R.id.avatar);
                                TextView name = (TextView) mView.findViewById(R.id.name);
                                // The empty URL leaves the trophy as both default and error image.
                                // The else branch restores the profile's own avatar, name and
                                // arrows.
                                if (isTrophyActivated()) {

                                    mView.findViewById(R.id.arrowNextButton).setVisibility(View.GONE);
                                    mView.findViewById(R.id.nextUserImageView).setVisibility(View.GONE);

                                    if (mHeaderShow.getAnimation() != null) {
                                        mHeaderShow.getAnimation().cancel();
                                        mHeaderShow.setAnimation(null);
                                        removePaddingListView();
                                    }
                                    mHeaderShow.setVisibility(View.GONE);

                                    avatar.setDefaultImageResId(R.drawable.avatar_trophy);
                                    avatar.setErrorImageResId(R.drawable.avatar_trophy);
                                    ImageLoaderHelper.setRemoteImage(getSuperActivity(), avatar, "");
                                    name.setTextColor(getResources().getColor(R.color.white));
                                    name.setText(R.string.official_results);
                                    bottomBarLayout.setVisibility(View.GONE);
                                } else {
                                    mView.findViewById(R.id.arrowNextButton).setVisibility(View.VISIBLE);
                                    mView.findViewById(R.id.nextUserImageView).setVisibility(View.VISIBLE);
                                    avatar.setDefaultImageResId(R.drawable.avatar_alone);
                                    ImageLoaderHelper.setRemoteImage(getSuperActivity(), avatar, profile.getAvatar());
                                    name.setText(profile.getName());
                                }
                            });
                        }
                    }
                }
                // Once any listed participant is moved, the drag header is hidden for good, unless
                // the intro is running.
                for (Point point : adapter.getItems()) {
                    Realm realm = Realm.getDefaultInstance();
                    Participant p = realm.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                    if (p.isMoved()) {
                        if (!showIntro) {
                            participantHasBeenMoved = true;
                            if (mHeaderShow.getAnimation() != null) {
                                mHeaderShow.getAnimation().cancel();
                                mHeaderShow.setAnimation(null);
                                removePaddingListView();
                            }
                            mHeaderShow.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
                getSuperActivity().hideLoader();

                // Both refreshes read the adapter contents just filled, so they must come after
                // the lists are set.
                updateShowTreated();
                updateButton();
            }
        }
    }

    // endregion Helpers

    // region UI

    private int officialResultSortingComparator(final Point o1, final Point o2) {
        // Descending by official points, returned as -1, 0 or 1 because the values are Doubles.
        // Official points 12 for o1 and 8 for o2 give -4, so -1 puts o1 first. Both participants
        // must exist in Realm with official points set.
        Double officialPointParticipantO1 = realm.where(Participant.class).equalTo("idParticipant", o1.getParticipantId()).findFirst().getOfficialPoints();
        Double officialPointParticipantO2 = realm.where(Participant.class).equalTo("idParticipant", o2.getParticipantId()).findFirst().getOfficialPoints();
        Double res = officialPointParticipantO2 - officialPointParticipantO1;
        if (res < 0) {
            return -1;
        }
        if (res > 0) {
            return 1;
        }
        return 0;
    }

    private int defaultParticipantSortingComparator(final Point o1, final Point o2) {

        // Ascending running order: show orders 3 and 7 give -4, so the participant appearing
        // earlier in the show comes first.
        int showOrderParticipantO1 = realm.where(Participant.class).equalTo("idParticipant", o1.getParticipantId()).findFirst().getShowOrder();
        int showOrderParticipantO2 = realm.where(Participant.class).equalTo("idParticipant", o2.getParticipantId()).findFirst().getShowOrder();

        return showOrderParticipantO1 - showOrderParticipantO2;
    }

    private int sortingComparator(Participant o1, Participant o2) {
        // Moved participants come first, then higher points, then lower show order, and finally
        // the English country name alphabetically.
        if (o1.isMoved() != o2.isMoved()) {
            return Boolean.valueOf(o2.isMoved()).compareTo(o1.isMoved());
        } else if (o1.getPoints() != o2.getPoints()) {
            if (o1.getPoints() > o2.getPoints()) {
                return -1;
            } else {
                return 1;
            }
        } else if (o1.getShowOrder() != o2.getShowOrder()) {
            if (o1.getShowOrder() > o2.getShowOrder()) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return o1.getCountryNameEn().compareTo(o2.getCountryNameEn());
        }
    }

    private void setupUI() {

        // The grey overlays live in the activity layout; they start hidden and only showIntro
        // makes them visible.
        profileGrey = getSuperActivity().findViewById(R.id.profileGrey);
        if (profileGrey != null) {
            profileGrey.setVisibility(View.GONE);
        }

        bottomGrey = getSuperActivity().findViewById(R.id.bottomGrey);
        if (bottomGrey != null) {
            bottomGrey.setVisibility(View.GONE);
        }
        // region header
        View arrowPrevButton = mView.findViewById(R.id.arrowPrevButton);
        View arrowNextButton = mView.findViewById(R.id.arrowNextButton);
        View shadowView = mView.findViewById(R.id.shadowView);
        NetworkImageView nextUserImageView = (NetworkImageView) mView.findViewById(R.id.nextUserImageView);
        RelativeLayout headProfilLayout = (RelativeLayout) mView.findViewById(R.id.headProfilLayout);

        nqImageView = mView.findViewById(R.id.nqImaveView);
        nqImageView.setVisibility(View.INVISIBLE);
        nqImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is swapped before the flag flips, so it reads nq_hide while NQ rows are
                // hidden and nq_show while they are listed. sortPoints then rebuilds with the new
                // filter.
                nqImageView.setImageDrawable(showNQ ? getResources().getDrawable(R.drawable.nq_hide) : getResources().getDrawable(R.drawable.nq_show));
                showNQ = !showNQ;
                sortPoints();
            }
        });

        avatar = (NetworkImageView) mView.findViewById(R.id.avatar);
        TextView name = (TextView) mView.findViewById(R.id.name);
        TextView groupCreatorName = (TextView) mView.findViewById(R.id.groupCreatorName);
        groupCreatorName.setVisibility(View.GONE);
        TextView nbUserVotes = (TextView) mView.findViewById(R.id.nbVotes);
        nbUserVotes.setVisibility(View.GONE);
        ImageButton optionsButton = getSuperActivity().getActionBarButtonR();

        // The participants stub is inflated once here; every list, button and intro view below is
        // looked up inside it.
        View participants_container_stub = ((ViewStub) mView.findViewById(R.id.participants_container_stub)).inflate();
        mHeaderShow = participants_container_stub.findViewById(R.id.tuto_dragdrop);
        // One flickering animation object is shared by the drag header and the community button.
        Animation flickering = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout_slow);

        switch (mode) {
            case Group:
                optionsButton.setVisibility(View.INVISIBLE);
                name.setText(mGroup.getGroupName());
                arrowPrevButton.setVisibility(View.INVISIBLE);
                arrowNextButton.setVisibility(View.INVISIBLE);
                // A Group owned through the group list gets the editable row header. A GroupMe
                // gets a plain header whose creator and vote count fill in when
                // getNumberGroupPoints answers.
                if (mGroupMe == null) {
                    mHeaderGroupView = new EditGroupRowView(getSuperActivity(), headProfilLayout, mGroup, mShow, this);
                    headProfilLayout.addView(mHeaderGroupView);
                } else {

                    avatar.setDefaultImageResId(R.drawable.image_group);
                    name.setTextColor(getResources().getColor(R.color.white));

                    RequestManager.getInstance().getNumberGroupPoints(mShow, mGroupMe.getIdGroup(), (new ESBResponseListener<Votes>(getSuperActivity()) {
                        @Override
                        public void onResponseHTTP(Votes response) {
                            // The vote line reads votes cast over members: 3 votes in a group of 8
                            // users shows "3/8".
                            int votes = response.getVotes().size();
                            int users = response.getNbUsers();
                            String creator = getResources().getString(R.string.by) + " " + mGroupMe.getUserName();
                            groupCreatorName.setText(creator);
                            groupCreatorName.setVisibility(View.VISIBLE);
                            nbUserVotes.setText(String.valueOf(votes) + "/" + String.valueOf(users));
                            nbUserVotes.setVisibility(View.VISIBLE);
                        }
                    }));
                }
                // Group rankings cannot be dragged, so the drag header is removed along with its
                // animation and padding.
                if (mHeaderShow.getAnimation() != null) {
                    mHeaderShow.getAnimation().cancel();
                    mHeaderShow.setAnimation(null);
                    removePaddingListView();
                }
                mHeaderShow.setBackground(null);
                mHeaderShow.setVisibility(View.GONE);
                break;
            case Community:
                optionsButton.setVisibility(View.INVISIBLE);
                avatar.setDefaultImageResId(R.drawable.avatar_group_community);
                String title = getString(R.string.menu_community);

                name.setTextColor(getResources().getColor(R.color.white));

                if (mHeaderShow.getAnimation() != null) {
                    mHeaderShow.getAnimation().cancel();
                    mHeaderShow.setAnimation(null);
                    removePaddingListView();
                }

                mHeaderShow.setBackground(null);
                mHeaderShow.setVisibility(View.GONE);

                // When the show id equals year plus city, the title is styled from character 14 to
                // the end: smaller, italic and grey. After getNumberPoints answers, the text is
                // replaced with the vote-count title styled from character 10.
                if (mShow.getIdShow().equals(mShow.getYear() + mShow.getCity())) {
                    title = getString(R.string.community_title_since_last_entry);
                    SpannableString titleSpanned = new SpannableString(title);
                    titleSpanned.setSpan(new RelativeSizeSpan(0.8f), 14, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    titleSpanned.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 14, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    titleSpanned.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cleargray)), 14, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    name.setText(titleSpanned);
                    RequestManager.getInstance().getNumberPoints(mShow, (new ESBResponseListener<GenericResponse>(getSuperActivity()) {
                        @Override
                        public void onResponseHTTP(GenericResponse response) {
                            int votes = response.getVotes();
                            String title = String.format(getString(R.string.community_title_since_last_update), votes);
                            SpannableString titleSpanned = new SpannableString(title);
                            // CustomTypefaceSpan puts the default typeface on the styled part,
                            // faking any bold or italic that typeface lacks.
                            titleSpanned.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT), 10, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            titleSpanned.setSpan(new RelativeSizeSpan(0.8f), 10, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            titleSpanned.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 10, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            titleSpanned.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cleargray)), 10, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            name.setText(titleSpanned);
                        }
                    }));
                } else {
                    name.setText(title);
                }
                break;
            default:
                List<Profile> currentFriends = ProfileHelper.getInstance().getFriendsList();

                shadowView.setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);
                arrowPrevButton.setVisibility(isFirst ? View.INVISIBLE : View.VISIBLE);
                // Comparing position with the friends list size hides the next arrow and avatar
                // when there is no next friend to page to.
                arrowNextButton.setVisibility(position == currentFriends.size() ? View.INVISIBLE : View.VISIBLE);
                nextUserImageView.setVisibility(position == currentFriends.size() ? View.INVISIBLE : View.VISIBLE);

                avatar.setDefaultImageResId(R.drawable.avatar_alone);
                nextUserImageView.setDefaultImageResId(R.drawable.avatar_alone);

                ImageLoaderHelper.setRemoteImage(getSuperActivity(), avatar, this.profile.getAvatar());

                name.setText(this.profile.getName());

                // The avatar opens a dialog offering camera or gallery; the chosen result comes
                // back through onActivityResult and is uploaded as the new profile picture.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.dialog_select_picture_title))

                                .setNeutralButton(R.string.dialog_from_camera, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // resolveActivity checks that an app can take the picture
                                        // before any file is created; otherwise a dialog reports
                                        // the missing camera.
                                        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                            mPhotoFile = null;
                                            try {
                                                // A failed file creation leaves mPhotoFile null,
                                                // which skips launching the camera after the error
                                                // dialog.
                                                mPhotoFile = FileUtils.createImageFile(getContext());
                                            } catch (IOException e) {
                                                getSuperActivity().showDialog(getString(R.string.dialog_error_creating_file));
                                            }

                                            if (mPhotoFile != null) {
                                                Uri photoURI = FileProvider.getUriForFile(getContext().getApplicationContext(), getContext().getPackageName() + ".fileprovider", mPhotoFile);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                                                startActivityForResult(intent, REQUEST_CODE_PICTURE_CAMERA);
                                            }
                                        } else {
                                            getSuperActivity().showDialog(getString(R.string.dialog_error_need_camera));
                                        }

                                        dialog.dismiss();
                                    }
                                })

                                .setPositiveButton(R.string.dialog_from_gallery, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, REQUEST_CODE_PICTURE_GALLERY); //request code is used to handle the result
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });

                // Loads the next friend's avatar into the small preview next to the arrow when
                // such a friend exists.
                if (position < currentFriends.size()) {
                    Profile nextUser = currentFriends.get(position);
                    ImageLoaderHelper.setRemoteImage(getSuperActivity(), nextUserImageView, nextUser.getAvatar());
                }

                // Arrow listeners page through ShowActivity only while no intro step is active.
                if (!isFirst)
                    arrowPrevButton.setOnClickListener(view -> {
                        if (currentIntroStep == 0) {
                            ((ShowActivity) getSuperActivity()).prevPressed();
                        }
                    });
                if (!isLast)
                    arrowNextButton.setOnClickListener(view -> {
                        if (currentIntroStep == 0) {
                            ((ShowActivity) getSuperActivity()).nextPressed();
                        }
                    });

                if (isCommunity) {
                    if (mHeaderShow.getAnimation() != null) {
                        mHeaderShow.getAnimation().cancel();
                        mHeaderShow.setAnimation(null);
                        removePaddingListView();
                    }
                    mHeaderShow.setBackground(null);
                    mHeaderShow.setVisibility(View.GONE);
                } else {
                    // The flickering header invites a tap that plays the bundled drag-and-drop
                    // tutorial video; tapping the video stops it and hides its wrapper.
                    mHeaderShow.startAnimation(flickering);
                    mHeaderShow.setOnClickListener(view -> {
                        videoTutoDragAndDropWrapper.setVisibility(View.VISIBLE);
                        videoTutoDragAndDrop.setOnClickListener(view1 -> {
                            videoTutoDragAndDrop.stopPlayback();
                            videoTutoDragAndDropWrapper.setVisibility(View.GONE);
                        });
                        videoTutoDragAndDrop.requestFocus();
                        videoTutoDragAndDrop.start();
                    });
                }
                break;
        }

        // endregion header

        // region body

        introView1 = (LinearLayout) participants_container_stub.findViewById(R.id.introView1);
        introView2 = (LinearLayout) participants_container_stub.findViewById(R.id.introView2);
        introView3 = (LinearLayout) participants_container_stub.findViewById(R.id.introView3);
        introNumberView1 = (RelativeLayout) getSuperActivity().findViewById(R.id.introNumberView1);
        introNumberView2 = (RelativeLayout) participants_container_stub.findViewById(R.id.introNumberView2);
        introNumberView3 = (RelativeLayout) participants_container_stub.findViewById(R.id.introNumberView3);

        introNumberView1.setVisibility(View.GONE);
        introNumberView2.setVisibility(View.GONE);
        introNumberView3.setVisibility(View.GONE);


        // Each tap on an intro overlay advances one step; past step 5 the intro closes and
        // controls are re-enabled.
        View.OnClickListener listener = view -> {
            ShowFragment.this.currentIntroStep++;
            if (ShowFragment.this.currentIntroStep > 5) {
                ShowFragment.this.closeIntro();
            } else {
                ShowFragment.this.showIntro();
            }
        };

        introView1.setOnClickListener(listener);
        introView2.setOnClickListener(listener);
        introView3.setOnClickListener(listener);

        mRankListView = (ListView) participants_container_stub.findViewById(R.id.rankListView);

        dragLayout = (LinearLayout) participants_container_stub.findViewById(R.id.dragLayout);

        mListView = (DragListView) participants_container_stub.findViewById(R.id.listView);

        videoTutoDragAndDropWrapper = participants_container_stub.findViewById(R.id.video_tuto_drag_drop_wrapper);
        videoTutoDragAndDrop = (VideoView) participants_container_stub.findViewById(R.id.video_tuto_drag_drop);
        // The tutorial video is found by its raw resource name and played through an
        // android.resource Uri built from the package name and that id.
        int id = getContext().getResources().getIdentifier("tuto_drag_drop", "raw", getContext().getPackageName());
        Uri video = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + id);
        videoTutoDragAndDrop.setVideoURI(video);

        placeholderParticipants = participants_container_stub.findViewById(R.id.placeholder_participants);
        myTopButton = participants_container_stub.findViewById(R.id.my_top_button);
        // The button starts grey; updateButton later turns it blue or green as the ranking gets
        // complete and sent.
        BitmapHelper.customizeButton(getSuperActivity(), myTopButton, getResources().getColor(R.color.darkGray), getResources().getColor(R.color.lightGray));

        shareButton = (ImageButton) participants_container_stub.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(view -> openDialog());

        communityButton = (ImageButton) participants_container_stub.findViewById(R.id.communityButton);
        communityButton.setOnClickListener(view -> {
                    ((ShowActivity) getSuperActivity()).triggerCommunityMenu();
                }
        );
        // The community button flickers in every mode to draw attention to the community ranking.
        communityButton.startAnimation(flickering);


        officialResultsButton = (ImageButton) participants_container_stub.findViewById(R.id.officialResultButton);
        officialResultsButton.setVisibility(View.INVISIBLE);

        bottomBarLayout = (ConstraintLayout) participants_container_stub.findViewById(R.id.bottomBarLayout);


        // Only the user's own mode starts on the draggable list with a working my-top button;
        // other modes hide the drag list and the button bar and show the ranking list.
        if (mode == ShowRankingType.Default) {
            mRankListView.setVisibility(View.INVISIBLE);
            myTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMyTop(true);
                }
            });
        } else {
            if (mHeaderShow.getAnimation() != null) {
                mHeaderShow.getAnimation().cancel();
                mHeaderShow.setAnimation(null);
                removePaddingListView();
            }
            mHeaderShow.setBackground(null);
            mHeaderShow.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            ((View) myTopButton.getParent()).setVisibility(View.GONE);
        }

        // The ranking adapter receives the national-selection flag (value 1), the mode and the
        // current date.
        rankingAdapter = new RankingAdapter(getSuperActivity(), mShow.getIsNationalSelection() == 1, mode, new Date());
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(rankingAdapter);
        swingBottomInAnimationAdapter.setAbsListView(mRankListView);
        mRankListView.setAdapter(swingBottomInAnimationAdapter);

        // The adapter starts with the current intro step and the bookmarks known so far, which may
        // still be null.
        adapter = new PointsAdapter(getSuperActivity(), mShow, false, currentIntroStep, bookmarks);
        mListView.setAdapter(adapter, true);
        mListView.setLongClickable(true);
        mListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {
                // Picking up a row that is allowed at its current position marks it moved straight
                // away. Every moved row is then renumbered from its index through
                // PointsHelper.pointForPosition, and each value is cached under
                // "showId-participantId".
                if (ShowFragment.this.canBeMovedToPosition(position)) {
                    Point point = ShowFragment.this.adapter.getItems().get(position);
                    Participant participant = Realm.getDefaultInstance().where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                    try (Realm realm = Realm.getDefaultInstance()) {
                        realm.executeTransaction((r) -> {
                            participant.setMoved(true);
                            for (int i = 0; i < ShowFragment.this.adapter.getItems().size(); i++) {
                                Point pointTemp = ShowFragment.this.adapter.getItems().get(i);
                                Participant participantTemp = Realm.getDefaultInstance().where(Participant.class).equalTo("idParticipant", pointTemp.getParticipantId()).findFirst();
                                if (participantTemp.isMoved()) {
                                    pointTemp.setPoints(PointsHelper.pointForPosition(i));
                                    String keyForCache = String.format("%s-%s", mShow.getIdShow(), participantTemp.getIdParticipant());
                                    CacheManager.getInstance().putIntoCache(keyForCache, pointTemp.getPoints());
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.d("ERROR", "err : " + e);
                    }

                    // The header collapses 700 ms after the first drag starts rather than at once.
                    new Handler().postDelayed(() -> {
                        ShowFragment.this.animateHideHeader();
                    }, 700);

                    ShowFragment.this.adapter.notifyDataSetChanged();
                    // Recording changes also refreshes the button, which then shows the save
                    // label.
                    ShowFragment.this.setHasChanges(true);
                }
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Dropping in place does nothing. An allowed drop renumbers the moved rows as in
                // onItemDragStarted and collapses the header at once.
                if (fromPosition != toPosition) {
                    if (ShowFragment.this.canBeMovedToPosition(toPosition)) {
                        Point point = ShowFragment.this.adapter.getItems().get(toPosition);
                        Participant participant = Realm.getDefaultInstance().where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                        try (Realm realm = Realm.getDefaultInstance()) {
                            realm.executeTransaction((r) -> {
                                participant.setMoved(true);
                                for (int i = 0; i < ShowFragment.this.adapter.getItems().size(); i++) {
                                    Point pointTemp = ShowFragment.this.adapter.getItems().get(i);
                                    Participant participantTemp = Realm.getDefaultInstance().where(Participant.class).equalTo("idParticipant", pointTemp.getParticipantId()).findFirst();
                                    if (participantTemp.isMoved()) {
                                        pointTemp.setPoints(PointsHelper.pointForPosition(i));
                                        String keyForCache = String.format("%s-%s", mShow.getIdShow(), participantTemp.getIdParticipant());
                                        CacheManager.getInstance().putIntoCache(keyForCache, pointTemp.getPoints());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.d("ERROR", "err : " + e);
                        }
                        ShowFragment.this.adapter.notifyDataSetChanged();
                        ShowFragment.this.setHasChanges(true);

                        ShowFragment.this.animateHideHeader();
                    } else {
                        // A drop beyond the first free slot is undone by swapping the two rows
                        // back.
                        Collections.swap(ShowFragment.this.adapter.getItems(), fromPosition, toPosition);
                        ShowFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setCanDragHorizontally(false);

        // no participants while offline: tell the user to check the connection
        if (mShow.getParticipants().size() == 0 && !NetworkHelper.getInstance().isOnline())
            placeholderParticipants.setText(getString(R.string.participant_placeholder_conectivity));
    }

    private void removePaddingListView() {

        if (mListView != null) {
            // Removes the top space that showIntro and closeIntro add for the drag header, so the
            // list moves up when the header goes.
            mListView.setPadding(0, 0, 0, 0);
            dragLayout.setPadding(0, 0, 0, 0);
        }
    }

    public boolean isTrophyActivated() {
        // Official-results mode is held only in the button's activated state, which updateButton
        // clears when the drag list is visible.
        return officialResultsButton.isActivated();
    }

    private void showRateDialog() {
        // The treated-show counter is reset after the prompt, so onMyTop asks again only after
        // three more successful posts.
        AppRate.showRateDialogIfMeetsConditions(mParentActivity);
        CacheManager.getInstance().putIntoCache(Constants.NUMBER_SHOW_TREATED, 0);
    }

    private boolean canBeMovedToPosition(int position) {
        // Finds the index of the last moved row. The target may be at most one past it: moved rows
        // at 0, 1 and 2 allow positions up to 3. With nothing moved, positions 0 and 1 are
        // allowed.
        int maxPosition = 0;
        for (int i = 0; i < adapter.getItems().size(); i++) {
            Point p = adapter.getItems().get(i);
            Participant participant = Realm.getDefaultInstance().where(Participant.class).equalTo("idParticipant", p.getParticipantId()).findFirst();
            if (participant.isMoved()) {
                maxPosition = i;
            }
        }

        // participant can only be moved to the first free space
        return (position <= maxPosition + 1);
    }

    private boolean allParticipantTreated() {

        // Counts rows that are ranked, plus rows with show order 99 or above even when unranked.
        // The show is treated when that count equals the participant count and the show has
        // participants.
        List<String> pastParticipants = new ArrayList<>();
        for (Point p : adapter.getItems()) {
            Realm realm = Realm.getDefaultInstance();
            Participant participantTemp = realm.where(Participant.class).equalTo("idParticipant", p.getParticipantId()).findFirst();
            int showOrder = participantTemp.getShowOrder();
            // On vérifie que seulement si l'order est < 99 et point != -100 ou l'order > 99
            if (showOrder < 99 && p.getPoints() == minimumPoint) {
                continue;
            } else {
                pastParticipants.add(p.getParticipantId());
            }
        }

        // we check if at least one participant hasn't been teated
        return !(pastParticipants.size() != mShow.getParticipants().size() || mShow.getParticipants().isEmpty());
    }

    /**
     * When check is set, the switch is refused with a warning banner unless every participant is
     * treated.
     */
    private void onMyTop(boolean check) {
        // Vérifier que les participants ont tous été notés
        if (check && !allParticipantTreated()) {
            ((ShowActivity) getSuperActivity()).presentCustomToast(BannerType.WARNINGNOTSENT);
            return;
        }
        // Ranking list visible and official results off: the drag list fades back in for editing,
        // and the ranking list is hidden when the fade ends.
        if (mRankListView.isShown() && !officialResultsButton.isActivated()) {
            // my top
            if (!officialResultsButton.isActivated()) {
                mListView.setVisibility(View.VISIBLE);
            } else {
                // Official results
                mRankListView.setVisibility(View.VISIBLE);
            }
            // An empty drag list brings the drag header back as a prompt.
            if (adapter.getItems().isEmpty()) {
                mHeaderShow.setVisibility(View.VISIBLE);
            }
            ObjectAnimator animText1 = ObjectAnimator.ofFloat(mListView, View.ALPHA, 1.0f);
            ObjectAnimator animText2 = ObjectAnimator.ofFloat(mRankListView, View.ALPHA, 0.0f);
            AnimatorSet animText = new AnimatorSet();
            animText.playTogether(animText1, animText2);

            animText.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!officialResultsButton.isActivated()) {
                        mRankListView.setVisibility(View.GONE);
                    }

                    updateButton();

                }
            });

            animText.start();
        } else {
            // rank

            Collections.sort(rankingAdapter.getItems(), (o1, o2) -> o2.getPoints() - o1.getPoints());
            rankingAdapter.notifyDataSetChanged();
            mRankListView.setVisibility(View.VISIBLE);

            if (mHeaderShow.getAnimation() != null) {
                mHeaderShow.getAnimation().cancel();
                mHeaderShow.setAnimation(null);
                removePaddingListView();
            }
            mHeaderShow.setBackground(null);
            mHeaderShow.setVisibility(View.GONE);

            ObjectAnimator animText1 = ObjectAnimator.ofFloat(mListView, View.ALPHA, 0.0f);
            ObjectAnimator animText2 = ObjectAnimator.ofFloat(mRankListView, View.ALPHA, 1.0f);
            AnimatorSet animText = new AnimatorSet();
            animText.playTogether(animText1, animText2);

            animText.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mListView.setVisibility(View.GONE);
                    updateButton();
                }
            });

            animText.start();

            // Posting happens only when everything is treated and CacheManager holds unsaved
            // changes for this show; leaving edit mode without changes just switches views.
            if (!allParticipantTreated()) {
                return;
            }

            if (!hasChanges()) {
                return;
            }

            List<String> positions = new ArrayList<>();
            List<String> ids = new ArrayList<>();

            // Unranked rows are left out. Points are formatted with Locale.US so the server
            // receives plain ASCII digits whatever the device locale.
            for (Point point : adapter.getItems()) {
                if (point.getPoints() == minimumPoint) {
                    continue;
                } else {
                    ids.add(point.getParticipantId());
                    positions.add(String.format(Locale.US, "%d", point.getPoints()));
                }
            }
            if (!officialResultsButton.isActivated()) {

                RequestManager.getInstance().postPoints(positions, ids, mShow, new ESBResponseListener<GenericResponse>(getSuperActivity()) {

                    @Override
                    public void onResponseHTTP(GenericResponse response) {
                        if (response.isOK()) {
                            // After a successful post the cached drag values are cleared, so
                            // sortPoints reads the server's copy from then on.
                            for (Point point : adapter.getItems()) {
                                Participant participant = Realm.getDefaultInstance().where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                                String key = String.format("%s-%s", mShow.getIdShow(), participant.getIdParticipant());
                                CacheManager.getInstance().removeFromCache(key);
                            }

                            ((ShowActivity) getSuperActivity()).presentCustomToast(BannerType.SUCCESS);

                            // Each successful post raises the treated-show counter; exactly at 3
                            // the rating prompt appears, and it resets the counter to 0.
                            CacheManager.getInstance().putIntoCache(Constants.NUMBER_SHOW_TREATED, CacheManager.getInstance().getIntConstant(Constants.NUMBER_SHOW_TREATED) + 1);
                            if (CacheManager.getInstance().getIntConstant(Constants.NUMBER_SHOW_TREATED) == 3) {
                                showRateDialog();
                            }

                            // Clears pending changes, marks the show as sent, and fetches points
                            // again so both lists reflect the saved ranking.
                            setHasChanges(false);
                            setSentToServer(true);
                            updateShowTreated();

                            requestPoints();
                        }
                    }

                    @Override
                    public void onErrorFunctional(VolleyError error) {
                        super.onErrorFunctional(error);
                        ((ShowActivity) getSuperActivity()).presentCustomToast(BannerType.NOINTERNET);
                    }

                    @Override
                    public void onErrorFunctionalJSON(GenericResponse body) {
                        super.onErrorFunctionalJSON(body);
                        ((ShowActivity) getSuperActivity()).presentCustomToast(BannerType.NOINTERNET);
                    }
                });
            }
        }
    }

    private void resetRates() {
        new AlertDialog.Builder(getSuperActivity(), 4).setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.dialog_reset_show_message))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> RequestManager.getInstance().resetPoints(mShow, new ESBResponseListener<GenericResponse>(getSuperActivity()) {
                    @Override
                    public void onResponseHTTP(GenericResponse response) {
                        // After the server reset, each row is set back to minimumPoint and
                        // unmarked as moved in one transaction. Its cached drag value is removed
                        // as well.
                        realm.executeTransaction((r) -> {
                            for (Point point : adapter.getItems()) {
                                Participant participant = r.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();
                                String key = String.format("%s-%s", mShow.getIdShow(), participant.getIdParticipant());
                                CacheManager.getInstance().removeFromCache(key);
                                point.setPoints(minimumPoint);
                                participant.setMoved(false);
                            }
                        });
                        // Unranked rows are put back in running order, the order a fresh show
                        // starts in.
                        Collections.sort(adapter.getItems(), (o1, o2) -> defaultParticipantSortingComparator(o1, o2));
                        adapter.allParticipantsTreated = false;
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                        setSentToServer(false);
                        updateShowTreated();
                        // If the ranking list was showing, the view returns to the drag list so
                        // the user can rank again.
                        if (mRankListView.isShown()) {
                            onMyTop(false);
                        }
                    }
                }))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    public void onClick(View view) {
        // Toggles the group header's sliding shape: when its left margin is under 1 px it opens,
        // otherwise it closes to 0, over 200 ms.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHeaderGroupView.shapeView.getLayoutParams();

        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        ValueAnimator valueAnimator;
        if (params.leftMargin < 1) {
            // The open width is 40dp in pixels times ceil(users / 1.8), minus 20. For example, 5
            // users give ceil(2.78) = 3, so three times 40dp minus 20 pixels.
            double size = Math.ceil(mGroup.getUsersProfiles().size() / 1.8);
            valueAnimator = ValueAnimator.ofInt((int) (pixels * size) - 20);
        } else {
            valueAnimator = ValueAnimator.ofInt(0);
        }
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            int val = (Integer) valueAnimator1.getAnimatedValue();
            params.setMargins(val, params.topMargin, params.rightMargin, params.bottomMargin);
            mHeaderGroupView.shapeView.setLayoutParams(params);
        });
        valueAnimator.start();
    }

    public void showIntro() {
        // Every interactive control is disabled during the intro; closeIntro re-enables them.
        officialResultsButton.setEnabled(false);
        communityButton.setEnabled(false);
        mListView.setEnabled(false);
        mRankListView.setEnabled(false);
        myTopButton.setEnabled(false);
        shareButton.setEnabled(false);

        introView1.setVisibility(View.GONE);
        introView2.setVisibility(View.GONE);
        introView3.setVisibility(View.GONE);
        introNumberView1.setVisibility(View.GONE);
        introNumberView2.setVisibility(View.GONE);
        introNumberView3.setVisibility(View.GONE);

        introTextView1 = (TextView) getSuperActivity().findViewById(R.id.introTextView1);

        // The adapter receives the step so rows can draw step-specific hints.
        adapter.setCurrentIntroStep(this.currentIntroStep);
        adapter.notifyDataSetChanged();

        // From step 2 on, the drag header and its padding are removed so the list rows show
        // through the overlay.
        if (this.currentIntroStep == 2) {
            mHeaderShow.setVisibility(View.GONE);
            removePaddingListView();
        }

        // Step 5 shows all three numbered overlays with their texts and removes both grey masks;
        // the button is recoloured and labelled save.
        if (this.currentIntroStep == 5) {
            introTextView1.setText(Html.fromHtml(getString(R.string.intro5)));
            introTextView2 = (TextView) getSuperActivity().findViewById(R.id.introTextView2);
            introTextView2.setText(Html.fromHtml(getString(R.string.intro6)));
            introNumberView2.setVisibility(View.VISIBLE);
            introView2.setVisibility(View.VISIBLE);

            introTextView3 = (TextView) getSuperActivity().findViewById(R.id.introTextView3);
            introTextView3.setText(Html.fromHtml(getString(R.string.intro7)));
            introNumberView3.setVisibility(View.VISIBLE);
            introView3.setVisibility(View.VISIBLE);
            introNumberView1.setVisibility(View.VISIBLE);

            bottomGrey.setVisibility(View.GONE);
            profileGrey.setVisibility(View.GONE);

            updateButton();
            myTopButton.setText(R.string.save_my_top);
        } else if (this.currentIntroStep == 4) {
            // Step 4 greys only the profile header and colours the my-top button blue to point at
            // it.
            introTextView1.setText(Html.fromHtml(getString(R.string.intro4)));
            bottomGrey.setVisibility(View.GONE);
            profileGrey.setVisibility(View.VISIBLE);
            myTopButton.setText(R.string.save_my_top);
            BitmapHelper.customizeButton(getSuperActivity(), myTopButton, getResources().getColor(R.color.middleBlue), getResources().getColor(R.color.blue));
        } else if (this.currentIntroStep == 3) {
            introTextView1.setText(Html.fromHtml(getString(R.string.intro3)));
            bottomGrey.setVisibility(View.VISIBLE);
            profileGrey.setVisibility(View.VISIBLE);
        } else if (this.currentIntroStep == 2) {
            introTextView1.setText(Html.fromHtml(getString(R.string.intro2)));
            bottomGrey.setVisibility(View.VISIBLE);
            profileGrey.setVisibility(View.VISIBLE);
        } else {
            // Step 1, or any unmatched step, shows the first text with both masks and brings back
            // the drag header. The list is pushed down by 75dp to make room.
            introTextView1.setText(Html.fromHtml(getString(R.string.intro1)));
            bottomGrey.setVisibility(View.VISIBLE);
            profileGrey.setVisibility(View.VISIBLE);
            mHeaderShow.setVisibility(View.VISIBLE);
            mHeaderShow.setBackground(getSuperActivity().getResources().getDrawable(R.drawable.head_ranking_background));
            mHeaderShow.setAlpha(1);
            int dpAsPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getSuperActivity().getResources().getDisplayMetrics());

            dragLayout.setPadding(0, dpAsPixels, 0, 0);
        }

        introView1.setVisibility(View.VISIBLE);
    }

    public void closeIntro() {
        officialResultsButton.setEnabled(true);
        communityButton.setEnabled(true);

        mListView.setEnabled(true);
        mRankListView.setEnabled(true);
        myTopButton.setEnabled(true);
        shareButton.setEnabled(true);
        introView1.setVisibility(View.GONE);
        introView2.setVisibility(View.GONE);
        introView3.setVisibility(View.GONE);
        introNumberView1.setVisibility(View.GONE);
        introNumberView2.setVisibility(View.GONE);
        introNumberView3.setVisibility(View.GONE);
        bottomGrey.setVisibility(View.GONE);
        profileGrey.setVisibility(View.GONE);

        adapter.setCurrentIntroStep(0);
        adapter.notifyDataSetChanged();

        updateButton();

        // Marks the intro as seen, so onResume does not start it again.
        CacheManager.getInstance().saveIntro();

        // The drag header returns with its 75dp list padding only when no participant has been
        // moved yet.
        if (!participantHasBeenMoved) {

            mHeaderShow.setVisibility(View.VISIBLE);
            mHeaderShow.setBackground(getSuperActivity().getResources().getDrawable(R.drawable.head_ranking_background));
            mHeaderShow.setAlpha(1);

            int dpAsPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getSuperActivity().getResources().getDisplayMetrics());
            dragLayout.setPadding(0, dpAsPixels, 0, 0);
        }
    }

    private void showGroup() {
        GroupDialogFragment.newInstance(mGroup).show(getChildFragmentManager(), TAG + ".dialog");
    }

    private boolean hasChanges() {
        // CacheManager reads the same per-show flag that setHasChanges writes under the key built
        // from HAS_CHANGES_SHOW.
        return CacheManager.getInstance().hasChanges(mShow);
    }

    private void setHasChanges(boolean changes) {
        // The key comes from formatting HAS_CHANGES_SHOW with the show id, so each show keeps its
        // own flag.
        String key = String.format(Constants.HAS_CHANGES_SHOW, mShow.getIdShow());
        CacheManager.getInstance().putIntoCache(key, changes);
        updateButton();
    }

    private boolean sentToServer() {
        return CacheManager.getInstance().sentToServer(mShow);
    }

    private void setSentToServer(boolean sentToServer) {
        // Per-show key built from SENT_TO_SERVER_SHOW; changing it also recolours and relabels the
        // button.
        String key = String.format(Constants.SENT_TO_SERVER_SHOW, mShow.getIdShow());
        CacheManager.getInstance().putIntoCache(key, sentToServer);
        updateButton();
    }

    private void updateShowTreated() {
        // Only the user's own ranking records whether the show is treated.
        if (mode != ShowRankingType.Default) {
            return;
        }
        List<String> pastParticipants = new ArrayList<>();
        for (Point p : adapter.getItems()) {
            Realm realm = Realm.getDefaultInstance();
            Participant participantTemp = realm.where(Participant.class).equalTo("idParticipant", p.getParticipantId()).findFirst();
            int showOrder = participantTemp.getShowOrder();
            // On vérifie que seulement si l'order est < 99 et point != -100 ou l'order > 99
            if (showOrder < 99 && p.getPoints() == minimumPoint) {
                continue;
            } else {
                pastParticipants.add(p.getParticipantId());
            }
        }

        // Same treated rule as allParticipantTreated. The result is stored under a key formatted
        // from DID_TREAT_SHOW with the show's displayed title, not its id.
        boolean didTreateShow = pastParticipants.size() == mShow.getParticipants().size() && !mShow.getParticipants().isEmpty();
        String key = String.format(Constants.DID_TREAT_SHOW, mShow.getDisplayedTitle());
        CacheManager.getInstance().putIntoCache(key, didTreateShow);
    }

    private void updateButton() {
        if (getContext() != null) {
            // Green means sent and complete, blue means complete but not sent, and grey means some
            // participant is still unranked.
            if (sentToServer() && allParticipantTreated()) {
                BitmapHelper.customizeButton(getSuperActivity(), myTopButton, getContext().getResources().getColor(R.color.darkGreen), getResources().getColor(R.color.lightGreen));
            } else if (allParticipantTreated()) {
                BitmapHelper.customizeButton(getSuperActivity(), myTopButton, getContext().getResources().getColor(R.color.middleBlue), getResources().getColor(R.color.blue));
            } else {
                BitmapHelper.customizeButton(getSuperActivity(), myTopButton, getContext().getResources().getColor(R.color.darkGray), getResources().getColor(R.color.lightGray));
            }
        }

        // While the ranking list shows, the button offers editing. Otherwise official results are
        // switched off and the adapter's treated flag is recomputed.
        if (mRankListView.isShown()) {
            myTopButton.setText(R.string.edit_my_top);
        } else {
            officialResultsButton.setActivated(false);
            adapter.allParticipantsTreated = false;
            if (sentToServer() && allParticipantTreated()) {
                // A sent, complete ranking with local edits asks to be saved again in blue;
                // without edits it reads my top and the adapter is told all participants are
                // treated.
                if (hasChanges()) {
                    myTopButton.setText(R.string.save_my_top);
                    if (getContext() != null) {
                        BitmapHelper.customizeButton(getSuperActivity(), myTopButton, getContext().getResources().getColor(R.color.middleBlue), getResources().getColor(R.color.blue));
                    }
                } else {
                    myTopButton.setText(R.string.my_top);
                    adapter.allParticipantsTreated = true;
                }
            } else {
                myTopButton.setText(R.string.save_my_top);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void openDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(R.string.what_to_do);
        builderSingle.setItems(R.array.alert_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Option 0 opens the share choices only for non-national-selection shows with more
                // than 10 participants; otherwise it shares a screenshot of the ranking list at
                // once. Options 1 and 2 reset the ranking or replay the intro from step 1.
                if ((!(mShow.getIsNationalSelection() == 1) && (mShow.getParticipants().size() > 10)) || which != 0) {
                    if (which == 0) {
                        openShareDialog();
                    } else if (which == 1) {
                        resetRates();
                    } else if (which == 2) {
                        currentIntroStep = 1;
                        showIntro();
                    }
                } else {
                    // Capture mode on the ranking adapter changes how rows draw. The first 10 rows
                    // are then rendered under a 40dp toolbar height and wrapped in a ShareView.
                    int toolBarHeight = DeviceHelper.convertDpToPixel(getSuperActivity(), 40);
                    rankingAdapter.setCapture(true);
                    rankingAdapter.notifyDataSetChanged();

                    Bitmap screenshot = BitmapHelper.getListViewItemsToBitmap(mRankListView, 10, toolBarHeight);
                    ShareView shareView = new ShareView(getSuperActivity(), mShow.getDisplayedTitleForShare(), mGroup, isCommunity, screenshot);

                    createShareImage(shareView);
                }
            }
        });
        builderSingle.create().show();
    }


    public void openShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.what_to_do);

        builder.setItems(R.array.share_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Option 0 shares the screenshot of the ranking list, option 1 the full
                // leaderboard; any other choice does nothing.
                if (which == 0) {
                    fullResult = false;
                    shareTop();
                } else if (which == 1) {
                    fullResult = true;
                    shareTop();
                }
            }
        });
        builder.create().show();
    }

    public void shareTop() {
        // Sharing needs at least one row in the ranking list adapter; otherwise an error dialog
        // explains there is no top.
        if (mRankListView.getAdapter().getCount() > 0) {
            getSuperActivity().displayLoader();
            if (fullResult) {
                // The full leaderboard is built from the drag adapter's items, which hold every
                // participant's point in the current order.
                LeaderboardShareView s = new LeaderboardShareView(getSuperActivity(),
                        mShow, adapter.getItems()
                );
                createShareImage(s);
            } else {
                int toolBarHeight = DeviceHelper.convertDpToPixel(getSuperActivity(), 40);
                rankingAdapter.setCapture(true);
                rankingAdapter.notifyDataSetChanged();

                Bitmap screenshot = BitmapHelper.getListViewItemsToBitmap(mRankListView, 10, toolBarHeight);
                ShareView s = new ShareView(getSuperActivity(), mShow.getDisplayedTitleForShare(),
                        mGroup, isCommunity, screenshot);
                createShareImage(s);
            }
        } else {
            getSuperActivity().showDialog(getSuperActivity().getString(R.string.error_no_top));
        }
    }

    /**
     * The share view is added to the container so it gets laid out. On its first pre-draw it is
     * drawn into bmp, shared and removed again.
     */
    private void createShareImage(RelativeLayout generated) {
        final RelativeLayout v = generated;
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed first so the capture runs once. Returning false cancels
                // that frame, so the temporary view never appears on screen.
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                // The bitmap is square, width by width, on a white background; content taller than
                // the width is cut off.
                bmp = Bitmap.createBitmap(v.getWidth(), v.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bmp, 0, 0, null);
                v.draw(canvas);
                startShareTop();
                getSuperActivity().getContainerView().removeView(v);
                getSuperActivity().hideLoader();
                return false;
            }
        });
        getSuperActivity().getContainerView().addView(v);
    }

    private void startShareTop() {
        // The file name is IMG_ plus the current milliseconds and .png, so successive shares get
        // distinct names.
        String title = "IMG_" + System.currentTimeMillis() + ".png";
        Uri ur;
        // From Android Q the image goes into Pictures through MediaStore. IS_PENDING at 1 hides
        // the entry while the PNG is written, and setting it back to 0 publishes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver resolver = getSuperActivity().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A failed write returns without sharing, leaving the pending entry in place.
                return;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);

            ur = uri;
        } else {
            // Before Q, MediaStore.insertImage stores the bitmap and returns its Uri as a string;
            // a null result means nothing is shared.
            String path = MediaStore.Images.Media.insertImage(getSuperActivity().getContentResolver(), bmp, title, null);
            ur = path != null ? Uri.parse(path) : null;
        }
        if (ur != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, ur);
            intent.setType("image/png");
            // NEW_TASK lets the chooser start as its own task from the activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getSuperActivity().startActivity(intent);
        }
    }

    /**
     * Span that forces a given Typeface on its text, used for the vote-count part of the community
     * title.
     */
    public class CustomTypefaceSpan extends TypefaceSpan {

        private final Typeface newType;

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            // A style bit the old paint had but the new typeface lacks is faked. Old bold-italic
            // (3) with a plain typeface (0) gives 3, so fake bold is set and the text is skewed by
            // -0.25.
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();

            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }
}

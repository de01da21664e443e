/*
 * Lets the user build a personal ranking ("top") of show participants by dragging them into order,
 * switch to a read-only view sorted by points, and then save, share or reset it; it also lets the
 * user replace their avatar from the camera or the gallery. Data flows from onResume to
 * requestParticipants, then to requestPoints (except in own-top mode), then to sortPoints,
 * showPoints and updateButton. Drags assign points by list index and write them to CacheManager
 * under keys from getComputeId. The methods share the params map, which picks own, country or
 * default mode and also carries the points posted by onMyTop, the participants list, and per-top
 * flags in CacheManager keyed through getComputeTop. Sharing draws a ShareView into bmp on its
 * first pre-draw, and startShareTop then stores that bitmap in MediaStore and sends it through a
 * share intent.
 */
package com.valbeto.valbeto.fragments;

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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.RankTopActivity;
import com.valbeto.valbeto.adapters.PointsTopAdapter;
import com.valbeto.valbeto.adapters.RankingTopAdapter;
import com.valbeto.valbeto.constants.Constants;
import com.valbeto.valbeto.enums.BannerType;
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
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.requests.ESBResponseListener;
import com.valbeto.valbeto.utils.FileUtils;
import com.valbeto.valbeto.views.EditGroupRowView;
import com.valbeto.valbeto.views.ShareView;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.vorlonsoft.android.rate.AppRate;
import com.woxthebox.draglistview.DragListView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RankTopFragment extends AbstractFragment<AbstractActivity> implements View.OnClickListener {
    private static final String TAG = "ShowFragment";
    /**
     * Key under which newInstance serializes the request map; onCreate reads params back from the
     * arguments with it, so the map survives fragment recreation.
     */
    private static final String BUNDLE_PARAMS = RankTopFragment.class.getPackage() + ".params";

    /**
     * Request codes for onActivityResult: a cancelled REQUEST_CODE sends the activity back, and
     * both picture codes lead to a photo upload.
     */
    public final static int REQUEST_CODE = 1;
    public final static int REQUEST_CODE_PICTURE_CAMERA = 2;
    public final static int REQUEST_CODE_PICTURE_GALLERY = 3;

    /**
     * Request parameters shared by every call in this fragment. "top" selects own-top mode,
     * otherwise "country" and then "mode" decide the cache keys, and onMyTop adds "points[i]" and
     * "participant-ids[i]" entries before posting.
     */
    private HashMap<String, String> params;

    private Profile profile;

    /**
     * Page index from newInstance; in own-top mode setupUI uses it directly as the index into the
     * friends list for the next friend's thumbnail.
     */
    private int position;
    private boolean isFirst;
    private boolean isLast;
    private List<Participant> participants;
    /**
     * Sentinel score meaning "not ranked yet". Points equal to it mark a participant as unmoved, a
     * cached value equal to it counts as no cached entry, and only participants with other values
     * count as treated or get posted.
     */
    private int minimumPoint = -100;

    /**
     * Adapter of the draggable editing list; the order of its items is the working order whose
     * indexes become points.
     */
    private PointsTopAdapter adapter;
    /**
     * Adapter of the read-only ranking; each refill in showPoints and onMyTop is followed by a
     * sort by points, highest first.
     */
    private RankingTopAdapter rankingAdapter;
    private SwingBottomInAnimationAdapter animationAdapter;

    private View mHeaderShow;
    private View bottomGrey;
    /**
     * mListView is the editable drag list and mRankListView the ranking list. onMyTop cross-fades
     * between them, and other methods use mRankListView.isShown() to tell which one is active.
     */
    private DragListView mListView;
    private ListView mRankListView;
    private LinearLayout dragLayout;
    private boolean participantHasBeenMoved = false;

    private EditGroupRowView mHeaderGroupView;

    private RelativeLayout introNumberView1;
    private RelativeLayout introNumberView2;
    private RelativeLayout introNumberView3;

    private TextView placeholderParticipants;
    private Button myTopButton;
    private ImageButton shareButton;
    private ImageButton communityButton;
    private ImageButton officialResultsButton;

    private View profileGrey;
    private NetworkImageView avatar;

    /**
     * Camera output file created when the camera option is chosen. onActivityResult rebuilds the
     * content URI from it for REQUEST_CODE_PICTURE_CAMERA, so it must be set before that result
     * arrives.
     */
    private File mPhotoFile;

    /**
     * Rendered share image, filled by the pre-draw listener in createShareImage and read by
     * startShareTop, both directly and from the permission callback.
     */
    private Bitmap bmp;

    private ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * Only the profile's user id goes into the arguments. params is both serialized into the
     * bundle and set on the field, and onCreate replaces the field with the deserialized copy.
     */
    public static RankTopFragment newInstance(HashMap<String, String> params, Profile profile, boolean isFirst, boolean isLast, int pos) {
        RankTopFragment fragment = new RankTopFragment();
        Bundle bundle = new Bundle();
        bundle.putString(Constants.BUNDLE_PROFILE, profile.getIdUser());
        bundle.putBoolean(Constants.BUNDLE_IS_FIRST, isFirst);
        bundle.putBoolean(Constants.BUNDLE_IS_LAST, isLast);
        bundle.putInt(Constants.BUNDLE_POSITION, pos);
        bundle.putSerializable(BUNDLE_PARAMS, params);
        fragment.setArguments(bundle);
        fragment.params = params;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile comes from ProfileHelper rather than from the id in the arguments. isFirst,
        // isLast, position and params are restored from the arguments set in newInstance, not from
        // savedInstanceState.
        profile = ProfileHelper.getInstance().getMine();
        isFirst = this.getArguments().getBoolean(Constants.BUNDLE_IS_FIRST);
        isLast = this.getArguments().getBoolean(Constants.BUNDLE_IS_LAST);
        position = this.getArguments().getInt(Constants.BUNDLE_POSITION);
        params = (HashMap<String, String>) this.getArguments().getSerializable(BUNDLE_PARAMS);

        // Launcher required permission
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    // registerForActivityResult has to run during onCreate, before the fragment
                    // starts. When permission is granted the share resumes with the bmp already
                    // drawn; otherwise a dialog explains the refusal.
                    if (isGranted) {
                        this.startShareTop();
                    } else {
                        AlertDialog.Builder builderInner = new AlertDialog.Builder(getActivity());
                        builderInner.setMessage(R.string.reject_permission);
                        builderInner.create().show();
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the profile id and isFirst are written here, while onCreate restores its fields
        // from the arguments.
        if (profile != null) {
            bundle.putString(Constants.BUNDLE_PROFILE, profile.getIdUser());
        }
        bundle.putBoolean(Constants.BUNDLE_IS_FIRST, isFirst);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here pairs with the unregister in onPause, so ShowEvent callbacks reach
        // onEvent only while the fragment is resumed.
        EventBus.getDefault().register(this);
        // Participants are refetched on every resume, so cached drag points are applied again each
        // time the fragment comes back.
        this.requestParticipants();
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaPlayerHelper.getInstance().pause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_profile, container, false);
        // setupUI runs before the view is returned. It depends on params and profile from
        // onCreate, and on views of the host activity already existing, since it looks some up
        // through getSuperActivity().findViewById.
        this.setupUI();
        return mView;
    }

    /**
     * Builds the per-participant cache key, preferring "top", then "country", then "mode". With
     * top="12" and participant "7" the key is "own-12-7"; with only country="fr" it is
     * "country-fr-7"; otherwise it is "default-<mode>-7". The same key is read when loading,
     * written on drags and cleared after posting or reset, so all of these must see the same
     * params.
     */
    private String getComputeId(String participantId) {
        return params.get("top") != null ? String.format("own-%s-%s", params.get("top"), participantId) :
                (params.get("country") != null ? String.format("country-%s-%s", params.get("country"), participantId) :
                        String.format("default-%s-%s", params.get("mode"), participantId));
    }

    /**
     * Same precedence without the participant id, for example "own-12"; it scopes the per-top
     * hasChanges and sent flags in CacheManager.
     */
    private String getComputeTop() {
        return (params.get("top") != null) ? String.format("own-%s", params.get("top")) :
                (params.get("country") != null) ? String.format("country-%s", params.get("country")) :
                        String.format("default-%s", params.get("mode"));
    }

    /**
     * Fetches the participant list for params and overlays any locally cached drag points. In
     * own-top mode the list is sorted straight away; otherwise requestPoints first merges the
     * stored points. Both error callbacks only defer to ESBResponseListener's own handling.
     */
    private void requestParticipants() {
        RequestManager.getInstance().getParticipants(params, new ESBResponseListener<List<Participant>>(this.getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Participant> result) {

                // Cache mechanism
                for (Participant participant : result) {
                    // A cached value wins over the one the server sent; a cached value equal to
                    // minimumPoint counts as absent and leaves the participant's points untouched.
                    String computeId = getComputeId(participant.getIdParticipant());
                    int points = CacheManager.getInstance().getPoints(computeId);
                    if (points != minimumPoint) {
                        participant.setPoints(points);
                    }
                    // Own-top mode makes no second request, so moved is set here from the merged
                    // points; sortPoints recomputes it anyway.
                    if (params.get("top") != null) {
                        participant.setMoved(participant.getPoints() > minimumPoint);
                    }
                }

                // Replaces the empty list created in setupUI; allParticipantTreated, the drag
                // rules and updateButton read this list from now on.
                participants = result;

                if (params.get("top") == null) {
                    requestPoints(params);
                } else {
                    sortPoints();
                }

            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse error) {
                super.onErrorFunctionalJSON(error);
            }

            @Override
            public void onErrorFunctional(VolleyError error) {
                super.onErrorFunctional(error);
            }
        });

    }

    /**
     * Merges the top's stored points into participants by matching ids, scanning both lists in a
     * nested loop. For each match the cached value is kept if present, otherwise the server's
     * points are taken. Participants missing from the response keep the points they already had.
     * Runs after requestParticipants and on a LOADED ShowEvent.
     */
    private void requestPoints(HashMap<String, String> params) {
        RequestManager.getInstance().getTopPoints(params, new ESBResponseListener<List<Participant>>(this.getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Participant> result) {

                for (Participant tmp : result) {
                    for (Participant participant : participants) {
                        if (tmp.getIdParticipant().equals(participant.getIdParticipant())) {
                            String computeId = getComputeId(tmp.getIdParticipant());
                            int points = CacheManager.getInstance().getPoints(computeId);
                            if (points != minimumPoint) {
                                participant.setPoints(points);
                            } else {
                                participant.setPoints(tmp.getPoints());
                            }
                            // Uses "greater than minimumPoint" for moved; sortPoints later resets
                            // it with "different from minimumPoint".
                            participant.setMoved(participant.getPoints() > minimumPoint);
                        }
                    }
                }

                // Sorting runs once, after the whole response has been merged.
                sortPoints();

            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse error) {
                super.onErrorFunctionalJSON(error);
            }

            @Override
            public void onErrorFunctional(VolleyError error) {
                super.onErrorFunctional(error);
            }
        });
    }

    /**
     * Copies participants into a new list, flags each one as moved when its points differ from
     * minimumPoint, and orders the copy: by year, newest first, when nobody has points, otherwise
     * by points, highest first. The sorted copy becomes the drag adapter's list, replacing what
     * showPoints puts there.
     */
    private void sortPoints() {
        List<Participant> tmpList = new ArrayList<>();

        getSuperActivity().hideLoader();

        int nbMoved = 0;
        boolean moved = false;
        for (Participant part : participants) {
            part.setMoved(!(part.getPoints() == minimumPoint));
            tmpList.add(part);
            if (part.isMoved()) {
                moved = true;
                nbMoved++;
            }
        }

        if (!moved) {
            // Example: for t1 year "2001" and t2 year "2010" the comparator returns 9, a positive
            // value, so 2010 comes first.
            Collections.sort(tmpList, (t1, t2) -> Integer.parseInt(t2.getYear()) - Integer.parseInt(t1.getYear()));
        } else {
            // Example: points 30, -100 and 50 sort to 50, 30, -100, so unranked participants sink
            // to the bottom.
            Collections.sort(tmpList, (t1, t2) -> t2.getPoints() - t1.getPoints());
        }

        // showPoints runs before setItemList, so the drag list ends up with the sorted copy while
        // the ranking list gets its own order by points.
        showPoints();

        adapter.setItemList(tmpList);
        adapter.notifyDataSetChanged();

        // This branch is reached only when every participant has points. The first sorted item
        // then differs from minimumPoint, so the top is flagged as sent, which updateButton reads.
        if (participants != null && participants.size() > 0 && nbMoved == participants.size()) {
            this.setSentToServer(tmpList.get(0).getPoints() != minimumPoint);
        }

        // An empty response hides both lists and shows the placeholder text instead.
        if (participants != null && participants.isEmpty()) {
            mListView.setVisibility(View.GONE);
            mRankListView.setVisibility(View.GONE);
            placeholderParticipants.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads participants into both adapters in their current order, sorts only the ranking by
     * points, and hides the drag tutorial header once any participant is moved. updateButton runs
     * last so the button reflects the new points.
     */
    private void showPoints() {

        if (adapter.getItems() != null) {
            adapter.getItems().clear();
        }
        adapter.getItems().addAll(participants);

        rankingAdapter.clear();
        rankingAdapter.addAll(participants);
        Collections.sort(rankingAdapter.getItems(), (t1, t2) -> t2.getPoints() - t1.getPoints());
        rankingAdapter.notifyDataSetChanged();

        // As soon as somebody has been moved, hide the tuto
        for (Participant participant : participants) {
            if (participant.isMoved()) {
                participantHasBeenMoved = true;
                // If the header's fade-out is still attached it is cancelled and the list padding
                // cleared through removePaddingListView, before the header is hidden.
                if (mHeaderShow.getAnimation() != null) {
                    mHeaderShow.getAnimation().cancel();
                    mHeaderShow.setAnimation(null);
                    this.removePaddingListView();
                }
                mHeaderShow.setVisibility(View.GONE);
                break;
            }
        }
        getSuperActivity().hideLoader();
        updateButton();
    }

    /**
     * Binds the fragment's own views and some views of the activity, then sets up the profile
     * header, the navigation arrows, both lists with their adapters, and the drag rules. Must run
     * after onCreate, because it reads params, profile, isFirst, isLast and position.
     */
    private void setupUI() {

        // profileGrey, bottomGrey and introNumberView1 are looked up in the activity rather than
        // in mView.
        this.profileGrey = getSuperActivity().findViewById(R.id.profileGrey);
        if (this.profileGrey != null) {
            this.profileGrey.setVisibility(View.GONE);
        }
        View arrowPrevButton = mView.findViewById(R.id.arrowPrevButton);
        View arrowNextButton = mView.findViewById(R.id.arrowNextButton);
        View shadowView = mView.findViewById(R.id.shadowView);

        NetworkImageView nextUserImageView = mView.findViewById(R.id.nextUserImageView);
        avatar = mView.findViewById(R.id.avatar);
        TextView userNameView = mView.findViewById(R.id.name);
        TextView groupCreatorName = mView.findViewById(R.id.groupCreatorName);
        groupCreatorName.setVisibility(View.GONE);

        TextView nbVotes = mView.findViewById(R.id.nbVotes);
        nbVotes.setVisibility(View.GONE);

        getSuperActivity().getActionBarButtonR();

        // The participants layout lives in a ViewStub; every list, button and tutorial view below
        // is found inside the inflated container, so the inflate has to come before those lookups.
        View mainContainerView = ((ViewStub) mView.findViewById(R.id.participants_container_stub)).inflate();

        mHeaderShow = mainContainerView.findViewById(R.id.tuto_dragdrop);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout_slow);

        this.bottomGrey = getSuperActivity().findViewById(R.id.bottomGrey);
        if (this.bottomGrey != null) {
            this.bottomGrey.setVisibility(View.GONE);
        }
        // Own-top mode shows navigation between friends: the shadow appears only on the first
        // page, and the back arrow on every other page.
        if (params.get("top") != null) {
            List<Profile> friendsList = ProfileHelper.getInstance().getFriendsList();

            shadowView.setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);
            arrowPrevButton.setVisibility(isFirst ? View.INVISIBLE : View.VISIBLE);

            // A position equal to friendsList.size() means there is no next friend, so the arrow
            // and the thumbnail are hidden. Otherwise friendsList.get(position) is the next
            // friend: position 2 with 5 friends loads the avatar at index 2.
            arrowNextButton.setVisibility(position == (friendsList.size()) ? View.INVISIBLE : View.VISIBLE);
            nextUserImageView.setVisibility(position == (friendsList.size()) ? View.INVISIBLE : View.VISIBLE);
            if (position < friendsList.size()) {
                Profile nextProfile = friendsList.get(position);
                ImageLoaderHelper.setRemoteImage(this.getSuperActivity(), nextUserImageView, nextProfile.getAvatar());
            }
        } else {
            nextUserImageView.setVisibility(View.GONE);
        }

        // Default image that shows before the remote avatar loads.
        this.avatar.setDefaultImageResId(R.drawable.avatar_alone);
        ImageLoaderHelper.setRemoteImage(this.getSuperActivity(), avatar, profile.getAvatar());
        userNameView.setText(profile.getName());

        // Tapping the avatar offers camera or gallery; both start an activity for result, and the
        // upload happens in onActivityResult.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new androidx.appcompat.app.AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.dialog_select_picture_title))
                        .setNeutralButton(R.string.dialog_from_camera, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // resolveActivity checks that some app can handle the capture
                                // intent before any file is created.
                                if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                                    mPhotoFile = null;
                                    try {
                                        // If file creation fails, the error dialog is shown and
                                        // mPhotoFile stays null, so the camera is not launched.
                                        mPhotoFile = FileUtils.createImageFile(getContext());
                                    } catch (IOException ex) {
                                        getSuperActivity().showDialog(getString(R.string.dialog_error_creating_file));
                                    }
                                    if (mPhotoFile != null) {
                                        // The FileProvider authority is the package name plus
                                        // ".fileprovider", and onActivityResult rebuilds the same
                                        // URI; both have to match the provider the app declares.
                                        Uri photoUri = FileProvider.getUriForFile(getContext().getApplicationContext(), getContext().getPackageName() + ".fileprovider", mPhotoFile);
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                        RankTopFragment.this.startActivityForResult(takePictureIntent, REQUEST_CODE_PICTURE_CAMERA);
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
                                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                RankTopFragment.this.startActivityForResult(galleryIntent, REQUEST_CODE_PICTURE_GALLERY);
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // Arrows get click handlers only when a neighbouring page exists; on the first or last
        // page that arrow has no handler.
        if (!isFirst) {
            arrowPrevButton.setOnClickListener((v) -> {
                ((RankTopActivity) getSuperActivity()).prevPressed();
            });
        }
        if (!isLast) {
            arrowNextButton.setOnClickListener((v) -> {
                ((RankTopActivity) getSuperActivity()).nextPressed();
            });
        }

        // 1st introduction animation
        mHeaderShow.startAnimation(fadeOutAnimation);

        // All three intro views start hidden.
        introNumberView1 = (RelativeLayout) getSuperActivity().findViewById(R.id.introNumberView1);
        introNumberView2 = (RelativeLayout) mainContainerView.findViewById(R.id.introNumberView2);
        introNumberView3 = (RelativeLayout) mainContainerView.findViewById(R.id.introNumberView3);

        introNumberView1.setVisibility(View.GONE);
        introNumberView2.setVisibility(View.GONE);
        introNumberView3.setVisibility(View.GONE);

        mRankListView = (ListView) mainContainerView.findViewById(R.id.rankListView);
        mListView = (DragListView) mainContainerView.findViewById(R.id.listView);
        dragLayout = (LinearLayout) mainContainerView.findViewById(R.id.dragLayout);

        // Starts empty so allParticipantTreated, updateButton and the drag rules work before the
        // first response arrives.
        participants = new ArrayList<>();
        placeholderParticipants = (TextView) mainContainerView.findViewById(R.id.placeholder_participants);

        myTopButton = (Button) mainContainerView.findViewById(R.id.my_top_button);
        // Grey is the starting "incomplete" look; updateButton later switches the button to blue
        // or green.
        BitmapHelper.customizeButton(this.getSuperActivity(), myTopButton, getResources().getColor(R.color.darkGray), getResources().getColor(R.color.lightGray));

        shareButton = (ImageButton) mainContainerView.findViewById(R.id.shareButton);
        shareButton.setOnClickListener((v) -> {
            openDialog();
        });

        communityButton = (ImageButton) mainContainerView.findViewById(R.id.communityButton);
        communityButton.setVisibility(View.GONE);

        officialResultsButton = (ImageButton) mainContainerView.findViewById(R.id.officialResultButton);
        officialResultsButton.setVisibility(View.GONE);

        mRankListView.setVisibility(View.INVISIBLE);

        // Passing true makes onMyTop refuse to switch views until every participant is ranked.
        myTopButton.setOnClickListener((view) -> {
            this.onMyTop(true);
        });

        // The ranking adapter is wrapped in a swing-in animation adapter bound to mRankListView.
        // The list's adapter is the wrapper, while the code keeps refilling rankingAdapter itself.
        rankingAdapter = new RankingTopAdapter(this.getSuperActivity());
        animationAdapter = new SwingBottomInAnimationAdapter(rankingAdapter);
        animationAdapter.setAbsListView(mRankListView);
        mRankListView.setAdapter(animationAdapter);

        adapter = new PointsTopAdapter(this.getSuperActivity(), false);

        mListView.setAdapter(adapter, true);
        mListView.setLongClickable(true);
        // Dragging assigns points by position: each moved participant at index i gets
        // PointsHelper.pointForPosition(i), and that value is cached under its getComputeId key so
        // it survives the next requestParticipants.
        mListView.setDragListListener(new DragListView.DragListListener() {

            @Override
            public void onItemDragStarted(int position) {
                // A drag may start only on an item at most one slot below the last moved item, so
                // the ranking grows from the top without gaps.
                if (canBeMovedToPosition(position)) {
                    adapter.getItems().get(position).setMoved(true);
                    // Points are recomputed for every moved item, not just the dragged one,
                    // because the indexes of the others can shift.
                    for (int i = 0; i < adapter.getItems().size(); i++) {
                        Participant tmp = adapter.getItems().get(i);
                        if (tmp.isMoved()) {
                            tmp.setPoints(PointsHelper.pointForPosition(i));
                            String computeId = getComputeId(tmp.getIdParticipant());
                            CacheManager.getInstance().putIntoCache(computeId, tmp.getPoints());
                        }
                    }

                    // The tutorial header collapses 700 ms after an allowed drag starts.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        animateHideHeader();
                    }, 700);

                    adapter.notifyDataSetChanged();

                    // Marks the top as edited, which makes onMyTop post it again and updateButton
                    // show "save".
                    setHasChanges(true);
                }
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Dropping an item on its own slot changes nothing.
                if (fromPosition != toPosition) {
                    // If the drop slot is allowed, the item now at toPosition becomes moved and
                    // all moved items get position-based points again. For example, with moved
                    // items at 0 to 2, dropping a new one at 3 gives it pointForPosition(3).
                    if (canBeMovedToPosition(toPosition)) {
                        adapter.getItems().get(toPosition).setMoved(true);
                        for (int i = 0; i < adapter.getItems().size(); i++) {
                            Participant tmp = adapter.getItems().get(i);
                            if (tmp.isMoved()) {
                                tmp.setPoints(PointsHelper.pointForPosition(i));
                                String computeId = getComputeId(tmp.getIdParticipant());
                                CacheManager.getInstance().putIntoCache(computeId, tmp.getPoints());
                            }
                        }
                        adapter.notifyDataSetChanged();

                        setHasChanges(true);
                        animateHideHeader();
                    } else {
                        // For a slot that is not allowed, the items at fromPosition and toPosition
                        // are swapped in the adapter list and the list is redrawn.
                        Collections.swap(adapter.getItems(), fromPosition, toPosition);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setCanDragHorizontally(false);

        // participants was just emptied, so this check depends only on connectivity: when offline,
        // the placeholder shows the connectivity message.
        if (participants.size() == 0 && !NetworkHelper.getInstance().isOnline()) {
            placeholderParticipants.setText(getString(R.string.participant_placeholder_conectivity));
        }

    }

    /**
     * A cancelled REQUEST_CODE leaves the screen through onBackPressed. For pictures with
     * RESULT_OK, the gallery returns its URI in data, while for the camera the URI is rebuilt from
     * mPhotoFile. The file is uploaded, and on an OK response the profile is fetched again so the
     * avatar view shows the new picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode == getSuperActivity().RESULT_CANCELED) {
                    getSuperActivity().onBackPressed();
                }
                break;
            case REQUEST_CODE_PICTURE_CAMERA:
            case REQUEST_CODE_PICTURE_GALLERY:
                if (resultCode == getSuperActivity().RESULT_OK) {
                    Uri uri = null;
                    if (requestCode == REQUEST_CODE_PICTURE_GALLERY) {
                        uri = data.getData();
                    } else {
                        uri = FileProvider.getUriForFile(getContext().getApplicationContext(), getContext().getPackageName() + ".fileprovider", mPhotoFile);
                    }
                    ESBResponseListener listener = new ESBResponseListener<GenericResponse>(this.getSuperActivity()) {
                        @Override
                        public void onResponseHTTP(GenericResponse obj) {
                            if (obj.isOK()) {
                                // The second request loads the updated profile, stores it as the
                                // current one in ProfileHelper and reloads the avatar from it.
                                ESBResponseListener listener2 = new ESBResponseListener<Profile>(RankTopFragment.this.getSuperActivity()) {
                                    @Override
                                    public void onResponseHTTP(Profile obj) {
                                        ProfileHelper.getInstance().setMine(obj);
                                        ImageLoaderHelper.setRemoteImage(RankTopFragment.this.getSuperActivity(), avatar, ProfileHelper.getInstance().getMine().getAvatar());
                                    }
                                };
                                RequestManager.getInstance().getProfileWithSuccess(listener2);
                            }
                        }
                    };
                    // FileUtils resolves the URI to a file; a null result shows an error dialog
                    // instead of uploading.
                    File file = FileUtils.getFileFromUri(getSuperActivity(), uri);
                    if (file != null) {
                        RequestManager.getInstance().postUploadPhoto(file, listener);
                    } else {
                        this.getSuperActivity().showDialog(getString(R.string.error_preparing_picture));
                    }
                }
                break;
        }

    }

    /**
     * Collapses the tutorial header by animating its layout height from its measured height down
     * to 0 over 300 ms, then hides it.
     */
    private void animateHideHeader() {

        final ValueAnimator valueAnimator = ValueAnimator.ofInt(mHeaderShow.getMeasuredHeight(), 0);
        valueAnimator.addUpdateListener((animation) -> {
            int current = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = mHeaderShow.getLayoutParams();
            params.height = current;
            mHeaderShow.setLayoutParams(params);

            // Only the frame where the height reaches 0 clears the fade animation, the padding and
            // the background and hides the view; earlier frames only shrink it.
            if (current == 0) {
                if (mHeaderShow.getAnimation() != null) {
                    mHeaderShow.getAnimation().cancel();
                    mHeaderShow.setAnimation(null);
                    this.removePaddingListView();
                }
                mHeaderShow.setBackground(null);
                mHeaderShow.setVisibility(View.GONE);
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();

    }

    /**
     * Finds the index of the last moved item in the drag list (0 when none is moved) and allows a
     * target at most one past it. Example: moved items at 0, 1 and 2 give maxNumber 2, so
     * positions 0 to 3 are allowed and 5 is refused; with nothing moved, only 0 and 1 are allowed.
     */
    private boolean canBeMovedToPosition(int from) {
        int maxNumber = 0;
        for (int j = 0; j < adapter.getItems().size(); j++) {
            Participant participantBis = adapter.getItems().get(j);
            if (participantBis.isMoved()) {
                maxNumber = j;
            }
        }
        if (from <= maxNumber + 1) {
            return true;
        }
        return false;
    }

    /**
     * Toggles between the editable list and the ranking. With fromUser set, a warning banner
     * blocks the switch until every participant has points. Going back to editing fades the drag
     * list in and the ranking out. Going to the ranking refills it from the drag list, hides the
     * tutorial and cross-fades. After each fade the hidden list becomes GONE and updateButton
     * refreshes the label.
     */
    private void onMyTop(boolean fromUser) {

        if (fromUser) {
            if (!this.allParticipantTreated()) {
                ((RankTopActivity) getSuperActivity()).presentCustomToast(BannerType.WARNINGNOTSENT);
                return;
            }
        }

        if (mRankListView.isShown()) {

            mListView.setVisibility(View.VISIBLE);
            // The tutorial header reappears only when the drag list has no items.
            if (adapter.getItems().isEmpty()) {
                mHeaderShow.setVisibility(View.VISIBLE);
            }

            // Only end values are given, so each alpha animates from its current value.
            ObjectAnimator mFadeInObjectAnimation = ObjectAnimator.ofFloat(mListView, View.ALPHA, new float[]{1.0f});
            ObjectAnimator mFadeOutObjectAnimator = ObjectAnimator.ofFloat(mRankListView, View.ALPHA, new float[]{0f});

            AnimatorSet mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(mFadeInObjectAnimation, mFadeOutObjectAnimator);

            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRankListView.setVisibility(View.GONE);
                    updateButton();
                }
            });
            mAnimatorSet.start();
        }
        // Now the ranking view will be displayed
        else {

            // Refilled from the drag adapter's items, which carry the latest drag points, rather
            // than from participants.
            rankingAdapter.clear();
            rankingAdapter.addAll(adapter.getItems());
            Collections.sort(rankingAdapter.getItems(), (t1, t2) -> t2.getPoints() - t1.getPoints());

            rankingAdapter.notifyDataSetChanged();
            mRankListView.setVisibility(View.VISIBLE);

            if (mHeaderShow.getAnimation() != null) {
                mHeaderShow.getAnimation().cancel();
                mHeaderShow.setAnimation(null);
                this.removePaddingListView();
            }
            mHeaderShow.setBackground(null);
            mHeaderShow.setVisibility(View.GONE);

            ObjectAnimator mFadeOutObjectAnimation = ObjectAnimator.ofFloat(mListView, View.ALPHA, new float[]{0.0f});
            ObjectAnimator mFadeInObjectAnimator = ObjectAnimator.ofFloat(mRankListView, View.ALPHA, new float[]{1f});

            AnimatorSet mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(mFadeOutObjectAnimation, mFadeInObjectAnimator);

            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mListView.setVisibility(View.GONE);
                    updateButton();
                }
            });
            mAnimatorSet.start();

            // Let's check if all participants have been treated
            if (this.allParticipantTreated()) {
                // If nothing changed, no need to post to server again
                if (!this.hasChanges()) {
                    // When nothing has been edited since the last successful post or reset, no
                    // request is sent; the view switch above still happens.
                    return;
                }
                // Collects the ids and points of every ranked participant in one loop, so index i
                // in both lists refers to the same participant, and Locale.US keeps the digits
                // ASCII. Example: 50 for id "a" and 30 for id "b" give points[0]=50,
                // participant-ids[0]=a, points[1]=30 and participant-ids[1]=b.
                List<String> keys = new ArrayList<>();
                List<String> values = new ArrayList<>();
                for (Participant participant : adapter.getItems()) {
                    if (participant.getPoints() != minimumPoint) {
                        keys.add(participant.getIdParticipant());
                        values.add(String.format(Locale.US, "%d", participant.getPoints()));
                    }
                }

                // These indexed entries go into the shared params map itself, so they stay in it
                // for later requests that pass params.
                for (int i = 0; i < values.size(); i++) {
                    String valuePoints = values.get(i);
                    params.put("points[" + i + "]", valuePoints);
                }

                for (int j = 0; j < keys.size(); j++) {
                    String keyParticipant = keys.get(j);
                    params.put("participant-ids[" + j + "]", keyParticipant);
                }

                RequestManager.getInstance().postTopPoints(params, new ESBResponseListener<GenericResponse>(this.getSuperActivity()) {
                    @Override
                    public void onResponseHTTP(GenericResponse result) {
                        // After a successful save, the cached drag points of these participants
                        // are removed, and requestPoints later loads the saved points from the
                        // server.
                        if (result.isOK()) {

                            for (Participant tmp : adapter.getItems()) {
                                String computeId = getComputeId(tmp.getIdParticipant());
                                CacheManager.getInstance().removeFromCache(computeId);
                            }

                            ((RankTopActivity) getSuperActivity()).presentCustomToast(BannerType.SUCCESS_TOP);

                            // Rate dialog
                            CacheManager.getInstance().putIntoCache(Constants.NUMBER_SHOW_TREATED, CacheManager.getInstance().getIntConstant(Constants.NUMBER_SHOW_TREATED) + 1);
                            // Counts successful saves: when the count goes from 2 to 3 the rate
                            // dialog is offered, and showRateDialog sets the count back to 0.
                            if (CacheManager.getInstance().getIntConstant(Constants.NUMBER_SHOW_TREATED).intValue() == 3) {
                                showRateDialog();
                            }

                            // Clearing hasChanges and setting the sent flag makes updateButton
                            // show the saved state.
                            setHasChanges(false);
                            setSentToServer(true);

                        }
                    }

                    // Both failure paths show the no-internet banner after the default handling;
                    // hasChanges stays true, so a later switch to the ranking tries the post
                    // again.
                    @Override
                    public void onErrorFunctional(VolleyError error) {
                        super.onErrorFunctional(error);
                        ((RankTopActivity) getSuperActivity()).presentCustomToast(BannerType.NOINTERNET);
                    }

                    @Override
                    public void onErrorFunctionalJSON(GenericResponse error) {
                        super.onErrorFunctionalJSON(error);
                        ((RankTopActivity) getSuperActivity()).presentCustomToast(BannerType.NOINTERNET);
                    }
                });
            }
        }
    }

    /**
     * Removes the padding of the drag list and of its container; used once the tutorial header is
     * gone.
     */
    private void removePaddingListView() {
        if (mListView != null) {
            mListView.setPadding(0, 0, 0, 0);
        }
        dragLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * Shows rate app dialog
     */
    private void showRateDialog() {
        // Resetting the counter means this check is reached again only after three more successful
        // saves.
        AppRate.showRateDialogIfMeetsConditions(mParentActivity);
        CacheManager.getInstance().putIntoCache(Constants.NUMBER_SHOW_TREATED, 0);
    }

    /**
     * EventBus delivers ShowEvent to this method by its name while the fragment is registered,
     * between onResume and onPause. SHARE renders and shares the ranking; LOADED merges the server
     * points into the current participants again.
     */
    public void onEvent(ShowEvent event) {
        if (event.getType() == ShowEvent.ShowEventType.SHARE) {
            shareTop();
        } else if (event.getType() == ShowEvent.ShowEventType.LOADED) {
            requestPoints(params);
        }

    }

    /**
     * Asks for confirmation, then calls resetTopPoints. On response, the cached drag points are
     * removed, the sent flag is cleared and participants are fetched again; if the ranking is
     * showing, onMyTop(false) switches back to editing without the completeness check.
     */
    private void resetRates() {
        new AlertDialog.Builder(getSuperActivity(), 4)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.dialog_reset_top_message))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ESBResponseListener listener = new ESBResponseListener<GenericResponse>(getSuperActivity()) {
                        @Override
                        public void onResponseHTTP(GenericResponse obj) {
                            for (Participant tmp : adapter.getItems()) {
                                String computeId = getComputeId(tmp.getIdParticipant());
                                CacheManager.getInstance().removeFromCache(computeId);
                            }
                            // The adapter flag goes false, so rows drop the treated state until
                            // updateButton sets it again.
                            adapter.allParticipantsTreated = false;
                            adapter.notifyDataSetChanged();
                            setSentToServer(false);
                            requestParticipants();
                            dialog.dismiss();
                            if (mRankListView.isShown()) {
                                onMyTop(false);
                            }
                        }
                    };
                    RequestManager.getInstance().resetTopPoints(params, listener);

                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    /**
     * Sorts the ranking by points, renders the items of mRankListView into a bitmap with a 40 dp
     * margin converted to pixels, and wraps it with a title in a ShareView, which createShareImage
     * draws and shares. The ranking reflects the drag list as it was at its last refill.
     */
    public void shareTop() {
        int margin = DeviceHelper.convertDpToPixel(this.getSuperActivity(), 40f);
        Collections.sort(rankingAdapter.getItems(), (t1, t2) -> t2.getPoints() - t1.getPoints());
        rankingAdapter.notifyDataSetChanged();
        Bitmap bitmapRank = BitmapHelper.getListViewItemsToBitmap(mRankListView, 10, margin);

        // The title uses the "name" entry of params; when it is absent, String.format writes
        // "null".
        String intro = String.format("My tops | %s", params.get("name"));
        SpannableString text = new SpannableString(intro);
        ShareView shareView = new ShareView(this.getSuperActivity(), text, null, false, bitmapRank);
        this.createShareImage(shareView);
    }

    /**
     * Option 0 shares and option 1 resets, following the order of alert_ranking_top_options.
     */
    public void openDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(R.string.what_to_do)
                .setItems(R.array.alert_ranking_top_options,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    //Share
                                    shareTop();
                                } else if (which == 1) {
                                    //Reset
                                    resetRates();
                                }
                            }
                        });
        mBuilder.create().show();
    }

    /**
     * The ShareView has to be laid out before it can be drawn, so it is attached to the activity
     * container and captured on its first pre-draw. The listener removes itself first, so the
     * capture happens only once. After sharing starts, the view is detached and the loader hidden.
     */
    private void createShareImage(RelativeLayout viewLayout) {

        final RelativeLayout view = viewLayout;

        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                // The bitmap uses the view's width for both sides, so it is square, and anything
                // drawn below that height is cut off.
                bmp = Bitmap.createBitmap(view.getWidth(), view.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bmp, 0, 0, null);
                view.draw(canvas);

                // start the intent for sharing
                startShareTop();

                getSuperActivity().getContainerView().removeView(view);
                getSuperActivity().hideLoader();

                // Returning false cancels this one drawing pass, since the view is detached right
                // away.
                return false;
            }
        });

        // Attach the view so it gets laid out and drawn
        getSuperActivity().getContainerView().addView(view);
    }

    /**
     * Saves bmp as a PNG named IMG_<millis>.png and shares its content URI. From Android 10 (Q)
     * on, the image is inserted into MediaStore under Pictures with IS_PENDING 1, written, and
     * then published by setting IS_PENDING back to 0. Older versions use insertImage. A write
     * failure returns without sharing.
     */
    private void startShareTop() {

        String fakePath = "IMG_" + System.currentTimeMillis() + ".png";
        Uri bmpUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fakePath);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            ContentResolver resolver = getSuperActivity().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return;
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            bmpUri = uri;
        } else {
            bmpUri = Uri.parse(MediaStore.Images.Media.insertImage(this.getSuperActivity().getContentResolver(),
                    bmp, fakePath, null));
        }

        // The share intent starts only when a URI was obtained.
        if (bmpUri != null) {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.setType("image/png");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getSuperActivity().startActivity(shareIntent);
        }
    }

    /**
     * Reads the per-top "has changes" flag, whose key is getComputeTop plus "HasChanges", for
     * example "own-12HasChanges".
     */
    private boolean hasChanges() {
        return CacheManager.getInstance().getBooleanConstant(String.format("%sHasChanges", getComputeTop()));
    }

    /**
     * Stores the flag and refreshes the button right away.
     */
    private void setHasChanges(boolean hasChanges) {
        CacheManager.getInstance().putIntoCache(String.format("%sHasChanges", getComputeTop()), hasChanges);
        updateButton();
    }

    /**
     * Cached flag that records whether this top's ranking is on the server. It is set after a
     * successful post or when every loaded participant already has points, and cleared on reset.
     */
    private boolean sentToServer() {
        return CacheManager.getInstance().getBooleanConstant(String.format("%SentToServer", getComputeTop()));
    }

    /**
     * Stores the sent flag and refreshes the button right away.
     */
    private void setSentToServer(boolean hasChanges) {
        CacheManager.getInstance().putIntoCache(String.format("%SentToServer", getComputeTop()), hasChanges);
        updateButton();
    }

    /**
     * True only when the list is non-empty and every participant has points other than
     * minimumPoint. Example: points 50, 30 and -100 give 2 of 3, so false; an empty list is false
     * as well.
     */
    private boolean allParticipantTreated() {
        List<String> keys = new ArrayList<>();
        for (Participant participant : participants) {
            if (participant.getPoints() != minimumPoint) {
                keys.add(participant.getIdParticipant());
            }
        }
        return (keys.size() == participants.size() && !participants.isEmpty());
    }

    /**
     * Styles myTopButton green when the top is sent and complete, blue when only complete, and
     * grey otherwise; the colour step is skipped when there is no context. While the ranking
     * shows, the label offers editing. Otherwise the label is "my top" only when the top is sent,
     * complete and unchanged, the one case that sets adapter.allParticipantsTreated; every other
     * case shows "save", and unsent changes turn green into blue.
     */
    private void updateButton() {
        if (this.getContext() != null) {
            if (this.sentToServer() && this.allParticipantTreated()) {
                BitmapHelper.customizeButton(this.getSuperActivity(), myTopButton, this.getContext().getResources().getColor(R.color.darkGreen), getResources().getColor(R.color.lightGreen));
            } else if (this.allParticipantTreated()) {
                BitmapHelper.customizeButton(this.getSuperActivity(), myTopButton, this.getContext().getResources().getColor(R.color.middleBlue), getResources().getColor(R.color.blue));
            } else {
                BitmapHelper.customizeButton(this.getSuperActivity(), myTopButton, this.getContext().getResources().getColor(R.color.darkGray), getResources().getColor(R.color.lightGray));
            }
        }
        if (mRankListView.isShown()) {
            myTopButton.setText(R.string.edit_my_top);
        } else {
            officialResultsButton.setActivated(false);
            adapter.allParticipantsTreated = false;

            if (this.sentToServer() && this.allParticipantTreated()) {
                if (this.hasChanges()) {
                    myTopButton.setText(R.string.save_my_top);
                    if (this.getContext() != null) {
                        BitmapHelper.customizeButton(this.getSuperActivity(), myTopButton, this.getContext().getResources().getColor(R.color.middleBlue), getResources().getColor(R.color.blue));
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

    /**
     * When the left margin of mHeaderGroupView's shape view is at least 1, a 200 ms ValueAnimator
     * is started; a margin below 1 starts no animation.
     */
    @Override
    public void onClick(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHeaderGroupView.shapeView.getLayoutParams();
        float value = 40f;
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());

        ValueAnimator valueAnimator = params.leftMargin < 1 ? null : ValueAnimator.ofInt(0);
        if (valueAnimator != null) {
            valueAnimator.setDuration(200);
            valueAnimator.addUpdateListener((animation) -> {
                // Each frame writes the animated value into leftMargin and keeps the other three
                // margins as they were.
                params.setMargins((int) animation.getAnimatedValue(), params.topMargin, params.rightMargin, params.bottomMargin);
                mHeaderGroupView.shapeView.setLayoutParams(params);
            });
            valueAnimator.start();
        }
    }

}

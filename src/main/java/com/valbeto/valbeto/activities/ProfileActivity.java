/*
 * Base screen for the signed-in user's profile: it shows the cached avatar and name above a
 * container for a fragment, and lets the user replace the avatar with a camera shot or a gallery
 * image. Every header refresh reads the profile from the ProfileHelper singleton, so refreshes
 * after resume, after a ConnectEvent or after an upload all show the same state. A camera capture
 * first creates the target file, which is kept in the instance state and read back in
 * onActivityResult. An upload that succeeds is followed by a profile fetch, which stores the new
 * profile and redraws the header.
 */
package com.valbeto.valbeto.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.events.ConnectEvent;
import com.valbeto.valbeto.helpers.ActivityNavigationHelper;
import com.valbeto.valbeto.helpers.ImageLoaderHelper;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.friendsWS.Followings;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ESBResponseListener;
import com.valbeto.valbeto.utils.FileUtils;
import com.facebook.login.LoginManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class ProfileActivity extends MenuAbstractActivity {
    private static final String TAG = "ProfileActivity";

    /**
     * A result with this code that comes back cancelled makes the activity go back through
     * super.onBackPressed.
     */
    public static final int REQUEST_CODE = 0x01;
    /**
     * Both picture codes lead to the same upload path in onActivityResult; only the way the image
     * URI is found differs.
     */
    public static final int REQUEST_CODE_PICTURE_CAMERA = 0x02;
    public static final int REQUEST_CODE_PICTURE_GALLERY = 0x03;

    /**
     * Placed into containerView during onCreate only if it is already non-null when that check
     * runs, so subclasses must assign it before that point.
     */
    protected Fragment fragment;
    protected NetworkImageView avatar;
    protected TextView name;
    protected FrameLayout containerView;
    protected RelativeLayout headProfilContainerView;
    /**
     * Target file for the camera app's full-size image; it is saved under "photoFile" so it
     * survives the activity being recreated while the camera app is in front.
     */
    private File mPhotoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            mPhotoFile = (File) savedInstanceState.getSerializable("photoFile");
        // The check avoids registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        avatar = (NetworkImageView) findViewById(R.id.avatar);
        // The default drawable stays visible until refreshProfile loads the remote avatar.
        if (avatar != null) avatar.setDefaultImageResId(R.drawable.avatar_alone);
        name = (TextView) findViewById(R.id.name);
        containerView = (FrameLayout) findViewById(R.id.containerView);
        headProfilContainerView = (RelativeLayout) findViewById(R.id.headProfilLayout);

        // With no cached profile the Facebook session is ended and the login screen is opened; the
        // rest of onCreate still runs.
        if (ProfileHelper.getInstance().getMine() == null) {
            LoginManager.getInstance().logOut();
            ActivityNavigationHelper.presentLogin(this);
        }

        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(containerView.getId(), fragment, TAG).commit();

        // Tapping the avatar opens a chooser: the neutral button captures a new photo and the
        // positive button picks from the gallery.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                builder.setTitle(getString(R.string.dialog_select_picture_title))
                        .setNeutralButton(R.string.dialog_from_camera, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // If no installed app can handle image capture, an error dialog is
                                // shown instead.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    // Cleared first so that a failed file creation leaves it null
                                    // and the capture is never started.
                                    mPhotoFile = null;
                                    try {
                                        mPhotoFile = FileUtils.createImageFile(ProfileActivity.this);
                                    } catch (IOException ex) {
                                        showDialog(getString(R.string.dialog_error_creating_file));
                                    }
                                    if (mPhotoFile != null) {
                                        // The content URI uses the authority package name +
                                        // ".fileprovider"; the camera app writes into this file,
                                        // so the camera result later rebuilds the URI from
                                        // mPhotoFile.
                                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", mPhotoFile);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                        startActivityForResult(intent, REQUEST_CODE_PICTURE_CAMERA);
                                    }
                                } else {
                                    showDialog(getString(R.string.dialog_error_need_camera));
                                }
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.dialog_from_gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A gallery pick returns the chosen image's URI in the result intent's
                        // data.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, REQUEST_CODE_PICTURE_GALLERY);
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the header reflects profile changes made on other screens.
        refreshProfile();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("photoFile", mPhotoFile);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResumeFragments() {
        // Also rebuilds the left drawer, and rebuilds the right drawer only when a profile is
        // cached.
        super.onResumeFragments();
        refreshProfile();
        buildNavigationDrawer();
        if (ProfileHelper.getInstance().getMine() != null)
            buildRightNavigationDrawer(true);
    }

    /**
     * EventBus handler for ConnectEvent: it refreshes the header and starts three independent
     * requests, each of which stores its data in ProfileHelper and then rebuilds the right drawer,
     * so the drawer may be rebuilt up to three times, in whatever order the responses arrive.
     */
    public void onEvent(ConnectEvent event) {
        refreshProfile();
        buildNavigationDrawer();
        requestFollowingDatas();
        requestGroupDatas();
        requestGroupMeDatas();
    }

    private void requestFollowingDatas() {
        ESBResponseListener<Followings> listener = new ESBResponseListener<Followings>(this) {
            @Override
            public void onResponseHTTP(Followings response) {
                ProfileHelper.getInstance().saveFollowings(response);
                buildRightNavigationDrawer(true);
            }
        };
        RequestManager.getInstance().getFollowingsWithSuccess(listener);
    }

    private void requestGroupDatas() {
        ESBResponseListener<List<Group>> listener = new ESBResponseListener<List<Group>>(this) {
            @Override
            public void onResponseHTTP(List<Group> response) {
                ProfileHelper.getInstance().saveGroups(response);
                buildRightNavigationDrawer(true);
            }
        };

        RequestManager.getInstance().getGroupsWithSuccess(listener);
    }

    public void requestGroupMeDatas() {
        ESBResponseListener<List<GroupMe>> listener = new ESBResponseListener<List<GroupMe>>(this) {
            @Override
            public void onResponseHTTP(List<GroupMe> response) {
                ProfileHelper.getInstance().saveGroupsMe(response);
                buildRightNavigationDrawer(true);
            }
        };

        RequestManager.getInstance().getGroupMeWithSuccess(listener);

    }

    /**
     * Does nothing when no profile is cached, leaving the default avatar and the current name
     * text.
     */
    protected void refreshProfile() {
        if (ProfileHelper.getInstance().getMine() != null) {
            ImageLoaderHelper.setRemoteImage(this, avatar, ProfileHelper.getInstance().getMine().getAvatar());
            if (name != null) name.setText(ProfileHelper.getInstance().getMine().getName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE && resultCode == RESULT_CANCELED) {
            super.onBackPressed();
        }

        // The upload is a two-step chain: post the photo, and if the generic response is OK, fetch
        // the profile again, store it as the current one and redraw the header; a response that is
        // not OK leaves the header unchanged.
        if ((requestCode == REQUEST_CODE_PICTURE_GALLERY || requestCode == REQUEST_CODE_PICTURE_CAMERA) && resultCode == RESULT_OK) {
            ESBResponseListener<GenericResponse> listener = new ESBResponseListener<GenericResponse>(this) {
                @Override
                public void onResponseHTTP(GenericResponse response) {
                    if (response.isOK()) {
                        ESBResponseListener<Profile> profileESBResponseListener = new ESBResponseListener<Profile>(ProfileActivity.this) {
                            @Override
                            public void onResponseHTTP(Profile response) {
                                ProfileHelper.getInstance().setMine(response);
                                refreshProfile();
                            }
                        };

                        RequestManager.getInstance().getProfileWithSuccess(profileESBResponseListener);
                    }
                }
            };

            Uri uri;

            // Gallery results carry the URI in the intent, while camera results rebuild it from
            // mPhotoFile through the same FileProvider authority used when the capture started.
            if (requestCode == REQUEST_CODE_PICTURE_GALLERY) {
                uri = data.getData();
            } else {
                uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", mPhotoFile);
            }

            // The URI is turned into a File for the upload; a null result shows an error dialog
            // and sends no request.
            File mFile = FileUtils.getFileFromUri(this, uri);

            if (mFile != null) {
                RequestManager.getInstance().postUploadPhoto(mFile, listener);
            } else {
                showDialog(getString(R.string.error_preparing_picture));
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_profile;
    }
}

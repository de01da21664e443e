/*
 * Runs the settings screen against the server: renaming from the side menu, changing the password,
 * picking or shooting an avatar, logging out and deleting the account. Most tests check both what
 * the screen shows and what the server now holds, using ask to make a call through ApiManager and
 * wait for its answer. Dialog choices go through clickDialogButton, and FileProvider's static root
 * cache is cleared before each test so output Uris are built for the current test's folders.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.menu.MenuEntry;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import app.scoreboard.GroupRepository;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SettingsActivityTest extends AppTest {

    /** What the server answers to a call made through the app's ApiManager: the object, or the error code. */
    private static Object ask(BaseActivity activity, Consumer<ApiCallback> call) {
        // A one-element array lets the anonymous callback hand its answer back, since captured
        // locals must stay effectively final; the wait ends once either branch has stored
        // something.
        Object[] answer = {null};
        call.accept(new ApiCallback(activity) {
            @Override
            public void onResponseHTTP(Object response) {
                answer[0] = response;
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse errors) {
                // On a functional error the answer is the error code, which callers compare with
                // strings such as NotLoggedIn or WrongCredentials.
                answer[0] = errors.getErrors().getCode();
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** FileProvider keeps the roots of the first test that used it, and each test has its own cache folder. */
    @Before
    public void freshFileProviderRoots() throws Exception {
        // sCache is FileProvider's non-public static map of roots; clearing it makes the next
        // lookup rebuild the roots from this test's own folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs whatever the click posted, so the dialog's action has
        // happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameFromTheSideMenuShowsInTheHeader() {
        signInAlice();
        ActivityController<HomeYearActivity> homeController = Robolectric.buildActivity(HomeYearActivity.class).setup();
        HomeYearActivity home = homeController.get();
        StickyListHeadersListView sideMenu = home.findViewById(R.id.side_menu_list);
        // The settings row is found by its title rather than a fixed position; if no row matched,
        // getItem would run past the end and the test would fail.
        int settingsRow = 0;
        while (!((MenuEntry) sideMenu.getAdapter().getItem(settingsRow)).getName().equals(home.getString(R.string.settings))) {
            settingsRow++;
        }
        // The wrapped ListView takes the position twice, as position and as row id.
        sideMenu.getWrappedList().performItemClick(null, settingsRow, settingsRow);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // Puts the home screen in the background while settings is in front, as on a device.
        homeController.pause().stop();

        SettingsActivity settings = start(SettingsActivity.class, opened);
        type(settings, R.id.settings_editText_name, "Alicia");
        settings.findViewById(R.id.settings_button_name).performClick();
        waitFor(settings::isFinishing);

        // The header is read only after home comes back to the front, so returning to it is what
        // must refresh the name; the server must hold the new name as well.
        homeController.restart().start().resume();
        assertEquals("Alicia", ((TextView) home.findViewById(R.id.main_activity_profile_name)).getText().toString());
        assertEquals("Alicia", ((Profile) ask(home, ApiManager.getInstance()::getOwnProfile)).getName());
    }

    @Test
    public void changePasswordIsCheckedByTheServer() {
        signInAlice();
        SettingsActivity settings = start(SettingsActivity.class);
        type(settings, R.id.settings_editText_oldPassword, "not-my-pass");
        type(settings, R.id.settings_editText_newPassword, "alice-new");
        type(settings, R.id.settings_editText_confirmPassword, "alice-new");
        settings.findViewById(R.id.settings_button_password).performClick();
        // A wrong current password is turned down by the server, whose message becomes the dialog
        // text.
        waitFor(() -> dialogText() != null);
        assertEquals("The current password is wrong.", dialogText());

        ShadowDialog.reset();
        // Only the old password is retyped; the new and confirm fields still hold alice-new from
        // the first attempt.
        type(settings, R.id.settings_editText_oldPassword, "alice-pass");
        settings.findViewById(R.id.settings_button_password).performClick();
        waitFor(() -> dialogText() != null);
        assertEquals(settings.getString(R.string.settings_password_changed_text), dialogText());
        // Confirming the success dialog must close the settings screen.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());

        // Logging in with the new password proves the change reached the server.
        Object answer = ask(settings, cb -> ApiManager.getInstance().login("alice@valbeto.test", "alice-new", "en", cb));
        assertEquals("alice@valbeto.test", ((Profile) answer).getEmail());
    }

    @Test
    public void avatarFromTheGalleryIsUploadedAndTheProfileReloaded() throws Exception {
        signInAlice();
        SettingsActivity settings = start(SettingsActivity.class);
        settings.findViewById(R.id.toolbar_image_avatar).performClick();
        // The positive button of the avatar dialog chooses the gallery, which must be started with
        // ACTION_PICK under request code 3.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(3, pick.requestCode);

        // A real 300 by 300 PNG is written so the Uri handed back points at a readable image file.
        File picked = new File(settings.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        waitFor(() -> GroupRepository.getInstance().getMine().getAvatar() != null);
        // The screen must leave a non-empty data.png in its cache folder, and the avatar kept
        // locally must match the one the server returns.
        assertTrue(new File(settings.getCacheDir(), "data.png").length() > 0);
        String avatar = GroupRepository.getInstance().getMine().getAvatar();
        assertTrue(avatar, avatar.contains("/avatars/1-"));
        assertEquals(avatar, ((Profile) ask(settings, ApiManager.getInstance()::getOwnProfile)).getAvatar());
    }

    @Test
    public void avatarFromTheCameraAsksForAPhotoInTheSharedCacheFile() {
        signInAlice();
        SettingsActivity settings = start(SettingsActivity.class);
        // Robolectric's package manager resolves no activity for a capture intent by default, so a
        // capture activity is registered before the avatar dialog is used.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        settings.findViewById(R.id.toolbar_image_avatar).performClick();
        // The neutral button chooses the camera; the capture intent must use request code 2 and
        // carry an output Uri under the app's file provider authority, where the photo is to be
        // written.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        ShadowActivity.IntentForResult capture = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(2, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.valbeto.valbeto.fileprovider", output.getAuthority());
    }

    @Test
    public void logOutEndsTheSessionClearsLocalDataAndGoesHome() {
        signInAlice();
        SettingsActivity settings = start(SettingsActivity.class);
        settings.findViewById(R.id.settings_button_logout).performClick();

        // The next screen is started only once logging out has completed, so the test waits for it
        // to appear.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeYearActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP must be set so the home screen clears what was stacked above it; the own
        // profile, the remembered e-mail and the server session must all be gone.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(GroupRepository.getInstance().getMine());
        assertNull(CacheManager.getInstance().getStringPref("lastEmailLoggedIn"));
        assertEquals("NotLoggedIn", ask(settings, ApiManager.getInstance()::getOwnProfile));
    }

    @Test
    public void deleteAccountAfterConfirmingRemovesItOnTheServer() {
        signInAlice();
        SettingsActivity settings = start(SettingsActivity.class);
        settings.findViewById(R.id.settings_button_delete).performClick();
        // The delete button first shows a confirmation, whose positive button carries the deletion
        // out.
        assertEquals(settings.getString(R.string.delete_account_description), dialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(HomeYearActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(GroupRepository.getInstance().getMine());
        // The old credentials are refused afterwards, which shows the account is gone on the
        // server.
        assertEquals("WrongCredentials",
                ask(settings, cb -> ApiManager.getInstance().login("alice@valbeto.test", "alice-pass", "en", cb)));
    }

    @Test
    public void photoFromTheCameraIsUploadedWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        signInAlice();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        controller.get().findViewById(R.id.toolbar_image_avatar).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        Uri output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a PNG into the cache file named by the output Uri's last path segment, where the
        // capture would have put the photo.
        try (FileOutputStream out = new FileOutputStream(new File(controller.get().getCacheDir(), output.getLastPathSegment()))) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Recreating replaces the instance that started the capture; the result, with request code
        // 2 and no data Intent, goes to the new instance, which must still find and upload the
        // photo.
        controller.recreate();
        controller.get().onActivityResult(2, Activity.RESULT_OK, null);
        waitFor(() -> GroupRepository.getInstance().getMine().getAvatar() != null);
        controller.pause().stop().destroy();
    }

    @Test
    public void typingANameBeforeTheProfileIsLoadedEnablesTheNameButton() {
        // No one is signed in, so no profile gets loaded, yet typing a name must still enable the
        // name button.
        SettingsActivity settings = start(SettingsActivity.class);
        type(settings, R.id.settings_editText_name, "Alicia");
        assertTrue(settings.findViewById(R.id.settings_button_name).isEnabled());
    }
}

/*
 * Drives the login screen against the test accounts. A good login ends the screen with RESULT_OK,
 * keeps the profile in the group repository and caches the email. An empty password, a wrong
 * password and a disabled account each end in a dialog, with the screen left open and no profile
 * kept. The forgot-password dialog sends the typed address and confirms.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;
import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.CacheManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.scoreboard.GroupRepository;

public class LoginActivityTest extends AppTest {

    @Test
    public void logInKeepsTheProfileAndTheEmailForTheHeaders() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email, "alice@valbeto.test");
        type(login, R.id.password, "alice-pass");
        login.findViewById(R.id.login_button).performClick();

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Alice", GroupRepository.getInstance().getMine().getName());
        // The last email is stored under lastEmailLoggedIn in the cache manager's preferences.
        assertEquals("alice@valbeto.test", CacheManager.getInstance().getStringPref("lastEmailLoggedIn"));
    }

    @Test
    public void emptyFieldWrongPasswordAndDisabledAccountAreRefused() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email, "alice@valbeto.test");
        // With the password empty the check fails on the phone: the dialog is there at once and no
        // spinner shows, so no wait is needed.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.login_error), dialogText());
        assertFalse(visible(login.findViewById(R.id.spinner)));

        // Reset clears the recorded dialogs, so the wait below ends only on the dialog from this
        // attempt.
        ShadowDialog.reset();
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> dialogText() != null);
        // The wrong-password text is compared as a literal, not a string resource.
        assertEquals("Wrong e-mail or password.", dialogText());

        ShadowDialog.reset();
        type(login, R.id.email, "carol@valbeto.test");
        type(login, R.id.password, "carol-pass");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> dialogText() != null);
        // The activation timestamp, read with default 0, must be positive, so it was written.
        assertEquals(login.getString(R.string.activation_link_sent), dialogText());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getLong("ActivationLinkSentOn", 0) > 0);

        assertFalse(login.isFinishing());
        assertNull(GroupRepository.getInstance().getMine());
    }

    @Test
    public void resetPasswordSendsTheTypedEmailAndConfirms() {
        LoginActivity login = start(LoginActivity.class);
        // The handler is called directly with a null view; the dialog it builds holds a
        // TextInputLayout whose field takes the address.
        login.onPasswordForgot(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextInputLayout) shadowOf(dialog).getView()).getEditText().setText("bob@valbeto.test");
        // Reset before the click so dialogText cannot return the input dialog itself; the wait
        // then ends on the confirmation.
        ShadowDialog.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> dialogText() != null);
        assertEquals(login.getString(R.string.forgot_password_success), dialogText());
    }
}

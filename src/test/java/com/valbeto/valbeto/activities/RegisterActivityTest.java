/*
 * Drives the sign-up screen end to end: starting it from the login screen, filling its three
 * fields and pressing subscribe. Each test reads the outcome from the activity's result code and
 * finishing state and from the profile GroupRepository holds as the user's own, so a registration
 * counts only when the screen and that stored profile agree.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.profileWS.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.scoreboard.GroupRepository;

public class RegisterActivityTest extends AppTest {

    @Test
    public void signUpFromLoginRegistersLogsInAndClosesLogin() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.signup_button).performClick();
        ShadowActivity.IntentForResult signUp = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // The login screen must ask for a result under request code 1, because that result is
        // later handed back to it and the login reacts by finishing.
        assertEquals(1, signUp.requestCode);

        RegisterActivity register = start(RegisterActivity.class, signUp.intent);
        type(register, R.id.edit_text_mail, "dave@valbeto.test");
        type(register, R.id.edit_text_mptp, "dave-pass");
        type(register, R.id.edit_text_name, "Dave");
        register.findViewById(R.id.buttonSubscribe).performClick();

        // The screen finishes only once registration has completed, so the test waits instead of
        // asserting right after the click.
        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        Profile mine = GroupRepository.getInstance().getMine();
        assertEquals("Dave", mine.getName());
        assertEquals("dave@valbeto.test", mine.getEmail());

        // Robolectric does not carry the result from one started activity back to the other, so it
        // is delivered here by hand; an OK result must make the login finish with OK too.
        shadowOf(login).receiveResult(signUp.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(true, login.isFinishing());
    }

    @Test
    public void missingFieldAndUsedEmailAreRefusedAndBackCancels() {
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.edit_text_mail, "alice@valbeto.test");
        type(register, R.id.edit_text_mptp, "other-pass");
        register.findViewById(R.id.buttonSubscribe).performClick();
        // With the name left empty the refusal appears at once, so no wait is needed before
        // reading the dialog.
        assertEquals(register.getString(R.string.registration_failure_missing_field), dialogText());

        // Clearing the recorded dialogs makes the wait below end only on the dialog the second
        // click brings up.
        ShadowDialog.reset();
        type(register, R.id.edit_text_name, "Alice again");
        register.findViewById(R.id.buttonSubscribe).performClick();
        waitFor(() -> dialogText() != null);
        // This text is the answer for an e-mail already in use, not a string resource; the screen
        // must stay open and no own profile may be stored.
        assertEquals("This e-mail is already registered.", dialogText());
        assertFalse(register.isFinishing());
        assertNull(GroupRepository.getInstance().getMine());

        // Backing out must report a cancelled result so the caller knows nothing was registered.
        register.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
        assertEquals(true, register.isFinishing());
    }

    @Test
    public void spacesTypedInEmailAndPasswordAreLeftOutOfTheLoginThatFollows() {
        RegisterActivity register = start(RegisterActivity.class);
        // A trailing space after the address and a space inside the password; only the stored
        // e-mail is checked, and it must come back without the space.
        type(register, R.id.edit_text_mail, "dave@valbeto.test ");
        type(register, R.id.edit_text_mptp, "dave pass");
        type(register, R.id.edit_text_name, "Dave");
        register.findViewById(R.id.buttonSubscribe).performClick();

        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("dave@valbeto.test", GroupRepository.getInstance().getMine().getEmail());
    }
}

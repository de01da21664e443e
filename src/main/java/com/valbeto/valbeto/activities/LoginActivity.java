/*
 * Signs the user in with email and password, and also offers password reset, sign-up and links to
 * the terms and a desktop configuration page. onLogin checks that both fields are filled, then
 * attemptLogin sends the credentials with the device language. On success the profile is stored in
 * GroupRepository and the screen finishes with RESULT_OK for its caller. A disabled account is
 * passed to AccountHelper with the same credentials. Every activity result is also forwarded to
 * the Facebook CallbackManager created in onCreate.
 */
package com.valbeto.valbeto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;
import com.facebook.CallbackManager;
import com.google.android.material.textfield.TextInputLayout;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;
import java.util.Locale;

import com.valbeto.valbeto.helpers.AccountHelper;

import app.scoreboard.ButtonStyler;
import app.scoreboard.GroupRepository;
import app.scoreboard.Navigator;

public class LoginActivity extends BaseActivity {

    private EditText passwordField;
    private EditText emailField;
    private TextView legalLink;
    private TextView browserLink;

    /**
     * Holds the time the activation link was sent, read from preferences in onCreate. It stays
     * null when no time was recorded.
     */
    private Date activationSentOn = null;

    private CallbackManager callbackManager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * True when both fields hold at least one character; input made only of whitespace still
     * passes.
     */
    private boolean hasCredentials() {
        return !TextUtils.isEmpty(emailField.getText())
                && !TextUtils.isEmpty(passwordField.getText());
    }

    public void attemptLogin() {
        // Removes only spaces, wherever they occur, so "ab cd" becomes "abcd"; tabs and other
        // whitespace stay. The password is treated the same way.
        final String email = emailField.getText().toString().replace(" ", "");
        final String password = passwordField.getText().toString().replace(" ", "");

        // Only the language code of the current locale is sent to the server.
        Locale current = getResources().getConfiguration().locale;

        ApiCallback callback = new ApiCallback(this) {
            public void onProfileLoaded(Profile profile) {
                GroupRepository.getInstance().setMine(profile);
                // RESULT_OK tells the launching screen that login succeeded.
                LoginActivity.this.setResult(RESULT_OK);

                LoginActivity.this.hideLoading();
                LoginActivity.this.finish();
            }

            @Override
            public void onResponseHTTP(Object obj) {
                Profile profile = (Profile)obj;
                onProfileLoaded(profile);
            }

            // Network or HTTP errors keep the base handling first, then clear the loading state
            // and show the generic error.
            @Override
            public void onErrorFunctional(VolleyError error) {
                super.onErrorFunctional(error);
                LoginActivity.this.hideLoading();
                LoginActivity.this.showDefaultError();
            }

            @Override
            public void onErrorFunctionalJSON(final GenericResponse errorResponse) {
                LoginActivity.this.hideLoading();
                // Loading is hidden in both branches. The code "UserDisabled" is handled here with
                // the space-stripped credentials; every other functional error goes to the base
                // handling.
                if (errorResponse.getErrors().getCode().equals("UserDisabled")) {
                    AccountHelper.handleDisabledAccount(LoginActivity.this, email, password);
                } else {
                    super.onErrorFunctionalJSON(errorResponse);
                }
            }
        };
        // Loading is shown before the request so that each callback path can hide it.
        showLoading();
        ApiManager.getInstance().login(email, password, current.getLanguage(), callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK for request code 1 is passed on to this screen's caller, and this screen
        // closes as well.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                setResult(RESULT_OK);
                finish();
            }
        }

        // Runs for every result, whatever the code, so the Facebook SDK can process its own login
        // results.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordField = (EditText) findViewById(R.id.password);
        emailField = (EditText) findViewById(R.id.email);
        legalLink = (TextView) findViewById(R.id.legal_link);
        browserLink = (TextView) findViewById(R.id.desktop_configuration);

        Typeface typeface = ResourcesCompat.getFont(this, R.font.gotham_book);
        TextInputLayout passInput = (TextInputLayout) findViewById(R.id.password_layout);
        passInput.setTypeface(typeface);
        TextInputLayout emailInput = (TextInputLayout) findViewById(R.id.email_layout);
        emailInput.setTypeface(typeface);

        legalLink.setText(Html.fromHtml(getString(R.string.terms_of_use)));
        Linkify.addLinks(legalLink, Linkify.WEB_URLS);
        legalLink.setMovementMethod(LinkMovementMethod.getInstance());

        browserLink.setText(Html.fromHtml(getString(R.string.desktop_config_desc)));
        // The whole parent container is made clickable, not just the text.
        View browserLinkContainer = (View) browserLink.getParent();
        browserLinkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                try {
                    Intent showTerms = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.songvote.example/page2.html"));
                    startActivity(showTerms);
                } catch (Exception e) {
                    Toast.makeText(view.getContext(), "No browser", Toast.LENGTH_SHORT).show();
                }
            }
        });

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 0 is the default when nothing was stored, so only a positive value becomes a Date.
        long sentOn = sharedPrefs.getLong("ActivationLinkSentOn", 0);
        if (sentOn > 0) {
            activationSentOn = new Date(sentOn);
        }

        // Must exist before any activity result arrives, because onActivityResult calls it without
        // a null check.
        callbackManager = CallbackManager.Factory.create();

        // The configuration is used only to list the model classes; the counts come from the
        // default Realm instance.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .build();

        for(Class o : config.getRealmObjectClasses()){
            // Logs how many records of each model class the default Realm holds.
            Log.d("DATASRECE", o.getSimpleName() + ": " + Realm.getDefaultInstance().where(o)
                    .findAll().size());
        }

        Button logIn = findViewById(R.id.login_button);

        // The login button uses the primary colours and the sign-up button uses the accent
        // colours.
        ButtonStyler.styleButton(this, logIn,
                getResources().getColor(R.color.colorPrimaryDark),
                getResources().getColor(R.color.colorPrimary));

        Button signUp = findViewById(R.id.signup_button);

        ButtonStyler.styleButton(this, signUp,
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorAccentDark));
    }

    /**
     * Empty fields show an error instead of sending a request.
     */
    public void onLogin(View v) {
        if (hasCredentials()) {
            attemptLogin();
        } else {
            showMessage(getString(R.string.login_error));
        }
    }

    public void onPasswordForgot(View v) {

        // Builds the dialog content in code: a single-line email field inside a TextInputLayout.
        TextInputLayout forgotPasswordLayout = new TextInputLayout(this);
        forgotPasswordLayout.setOrientation(LinearLayout.HORIZONTAL);
        forgotPasswordLayout.setDefaultHintTextColor(getResources().getColorStateList(R.color.registration_input_background, null));

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins are in pixels, not density-independent units.
        inputParams.setMargins(60,25,60,20);

        Typeface custom = ResourcesCompat.getFont(this, R.font.gotham_book);


        // Set up the input
        EditText emailInput = new EditText(this);
        emailInput.setHint(getResources().getString(R.string.username));
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setLines(1);
        emailInput.setMaxLines(1);
        emailInput.setLayoutParams(inputParams);
        emailInput.setHintTextColor(getResources().getColor(R.color.globalTextColor));
        emailInput.setTextColor(getResources().getColor(R.color.globalTextColor));
        emailInput.setTypeface(custom);
        emailInput.setBackgroundTintList(getResources().getColorStateList(R.color.registration_input_background, null));
        emailInput.setForegroundTintList(getResources().getColorStateList(R.color.registration_input_background, null));

        forgotPasswordLayout.addView(emailInput);

        // Uses the device's default dark theme. The negative button has no listener, so it only
        // dismisses the dialog.
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.forgot_password_title)
                .setMessage(R.string.forgot_password_message)
                .setView(forgotPasswordLayout)
                .setPositiveButton(R.string.reset_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiCallback callback = new ApiCallback(LoginActivity.this) {
                            // The response is cast to Profile but is used only to show the success
                            // message.
                            public void onPasswordReset(Profile profile) {
                                LoginActivity.this.showMessage(LoginActivity.this.getString(R.string.forgot_password_success));
                                LoginActivity.this.hideLoading();
                                LoginActivity.this.hideKeyboard();
                            }

                            @Override
                            public void onResponseHTTP(Object obj) {
                                Profile profile = (Profile)obj;
                                onPasswordReset(profile);
                            }

                            @Override
                            public void onErrorFunctional(VolleyError error) {
                                LoginActivity.this.showMessage(LoginActivity.this.getString(R.string.forgot_password_failed));
                                LoginActivity.this.hideLoading();
                                LoginActivity.this.hideKeyboard();
                            }
                        };
                        // Sends the entered text as typed, without the space stripping used for
                        // login.
                        ApiManager.getInstance().forgotPassword(emailInput.getText().toString(), callback);
                        // Loading is shown after the request is queued; both callbacks hide it and
                        // the keyboard.
                        LoginActivity.this.showLoading();

                    }
                })
                .setNegativeButton(R.string.cancel_dialog, null)
                .create()
                .show();
    }

    public void onSubscribe(View v) {
        Navigator.openSignUp(this);
    }
}

/*
 * Runs the sign-up form. It has three text fields (mail, password, name), a terms line with
 * clickable web links and a row that opens a web page for existing accounts. Every edit checks
 * whether any field is empty and keeps the subscribe button at half opacity until all three are
 * filled. onSubscribe builds one parameter map from the form, a seconds timestamp, a signature
 * over mail and timestamp, the locale language and device details. It then sends the map through
 * ApiManager.register. The callback hides the loading indicator and, on success, saves the mail
 * and password through AccountHelper.
 */
package com.valbeto.valbeto.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.valbeto.valbeto.helpers.AccountHelper;
import app.scoreboard.ButtonStyler;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class RegisterActivity extends BaseActivity
{
    private EditText emailField;
    private EditText passwordField;
    private EditText nameField;
    private Button subscribeButton;
    private TextView termsView;
    private TextView loginView;

    /**
     * Mixes the mail and the time of day into a number below 1,000,000,000 using fixed integer
     * arithmetic. Example: mail "ab" at now = 86410 gives daySeconds 10, current 370 and secret
     * 97·1 + 98·2 = 293. Then mixed = (46 ^ 9376) + 51493 = 60851, and result = 0 ^ (60851·31444)
     * = 1,913,398,844. The return adds (4981 + 4810) % 1,000,000 = 9791 and reduces modulo 1e9 to
     * 913,408,635.
     */
    private long computeSignature(String mail, long now)
    {
        // Since now is Unix seconds, this is the number of seconds since the last UTC midnight.
        long daySeconds = now % 86400;
        long current = daySeconds * 37;

        long secret = 0L;
        int index = 0;
        // Weights each character code by its 1-based position and keeps the running sum below
        // 10,000,000 after every step.
        while (index < mail.length())
        {
            long add = mail.charAt(index);
            secret += add * (++index);
            secret %= (10000 * 1000);
        }
        long mixed = ((current >> 3) ^ (secret << 5)) + 51493;

        long result = (((mixed >> 16) * 46065) ^ ((mixed & 0xFFFF) * 31444));
        // Precedence matters here: the % 1,000,000 applies only to the parenthesised sum, before
        // it is added to result.
        return (result + ((secret * 17) + (daySeconds * 481)) % (1000 * 1000)) % 1000000000L;
    }

    /**
     * Returns the same lowercase random UUID on every call, once one is stored in the "app_prefs"
     * preferences.
     */
    private String getOrCreatePersistentDeviceID()
    {
        final String DEVICE_ID_KEY = "device_id_key";

        SharedPreferences preferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String uniqueID = preferences.getString(DEVICE_ID_KEY, null);

        if (uniqueID == null)
        {
            uniqueID = UUID.randomUUID().toString().toLowerCase();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(DEVICE_ID_KEY, uniqueID);
            // apply writes the value to disk in the background. The in-memory preferences already
            // hold it, so a second call reads the same id.
            editor.apply();
        }

        return uniqueID;
    }

    public Map<String, String> getDeviceParameters()
    {
        Map<String, String> params = new HashMap<>();
        params.put("device",  Build.BRAND + " " + Build.MODEL + " - Android " + Build.VERSION.RELEASE);
        params.put("install_id", getOrCreatePersistentDeviceID());

        String appVersion = "Unknown";
        try
        {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName + " (" + pInfo.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        params.put("app_version", appVersion);
        params.put("timezone", TimeZone.getDefault().getID());

        List<String> deviceInfoList = new ArrayList<>();
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free bytes are available blocks times block size, shown in GiB. For example, 262144
        // blocks of 4096 bytes gives "1.00 GB". The decimal separator follows the default locale.
        deviceInfoList.add(String.format("%.2f GB", (availableBlocks * blockSize) / (1024.0 * 1024 * 1024)));

        int uiMode = getResources().getConfiguration().uiMode;
        String sMode = "";
        // Keeps only the night bits. An undefined night mode falls to "light_mode".
        switch (uiMode & Configuration.UI_MODE_NIGHT_MASK)
        {
            case Configuration.UI_MODE_NIGHT_YES:
                sMode = "dark_mode";
                break;
            case Configuration.UI_MODE_NIGHT_NO:
            default:
                sMode = "light_mode";
                break;
        }
        deviceInfoList.add(sMode);

        // Gives a value such as "1.00 GB, dark_mode".
        params.put("device_info", TextUtils.join(", ", deviceInfoList));

        return params;
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED to the caller before closing.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextWatcher tw = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // Gives visual feedback only. The button stays clickable, and onSubscribe checks
                // the form again.
                subscribeButton.setAlpha(isFormValid() ? 1f : 0.5f);
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            public void  onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        };

        passwordField = (EditText)findViewById(R.id.edit_text_mptp);
        passwordField.addTextChangedListener(tw);

        emailField = (EditText)findViewById(R.id.edit_text_mail);
        emailField.addTextChangedListener(tw);

        nameField = (EditText)findViewById(R.id.edit_text_name);
        nameField.addTextChangedListener(tw);

        termsView = (TextView)findViewById(R.id.text_view_term);
        loginView = (TextView)findViewById(R.id.text_view_login);
        subscribeButton = (Button)findViewById(R.id.buttonSubscribe);

        Typeface myFont = ResourcesCompat.getFont(this, R.font.droid);
        TextInputLayout layoutMail = (TextInputLayout)findViewById(R.id.textInputLayoutMail);
        layoutMail.setTypeface(myFont);

        TextInputLayout layoutPass = (TextInputLayout)findViewById(R.id.textInputLayoutPass);
        layoutPass.setTypeface(myFont);

        TextInputLayout layoutName = (TextInputLayout)findViewById(R.id.textInputLayoutUserName);
        layoutName.setTypeface(myFont);

        termsView.setText(Html.fromHtml(getString(R.string.subscribe_term)));
        Linkify.addLinks(termsView, Linkify.WEB_URLS);
        termsView.setMovementMethod(LinkMovementMethod.getInstance());

        // The listener goes on the login text's parent, so the whole row responds to taps.
        loginView.setText(Html.fromHtml(getString(R.string.registrationstep1_already_account)));
        ((View)loginView.getParent()).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/page2.html"));
                    startActivity(browserIntent);
                }
                catch (Exception e)
                {
                    Toast toast = Toast.makeText(v.getContext(), "No browser", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });


        ButtonStyler.styleButton(this, subscribeButton, getResources().getColor(R.color.bleuFonce), getResources().getColor(R.color.cardview_light_background));
        // Starts dimmed; the watcher raises it to full opacity once all fields are non-empty.
        subscribeButton.setAlpha(0.5f);
    }

    private boolean isFormValid()
    {
        // Only emptiness is checked, so a mail made only of spaces passes here but is sent empty
        // once spaces are removed.
        return !TextUtils.isEmpty(emailField.getText())
            && !TextUtils.isEmpty(passwordField.getText())
            && !TextUtils.isEmpty(nameField.getText());
    }

    public void onSubscribe(View view)
    {
        if (isFormValid())
        {
            ApiCallback callback = new ApiCallback(this)
            {
                @Override
                public void onResponseHTTP(Object response)
                {
                    handleProfile((Profile)response);
                }

                public void handleProfile(Profile profile)
                {
                    hideLoading();
                    // Saves the same space-stripped mail and password that were sent in the
                    // request.
                    AccountHelper.saveCredentials(RegisterActivity.this, emailField.getText().toString().replace(" ", ""), passwordField.getText().toString().replace(" ", ""));
                }

                @Override
                public void onErrorFunctional(VolleyError error)
                {
                    super.onErrorFunctional(error);
                    hideLoading();
                    showMessage("Error : " + error.getMessage());
                }

                @Override
                public void onErrorFunctionalJSON(@NonNull GenericResponse result)
                {
                    super.onErrorFunctionalJSON(result);
                    hideLoading();
                }
            };

            Map<String, String> params = new HashMap<>();
			
            // Spaces are removed from mail and password but not from the name.
            String email = emailField.getText().toString().replace(" ", "");
            String password = passwordField.getText().toString().replace(" ", "");

            // Unix time in seconds. The same value is sent and signed, so both stay in step.
            long timestamp = System.currentTimeMillis() / 1000;
            params.put("mail", email);
            params.put("password", password);
            params.put("name", nameField.getText().toString());
            params.put("timestamp", String.valueOf(timestamp));
            // The signature uses the stripped mail, which matches the "mail" value above.
            params.put("signature", String.valueOf(computeSignature(email, timestamp)));
            params.put("locale", getResources().getConfiguration().locale.getLanguage());
            // None of the device keys overlap the keys above, so nothing in the map is
            // overwritten.
            params.putAll(getDeviceParameters());

            // Every path of the callback shown calls hideLoading, which balances this call.
            showLoading();
            ApiManager.getInstance().register(params, callback);
        }
        else
        {
            // Reached when any of the three fields is empty.
            showMessage(getString(R.string.registration_failure_missing_field));
        }
    }
}

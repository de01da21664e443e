/*
 * Two helpers for screens that extend BaseActivity, each firing one ApiManager request with an
 * anonymous ApiCallback. handleDisabledAccount asks for a new activation link; on reply it stores
 * the send time in default shared preferences under ActivationLinkSentOn and shows a confirmation.
 * saveCredentials shows the spinner and logs in with the device language code (for example "fr").
 * On success it stores the returned profile in GroupRepository, hides the spinner and finishes the
 * screen with RESULT_OK; a functional error hides the spinner and shows the no-connection message.
 */
package com.valbeto.valbeto.helpers;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;

import java.util.Date;

import app.scoreboard.GroupRepository;

public class AccountHelper {

    public static void handleDisabledAccount(final Activity activity, String email, String password) {
        // Because of this cast, the activity passed in must be a BaseActivity, or a
        // ClassCastException follows.
        final BaseActivity baseActivity = (BaseActivity) activity;
        ApiCallback callback = new ApiCallback(baseActivity) {
            @Override
            public void onResponseHTTP(Object response) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putLong("ActivationLinkSentOn", new Date().getTime())
                        .apply();
                baseActivity.showMessage(activity.getString(R.string.activation_link_sent));
            }
        };
        ApiManager.getInstance().sendActivationLink(email, callback);
    }

    public static void saveCredentials(final Activity activity, String email, String password) {
        final BaseActivity baseActivity = (BaseActivity) activity;
        ApiCallback callback = new ApiCallback(baseActivity) {
            @Override
            public void onResponseHTTP(Object response) {
                GroupRepository.getInstance().setMine((Profile) response);
                baseActivity.hideLoading();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            @Override
            public void onErrorFunctional(VolleyError error) {
                baseActivity.hideLoading();
                baseActivity.showDefaultError();
            }
        };
        baseActivity.showLoading();
        ApiManager.getInstance().login(email, password, activity.getResources().getConfiguration().locale.getLanguage(), callback);
    }
}

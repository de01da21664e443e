/*
 * Shows a ShowListFragment under the profile header of the parent activity. onCreate builds a Play
 * Billing client and starts its connection, then assigns the fragment before the superclass sets
 * up the screen. When a profile is already cached, it reloads the user's own profile from the
 * server, stores it in GroupRepository and then fetches friends; a functional error on that
 * request opens login instead. A result for request code 1 either backs out or posts a
 * RefreshEvent.
 */
package com.valbeto.valbeto.activities;

import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;

import de.greenrobot.event.EventBus;

import java.util.List;

import com.valbeto.valbeto.events.RefreshEvent;

import app.screens.ShowListFragment;

import app.scoreboard.GroupRepository;
import app.scoreboard.Navigator;

public class HomeYearActivity extends ProfileHeaderActivity {

    public BillingClient billingClient;
    /**
     * Purchase updates are received but nothing is done with them.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult responseCode, List purchases) {

        }
    };

    private void getUserProfile() {
        ApiCallback callback = new ApiCallback(this) {
            // Stores the new profile before fetchFriends runs, so friends are loaded with the
            // refreshed profile.
            public void onProfileLoaded(Profile profile) {
                GroupRepository.getInstance().setMine(profile);
                HomeYearActivity.this.fetchFriends();
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse errors) {
                Navigator.openLogin(HomeYearActivity.this);
            }

            @Override
            public void onResponseHTTP(Object obj) {
                Profile profile = (Profile)obj;
                onProfileLoaded(profile);
            }
        };
        ApiManager.getInstance().getOwnProfile(callback);
    }

    public void connectBilling() {
        // Both connection callbacks are empty, so a failed or dropped connection is not retried
        // here.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {}

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {}
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // When the launched screen was cancelled, this calls the superclass back handling
            // directly. On success it posts a RefreshEvent so that subscribers reload.
            if(resultCode == RESULT_CANCELED) {
                super.onBackPressed();
            } else if (resultCode == RESULT_OK) {
                EventBus.getDefault().post(new RefreshEvent());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The billing client and the fragment are both set before super.onCreate, so they exist
        // when the parent's setup runs.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(purchaseListener).build();
        connectBilling();
        fragment = new ShowListFragment();

        super.onCreate(savedInstanceState);

        if(mTitle != null) {
            mTitle.setText(getString(com.valbeto.valbeto.R.string.shows));
            mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(com.valbeto.valbeto.R.color.colorAccent,null));
        }

        // Runs only when a profile is already held; otherwise nothing is fetched here.
        if (GroupRepository.getInstance().getMine() != null)
            getUserProfile();
    }
}

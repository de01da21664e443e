/*
 * Runs an in-app purchase of the one product id passed in the intent, through the Play Billing
 * client. A tap on buy refreshes the user's profile from the server, then queries owned purchases.
 * A matching owned purchase is first checked with the server, and the purchase flow starts if that
 * check passes or nothing is owned. When the update listener or the flow finds a matching
 * purchase, handlePurchase acknowledges it, records a local Year for the product, reports the
 * token to the server and finishes with RESULT_OK. The sku, analytics and billingClient fields set
 * up in onCreate are shared by every callback.
 */
package com.valbeto.valbeto.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.profileWS.Year;
import com.valbeto.valbeto.requests.ApiCallback;
import com.valbeto.valbeto.utils.DigestUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.scoreboard.ButtonStyler;
import app.scoreboard.GroupRepository;
import app.scoreboard.Navigator;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends BaseActivity {

    /**
     * Intent extra key that carries the product id; onCreate finishes at once when it is missing
     * or empty.
     */
    public static final String SKU_EXTRA = PurchaseActivity.class.getPackage() + ".sku";

    private static final String TAG = PurchaseActivity.class.getSimpleName();

    private String sku;
    /**
     * MD5 of the account email joined to a salt string resource, computed once in onCreate.
     */
    private String emailHash;

    /**
     * Built in initBillingClient from onCreate; every query and launch method goes through it, so
     * they rely on onCreate having passed its early-exit check.
     */
    private BillingClient billingClient;

    private FirebaseAnalytics analytics;

    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

        }
    };

    /**
     * Called by the billing client with the outcome of a purchase flow. It logs analytics and
     * hides loading on every call. On an OK result with a non-null list, it passes each purchase
     * whose product ids include the lowercased sku to handlePurchase.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            Profile user = GroupRepository.getInstance().getMine();
            Bundle bundle = new Bundle();
            bundle.putString("email",user.getEmail());
            analytics.logEvent("My_purchases_Update_transaction", bundle);
            hideLoading();
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + ", purchase: " + purchases.size());
                analytics.logEvent("My_purchases_Transaction_purchased", bundle);
                for (Purchase purchase: purchases){
                    for (String s: purchase.getSkus()){
                        // The break only leaves the loop over one purchase's ids, so every
                        // matching purchase in the list is handled and each starts its own server
                        // call.
                        if (s.equals(sku.toLowerCase())) {
                            handlePurchase(purchase);
                            break;
                        }
                    }
                }
            } else {
                analytics.logEvent("My_purchases_Transaction_failed", bundle);
            }
        }

    };

    /**
     * Must run inside a Realm transaction, which executeTransaction provides. It inserts a Year
     * keyed by the sku as given, not lowercased, and only when no row with that year exists, so
     * repeated purchases add no duplicate.
     */
    private void addYearIfMissing(Realm realm) {
        Year year = realm.where(Year.class).equalTo("year", sku).findFirst();
        if (year == null) {
            realm.insertOrUpdate(new Year(sku));
        }
    }

    /**
     * First step of the buy chain. A successful profile response moves on to
     * checkExistingPurchase. A functional error stops the chain and opens login only when no last
     * email is cached and no local profile exists.
     */
    private void getUserProfile() {
        ApiCallback callback = new ApiCallback(this) {
            @Override
            public void onResponseHTTP(Object response) {
                handleProfile((Profile) response);
            }

            public void handleProfile(Profile profile) {
                hideLoading();
                checkExistingPurchase();
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse response) {
                hideLoading();
                if (TextUtils.isEmpty(CacheManager.getInstance().getStringPref("lastEmailLoggedIn")) && GroupRepository.getInstance().getMine() == null)
                    Navigator.openLogin(PurchaseActivity.this);
            }
        };
        ApiManager.getInstance().getOwnProfile(callback);
    }

    public void checkExistingPurchase(){
        // The loop keeps going after a match, so p ends as the last matching purchase. If the list
        // holds A and B and both include the sku, B's token is the one checked.
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {

                Purchase p = null;
                for (Purchase purchase : list) {
                    for (String s : purchase.getSkus()) {
                        if (s.equals(sku.toLowerCase())) {
                            p = purchase;
                            break;
                        }
                    }
                }
                if (p != null) {
                    // Achat déjà présent : vérification côté serveur avant de relancer l'achat.
                    ApiCallback callback = new ApiCallback(PurchaseActivity.this) {
                        @Override
                        public void onErrorFunctionalJSON(@NonNull GenericResponse result) {
                            hideLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
                            builder.setTitle(R.string.message_error_purchase_title)
                                    .setMessage(R.string.message_error_purchase)
                                    .setNegativeButton(R.string.msg_close, (dialog, id) -> {
                                        dialog.dismiss();
                                    });
                            builder.create().show();
                        }

                        @Override
                        public void onResponseHTTP(Object response) {
                            onResponseHTTP((GenericResponse) response);
                        }

                        public void onResponseHTTP(GenericResponse result) {
                            // The server accepted the token. launchPurchaseFlow will find the same
                            // owned purchase and send it to handlePurchase rather than buying
                            // again.
                            launchPurchaseFlow();
                        }

                    };
                    ApiManager.getInstance().checkPayment(sku, p.getPurchaseToken(), callback);
                } else {
                    launchPurchaseFlow();
                }
            }
        });
    }

    public void handlePurchase(Purchase purchase) {
        // Acknowledges only a PURCHASED purchase that is not yet acknowledged. A pending purchase
        // skips this step but is still written locally and reported to the server below.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
        Profile user = GroupRepository.getInstance().getMine();

        Bundle bundle = new Bundle();
        bundle.putString("email",user.getEmail());

        // The same Realm instance is used again in the server callback below to clear the Year
        // rows.
        Realm realmDrop = Realm.getDefaultInstance();
        try {
            realmDrop.executeTransaction(realm -> {
                addYearIfMissing(realm);
            });
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
            analytics.logEvent("My_purchases_error_get_local_product", bundle);
        }

        ApiCallback callback = new ApiCallback(this) {
            @Override
            public void onResponseHTTP(Object response) {
                onResponseHTTP((GenericResponse) response);
            }

            public void onResponseHTTP(GenericResponse result) {
                hideLoading();
                try {
                    // Success deletes every Year row, not only the one for this sku.
                    realmDrop.executeTransaction(realm -> {
                        realm.delete(Year.class);
                    });
                } catch (Exception e) {
                    Log.d("ERROR", "err : " + e);
                }
                hideLoading();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse response) {
                analytics.logEvent("My_purchases_error_post_paid_show", bundle);
                hideLoading();
                setResult(RESULT_OK);
                finish();
            }
        };

        // Loading stays visible until one of the callbacks above hides it and finishes the
        // activity.
        showLoading();
        ApiManager.getInstance().handleTransaction(sku, purchase.getPurchaseToken(), callback);
    }

    public void initBillingClient(){
        // Pending purchases are enabled, and purchasesUpdatedListener receives the outcome of each
        // launched flow.
        billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener).build();
        // The setup and disconnect callbacks do nothing, so nothing in this class waits for or
        // reacts to the connection state.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Fetches details for the lowercased sku, then queries owned in-app purchases again. A
     * matching owned purchase goes to handlePurchase. Otherwise the flow launches with the first
     * details entry, and an empty or null details list only hides loading.
     */
    public void launchPurchaseFlow(){
        List<String> skuList = new ArrayList<>();
        // Lowercased to match the comparisons made against sku.toLowerCase(). For example, an
        // extra of "Year2" queries "year2".
        skuList.add(sku.toLowerCase());
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(builder.build(), (billingResult, skuDetailsList) -> {
            PurchasesResponseListener purchaseHistoryResponseListener = (BillingResult queryResult, @NonNull List<Purchase> list) -> {
                    Purchase p = null;
                    for (Purchase purchase: list){
                        for (String s: purchase.getSkus()){
                            if (s.equals(sku.toLowerCase())) {
                                p = purchase;
                                break;
                            }
                        }
                    }
                    if (p != null) {
                        handlePurchase(p);
                    } else {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            BillingResult responseCode = billingClient.launchBillingFlow(PurchaseActivity.this, flowParams);
                            // Only the raw code 3 hides loading here; any other code leaves it
                            // visible until purchasesUpdatedListener runs.
                            if (responseCode.getResponseCode() == 3) {
                                hideLoading();
                            }
                        } else {
                            hideLoading();
                        }
                    }
            };
            billingClient.queryPurchasesAsync(
                    BillingClient.SkuType.INAPP,
                    purchaseHistoryResponseListener);
        });
    }

    /**
     * Starts the chain of profile fetch, then owned-purchase check, then purchase flow, with
     * loading shown until one of them hides it.
     */
    public void onBuy(View view) {
        showLoading();
        getUserProfile();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_purchase;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle.setText(getString(R.string.buy_title));
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.black, null));
        sku = getIntent().getStringExtra(SKU_EXTRA);

        Profile account = GroupRepository.getInstance().getMine();
        // Returning here skips setting analytics and billingClient, so none of the purchase
        // methods may run once this check fails.
        if (TextUtils.isEmpty(sku) || account == null) {
            finish();
            return;
        }
        // Uses String.format to join the email and the salt with no separator before hashing.
        emailHash = DigestUtils.getMd5Hash(String.format("%s%s", account.getEmail(), getString(R.string.salt)));
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("email", account.getEmail());
        Bundle bundle = new Bundle();
        bundle.putString("email",account.getEmail());
        analytics.logEvent("PurchaseActivity_onCreate", bundle);

        initBillingClient();
        Button b = findViewById(R.id.btnBuy);
        ButtonStyler.styleButton(this, b, getResources().getColor(R.color.bleuTransparent),getResources().getColor(R.color.blanc));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

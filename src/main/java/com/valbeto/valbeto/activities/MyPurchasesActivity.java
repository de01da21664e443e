/*
 * Drives in-app purchases of shows through the Play Billing client, from the buy action to server
 * registration and a local Realm update. buyShow hands over to checkPayment, which derives the SKU
 * into the shared currentSku field, looks for a purchase already owned and, if one exists, has the
 * server check its token before launchPurchaseFlow runs. launchPurchaseFlow fetches SKU details,
 * checks owned purchases again and either hands an owned purchase to handlePurchase or opens the
 * billing flow, whose result arrives in purchasesUpdatedListener. handlePurchase acknowledges a
 * completed purchase, posts it to the server and, on success, records it in Realm and refreshes
 * the purchases fragment.
 */
package com.valbeto.valbeto.activities;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.scoreboard.GroupRepository;
import app.screens.PurchasesFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.profileWS.Year;
import com.valbeto.valbeto.requests.ApiCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MyPurchasesActivity extends ProfileHeaderActivity {
    private static final String logTag = MyPurchasesActivity.class.getSimpleName();
    /**
     * The only billing client here; it is built with purchasesUpdatedListener as its listener, so
     * the outcome of every launchBillingFlow call comes back through that listener rather than
     * through the launch result.
     */
    public BillingClient billingClient;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Lower-cased SKU of the show being bought, written by checkPayment and read by
     * launchPurchaseFlow, the update listener and handlePurchase. onCreate sets it to null, and
     * sku.equals(null) is false, so an update arriving before any checkPayment matches no
     * purchase.
     */
    private String currentSku;
    /**
     * Upper-case form of the same id, e.g. VALBETO2019; only the server check in checkPayment
     * sends it, while billing queries and handleTransaction use currentSku.
     */
    private String productId = null;

    /**
     * Only logs the outcome; handlePurchase does not wait for it, so the server post goes ahead
     * whether or not the acknowledgement succeeds.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            Log.d(logTag, ">>>>>>> onAcknowledgePurchaseResponse: responseCode=" + billingResult.getResponseCode() + ", debugMessage=" + billingResult.getDebugMessage());
        }
    };

    /**
     * Receives the result of the flow opened by launchPurchaseFlow. It hides the loading indicator
     * first, so every outcome ends the wait started there, and it reads firebaseAnalytics, which
     * onCreate assigns.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            Log.d(logTag, ">>>>>>> onPurchasesUpdated: responseCode=" + billingResult.getResponseCode() + ", debugMessage=" + billingResult.getDebugMessage());

            Profile mine = GroupRepository.getInstance().getMine();
            Bundle bundle = new Bundle();
            bundle.putString("email", mine.getEmail());
            firebaseAnalytics.logEvent("My_purchases_Update_transaction", bundle);
            hideLoading();

            // OK with a null list falls to the failure branch. The break leaves only the SKU loop,
            // so each purchase containing currentSku is passed to handlePurchase once, and several
            // matching purchases are all handled.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                Log.d(logTag, ">>>>>>> Purchase successful, processing " + purchases.size() + " purchases");
                firebaseAnalytics.logEvent("My_purchases_Transaction_purchased", bundle);
                for (Purchase purchase : purchases) {
                    Log.d(logTag, ">>>>>>> Processing purchase: " + purchase.getSkus());
                    for (String sku : purchase.getSkus()) {
                        Log.d(logTag, ">>>>>>> Checking SKU: " + sku + " against currentSku: " + currentSku);
                        if (sku.equals(currentSku)) {
                            Log.d(logTag, ">>>>>>> SKU matches, handling purchase");
                            handlePurchase(purchase);
                            break;
                        }
                    }
                }
            } else {
                // Cancellation by the user and billing errors both end here with only a log entry
                // and an analytics event; nothing is retried.
                Log.e(logTag, ">>>>>>> Purchase failed or cancelled: responseCode=" + billingResult.getResponseCode() + ", debugMessage=" + billingResult.getDebugMessage());
                firebaseAnalytics.logEvent("My_purchases_Transaction_failed", bundle);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, ">>>>>>> onCreate: Initializing billing client");
        // The client is built and its connection requested before the rest of setup;
        // enablePendingPurchases lets pending purchases reach the listener, where handlePurchase
        // stops them because their state is not PURCHASED.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();

        startBillingConnection();

        fragment = new PurchasesFragment();
        super.onCreate(savedInstanceState);
        mTitle.setText(getString(R.string.profile_my_purchases));
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.black, null));

        Profile mine = GroupRepository.getInstance().getMine();
        currentSku = null;
        // Assigned after the billing client is built, while the update listener reads this field.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setUserProperty("email", mine.getEmail());

        Log.d(logTag, ">>>>>>> onCreate: Setup completed for user: " + mine.getEmail());
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, ">>>>>>> onDestroy: Cleaning up billing client");
        super.onDestroy();
    }

    /**
     * Entry step of every purchase: sets productId and currentSku from the show's year, then
     * decides between a server check of an owned purchase and a direct launchPurchaseFlow.
     * Integer.parseInt throws NumberFormatException if the year is not numeric.
     */
    public void checkPayment(Show show) {
        Log.d(logTag, ">>>>>>> checkPayment: Starting payment check for show year=" + show.getYear());

        showLoading();

        // Year 9998 stands for the whole pack
        if (Integer.parseInt(show.getYear()) == 9998) {
            productId = "EUROSCOREBOARDPACK";
        } else {
            productId = String.format("VALBETO%s", show.getYear());
        }
        // For year "2019" productId becomes VALBETO2019 and currentSku valbeto2019; for 9998 they
        // become EUROSCOREBOARDPACK and euroscoreboardpack.
        currentSku = productId.toLowerCase();

        Log.d(logTag, ">>>>>>> checkPayment: Generated SKU=" + productId + ", currentSku=" + currentSku);

        // Lists owned in-app purchases; since break exits only the SKU loop, the last owned
        // purchase containing currentSku ends up in toDelete.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                Log.d(logTag, ">>>>>>> checkPayment queryPurchasesAsync: responseCode=" + billingResult.getResponseCode() + ", purchases=" + (purchases != null ? purchases.size() : "null"));

                Purchase toDelete = null;
                for (Purchase purchase : purchases) {
                    List<String> skus = purchase.getSkus();
                    Log.d(logTag, ">>>>>>> checkPayment: Checking existing purchase with SKUs: " + skus);

                    for (String sku : skus) {
                        if (sku.equals(currentSku)) {
                            Log.d(logTag, ">>>>>>> checkPayment: Found existing purchase for SKU: " + sku);
                            toDelete = purchase;
                            break;
                        }
                    }
                }

                // An owned purchase is sent to the server with productId and its token. On success
                // launchPurchaseFlow runs and finds the same purchase again, routing it to
                // handlePurchase instead of a new billing flow; a functional error hides loading
                // and shows the wrong-account dialog, ending the flow.
                if (toDelete != null) {
                    Log.d(logTag, ">>>>>>> checkPayment: Purchase already owned, verifying with server");
                    ApiCallback<GenericResponse> apiCallback = new ApiCallback<GenericResponse>(MyPurchasesActivity.this) {
                        @Override
                        public void onResponseHTTP(GenericResponse response) {
                            Log.d(logTag, ">>>>>>> checkPayment server verification: Success");
                            launchPurchaseFlow();
                        }

                        @Override
                        public void onErrorFunctionalJSON(GenericResponse response) {
                            Log.e(logTag, ">>>>>>> checkPayment server verification: Failed - wrong account");
                            hideLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyPurchasesActivity.this);
                            builder.setTitle(R.string.error_dialog_title).setMessage(R.string.error_wrong_account).setNegativeButton(R.string.error_dialog_cancel_button, (dialog, which) -> {
                                dialog.dismiss();
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    };
                    ApiManager.getInstance().checkPayment(productId, toDelete.getPurchaseToken(), apiCallback);
                } else {
                    Log.d(logTag, ">>>>>>> checkPayment: No existing purchase found, proceeding to buy");
                    launchPurchaseFlow();
                }
            }
        });
    }

    /**
     * Only delegates, so currentSku and productId are always set by checkPayment before
     * launchPurchaseFlow runs.
     */
    public void buyShow(Show show) {
        Log.d(logTag, ">>>>>>> onBuy: Starting purchase for show year=" + show.getYear());

        checkPayment(show);
    }

    /**
     * Requires currentSku from checkPayment. Queries the details of that one SKU, then owned
     * purchases, and only opens the billing flow when the SKU is not already owned.
     */
    public void launchPurchaseFlow() {
        Log.d(logTag, ">>>>>>> processOnBuy: Starting purchase process for currentSku=" + currentSku);

        showLoading();
        List<String> skuList = new ArrayList<>();
        skuList.add(currentSku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        Log.d(logTag, ">>>>>>> processOnBuy: Querying SKU details for: " + skuList);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.d(logTag, ">>>>>>> onSkuDetailsResponse: responseCode=" + billingResult.getResponseCode() + ", skuDetailsList=" + (skuDetailsList != null ? skuDetailsList.size() : "null"));

                // A failed detail query ends the flow here with loading hidden; the response code
                // of the purchase query below is not checked.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(logTag, ">>>>>>> onSkuDetailsResponse: Failed to get SKU details: " + billingResult.getDebugMessage());
                    hideLoading();
                    return;
                }

                // Owned purchases are checked after the details arrive, so an owned SKU goes to
                // handlePurchase rather than into a second billing flow; as in checkPayment, the
                // last match wins.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> purchases) {
                        Log.d(logTag, ">>>>>>> processOnBuy queryPurchasesAsync: responseCode=" + billingResult.getResponseCode() + ", purchases=" + (purchases != null ? purchases.size() : "null"));

                        Purchase existingPurchase = null;
                        for (Purchase purchase : purchases) {
                            for (String sku : purchase.getSkus()) {
                                if (sku.equals(currentSku)) {
                                    Log.d(logTag, ">>>>>>> processOnBuy: Found existing purchase for SKU: " + sku);
                                    existingPurchase = purchase;
                                    break;
                                }
                            }
                        }

                        if (existingPurchase != null) {
                            Log.d(logTag, ">>>>>>> processOnBuy: Handling existing purchase");
                            handlePurchase(existingPurchase);
                        } else {
                            // Only the first entry is used, since the query asked for the single
                            // SKU in skuList.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                SkuDetails skuDetails = skuDetailsList.get(0);
                                Log.d(logTag, ">>>>>>> processOnBuy: Launching billing flow for SKU: " + skuDetails.getSku() + ", price: " + skuDetails.getPrice());

                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                BillingResult launchResult = billingClient.launchBillingFlow(MyPurchasesActivity.this, flowParams);
                                int responseCode = launchResult.getResponseCode();

                                Log.d(logTag, ">>>>>>> processOnBuy: launchBillingFlow responseCode=" + responseCode + ", debugMessage=" + launchResult.getDebugMessage());

                                // On OK the loading indicator stays visible until
                                // purchasesUpdatedListener hides it; every other code hides it
                                // here because no update callback follows.
                                switch (responseCode) {
                                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                        Log.e(logTag, ">>>>>>> processOnBuy: Billing unavailable");
                                        hideLoading();
                                        break;
                                    case BillingClient.BillingResponseCode.OK:
                                        Log.d(logTag, ">>>>>>> processOnBuy: Billing flow launched successfully");
                                        break;
                                    default:
                                        Log.e(logTag, ">>>>>>> processOnBuy: Failed to launch billing flow");
                                        hideLoading();
                                        break;
                                }
                            } else {
                                Log.e(logTag, ">>>>>>> processOnBuy: No SKU details available");
                                hideLoading();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Shared by the update listener and the owned-purchase path of launchPurchaseFlow.
     * Acknowledges a PURCHASED purchase when needed, then registers it on the server under
     * currentSku; the server response decides between the Realm update and a plain reload of the
     * shows.
     */
    public void handlePurchase(Purchase purchase) {
        Log.d(logTag, ">>>>>>> handlePurchase: Processing purchase state=" + purchase.getPurchaseState() + ", acknowledged=" + purchase.isAcknowledged() + ", SKUs=" + purchase.getSkus());

        // Pending or other states return here with loading hidden, so nothing is acknowledged or
        // posted until a later update delivers the purchase as PURCHASED.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                Log.d(logTag, ">>>>>>> handlePurchase: Acknowledging purchase");
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Asynchronous; its result reaches acknowledgeListener while this method continues
                // to the server post.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            } else {
                Log.d(logTag, ">>>>>>> handlePurchase: Purchase already acknowledged");
            }
        } else {
            Log.w(logTag, ">>>>>>> handlePurchase: Purchase state is not PURCHASED: " + purchase.getPurchaseState());
            hideLoading();
            return;
        }

        Profile mine = GroupRepository.getInstance().getMine();
        Bundle bundle = new Bundle();
        bundle.putString("email", mine.getEmail());

        // Opened on the calling thread and captured by the server callback, which runs both
        // transactions on it.
        Realm realm = Realm.getDefaultInstance();

        ApiCallback<GenericResponse> serverCallback = new ApiCallback<GenericResponse>(this) {
            @Override
            public void onResponseHTTP(GenericResponse response) {
                Log.d(logTag, ">>>>>>> handlePurchase server call: Success");
                hideLoading();
                try {
                    // Year rows are matched on the "year" field against currentSku, e.g.
                    // valbeto2019; a row is inserted only when none matches, and any exception is
                    // logged and reported to analytics without stopping the fragment refresh
                    // below.
                    realm.executeTransaction((bgRealm) -> {
                        Year y = bgRealm.where(Year.class)
                                .equalTo("year", currentSku)
                                .findFirst();
                        if (y == null) {
                            Log.d(logTag, ">>>>>>> handlePurchase: Adding new year to Realm: " + currentSku);
                            y = new Year(currentSku);
                            bgRealm.insertOrUpdate(y);
                        } else {
                            Log.d(logTag, ">>>>>>> handlePurchase: Year already exists in Realm: " + currentSku);
                        }
                    });
                } catch (Exception e) {
                    Log.e(logTag, ">>>>>>> handlePurchase: Error updating Realm", e);
                    firebaseAnalytics.logEvent("My_purchases_error_get_local_product", bundle);
                }
                // When the hosted fragment is a PurchasesFragment, all Year rows are deleted in a
                // separate transaction and the fragment is asked to load the user profile again.
                if (fragment instanceof PurchasesFragment) {
                    try {
                        realm.executeTransaction(r -> {
                            r.delete(Year.class);
                        });
                        Log.d(logTag, ">>>>>>> handlePurchase: Cleared Year data from Realm");
                    } catch (Exception e) {
                        Log.e(logTag, ">>>>>>> handlePurchase: Error clearing Realm", e);
                    }
                    ((PurchasesFragment)fragment).getUserProfile();
                }
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse response) {
                Log.e(logTag, ">>>>>>> handlePurchase server call: Failed");
                hideLoading();
                firebaseAnalytics.logEvent("My_purchases_error_post_paid_show", bundle);
                // A functional error from the server reloads the show list instead of touching
                // Realm.
                if (fragment instanceof PurchasesFragment) {
                    ((PurchasesFragment)fragment).loadShows();
                }
            }
        };

        // Shown again because the update listener hid the indicator before calling this method;
        // the server callback hides it on either outcome.
        showLoading();
        Log.d(logTag, ">>>>>>> handlePurchase: Posting paid show to server: " + currentSku);
        ApiManager.getInstance().handleTransaction(currentSku, purchase.getPurchaseToken(), serverCallback);
    }

    public void startBillingConnection() {
        Log.d(logTag, ">>>>>>> initialize: Starting billing client connection");

        // The setup result is only logged; purchase calls made later use billingClient without
        // checking whether this connection succeeded.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d(logTag, ">>>>>>> onBillingSetupFinished: responseCode=" + billingResult.getResponseCode() + ", debugMessage=" + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(logTag, ">>>>>>> Billing client connected successfully");
                } else {
                    Log.e(logTag, ">>>>>>> Failed to connect billing client");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(logTag, ">>>>>>> onBillingServiceDisconnected: Billing service disconnected");
            }
        });
    }
}

// Stand-in for Google Play Billing 4.x: a billing service that sells nothing (only a test's own call makes it report a purchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    private static Purchase testPurchase;
    private static boolean testPurchaseBought;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the next billing flow for this SKU ends with a purchase, which is owned from then on; null clears it. */
    public static synchronized void setTestPurchase(String sku) {
        testPurchase = sku == null ? null : new Purchase(sku, "test-token-" + sku);
        testPurchaseBought = false;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // This always reports OK here, whereas Play Billing may report errors such as
        // BILLING_UNAVAILABLE.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (testPurchase != null && testPurchaseBought) {
                owned.add(testPurchase);
            }
        }
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(ok(), owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // Any SKU asked for gets details at one fixed price here, while Play Billing returns
            // only the app's configured products.
            details.add(new SkuDetails(sku, "4,99 €"));
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(ok(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = null;
        synchronized (BillingClient.class) {
            if (testPurchase != null && testPurchase.getSkus().contains(params.skuDetails.getSku())) {
                testPurchaseBought = true;
                bought = testPurchase;
            }
        }
        if (bought != null) {
            List<Purchase> purchases = Collections.singletonList(bought);
            mainHandler.post(() -> listener.onPurchasesUpdated(ok(), purchases));
        } else {
            // No purchase screen opens here and the listener just hears USER_CANCELED, unlike Play
            // Billing, which opens its purchase flow.
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "The user canceled the purchase."), null));
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        synchronized (BillingClient.class) {
            if (testPurchase != null && testPurchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                testPurchase.acknowledged = true;
            }
        }
        mainHandler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(ok()));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds without a listener or enablePendingPurchases, whereas Play Billing's build
         * throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

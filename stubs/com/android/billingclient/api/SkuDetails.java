// Stand-in for Google Play Billing 4.x: the details of a product for sale.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;

    /**
     * This stub takes the id and price directly. The library's public constructor parses the
     * product's JSON instead.
     */
    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}

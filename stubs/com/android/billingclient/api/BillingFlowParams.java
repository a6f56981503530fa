// Stand-in for the Play Billing library, its own builder: see README.
package com.android.billingclient.api;

public class BillingFlowParams {
    String sku;
    String type;

    public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }

    public BillingFlowParams setSku(String sku) { this.sku = sku; return this; }

    public BillingFlowParams setType(String type) { this.type = type; return this; }

    public BillingFlowParams build() { return this; }
}

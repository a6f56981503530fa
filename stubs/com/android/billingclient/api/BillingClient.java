// Stand-in for the Play Billing library: see README.
// It is the store, and its own builder: it owns and sells nothing unless a test's own call says so.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private PurchasesUpdatedListener listener;
    private final Map<String, List<Purchase>> owned = new HashMap<>();
    private boolean paying;

    public static BillingClient newBuilder(Context context) { return new BillingClient(); }

    public BillingClient setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

    public BillingClient enablePendingPurchases() { return this; }

    public BillingClient build() { return this; }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always reports OK at once, on the caller's thread; the real library connects to
        // Play asynchronously and can fail or disconnect.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned(skuType)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = null;
        if (paying) {
            bought = Collections.singletonList(new Purchase(params.sku, params.type + ":" + params.sku));
            owned(params.type).addAll(bought);
        }
        // The listener is called before launchBillingFlow returns, with no purchase screen shown;
        // the real library opens Play's screen and reports the result later.
        listener.onPurchasesUpdated(new BillingResult(paying ? BillingResponseCode.OK
                : BillingResponseCode.USER_CANCELED), bought);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean removed = false;
        for (List<Purchase> purchases : owned.values()) {
            removed |= purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        }
        consumeListener.onConsumeResponse(new BillingResult(removed ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    /** A test's own call: the store gives the user this purchase. */
    public void give(String skuType, String sku, String purchaseToken) {
        owned(skuType).add(new Purchase(sku, purchaseToken));
    }

    /** A test's own call: from now on a launched flow buys its SKU. */
    public void pay() { paying = true; }

    private List<Purchase> owned(String skuType) { return owned.computeIfAbsent(skuType, type -> new ArrayList<>()); }
}

// Stand-in for the billing library's client, with the store's side of it: a catalogue of products
// and the purchases owned, both empty at start. Only a test's own call adds a product, makes the
// next purchase end paid or pending, or makes the next query fail; a user otherwise does not pay.
// Nothing leaves the machine.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    /** The store's products by id. */
    public static final Map<String, ProductDetails> catalogue = new ConcurrentHashMap<>();
    /** The purchases owned. */
    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    /** How the next purchase ends: a Purchase.PurchaseState, or null when the user does not pay. */
    public static volatile Integer nextPurchaseState;
    /** When not OK, the response code that the next query answers with. */
    public static volatile int nextQueryFailure = BillingResponseCode.OK;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    private static BillingResult queryResult() {
        int code = nextQueryFailure;
        nextQueryFailure = BillingResponseCode.OK;
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Query failed");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        BillingResult result = queryResult();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType))
                found.add(details);
        }
        responseListener.onProductDetailsResponse(result,
                result.getResponseCode() == BillingResponseCode.OK ? found : new ArrayList<>());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult result = queryResult();
        responseListener.onQueryPurchasesResponse(result,
                result.getResponseCode() == BillingResponseCode.OK ? new ArrayList<>(owned) : new ArrayList<>());
    }

    /**
     * Opens the purchase screen; when it is answered, on the main thread, its outcome reaches the
     * PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!catalogue.containsKey(productId))
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + productId);
        Integer state = nextPurchaseState;
        nextPurchaseState = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "The user did not pay"), null);
                return;
            }
            Purchase purchase = new Purchase(productId, state, false);
            owned.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                owned.remove(purchase);
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
                return;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ERROR, "No purchase with this token"), params.purchaseToken);
    }
}

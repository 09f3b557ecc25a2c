/*
 * Wraps the Play Billing client as a singleton and reports product, purchase and query results to
 * native code through static native callbacks. setContext builds the client and connects. A
 * successful setup seeds pendingSkus from the owned purchases, and setup errors retry with
 * exponential backoff. Purchase requests are queued, and only the head request has a live billing
 * flow. When its result arrives, the next queued request is launched. Queue handling, purchase
 * updates and purchase-list processing run as tasks on the single-threaded executor. Product
 * detail responses run on the billing callback thread and rebuild the product map that
 * startBillingFlow reads.
 */
package com.rennevik.legends;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Prefixed to every message sent through log.
     */
    private final static String logTag = "WOWSC." + BillingDataSource.class.getSimpleName();

    private final static BillingDataSource instance = new BillingDataSource();

    private BillingClient billingClient = null;

    // Maps SKUs to ProductDetails
    private HashMap<String, ProductDetails> productDetailsMap = new HashMap<>();

    // SKUs of purchases that are still pending
    private HashSet<String> pendingSkus = new HashSet<>();

    /**
     * Doubles after each scheduled retry and is reset to one second once setup succeeds.
     */
    private long reconnectDelayMs = 1000; // start with 1 sec

    /**
     * A single thread, so tasks submitted here run one at a time and in order. This is what
     * serializes the request queue and the pending-SKU updates.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * All logging goes through the native logger, not Android's Log.
     */
    private static void log(String message) {
        pyLogNative("[" + logTag + "] " + message);
    }

    private static void logException(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        log("==== UNCAUGHT EXCEPTION ====\n" + ex + "\n" + sw);
    }

    /**
     * The retry uses the current delay, and the delay is then doubled for the next retry. Starting
     * from 1000 ms the delays run 1000, 2000, 4000 and so on up to 512000 ms. The next doubling,
     * 1024000, is clamped to 900000 ms.
     */
    private void scheduleReconnect() {
        executor.schedule(this::startConnection, reconnectDelayMs, TimeUnit.MILLISECONDS);
        reconnectDelayMs = Math.min(reconnectDelayMs * 2, 15 * 60 * 1000L); // 15m max
    }

    private static native void pyLogNative(@NonNull String message);

    private native static void nativeInit();

    /**
     * stateOrError carries either a purchase state code or an error code, and the calls in this
     * class use the same slot for both.
     */
    private static native void onPurchaseUpdated(@NonNull String sku, String purchaseToken, String orderId, int stateOrError);

    private static native void onQueryPurchasesResponse(List<List<Object>> purchases, int errorCode, long requestId);

    private static native void onQueryProductsResponse(List<Map<String, Object>> products,int errorCode, long requestId);

    private BillingDataSource() {
    }

    public static BillingDataSource getInstance() {
        return instance;
    }

    static {
        nativeInit();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs. Reconnection is scheduled only from onBillingSetupFinished.
        log("onBillingServiceDisconnected");
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int rc = billingResult.getResponseCode();
        log("onBillingSetupFinished: " + rc + " " + billingResult.getDebugMessage());
        // OK resets the backoff and queries owned in-app purchases to rebuild pendingSkus.
        // Disconnected, unavailable and generic-error codes fall through to a scheduled retry. Any
        // other code returns with no retry.
        switch (rc) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                break;
            case BillingClient.BillingResponseCode.OK:
                reconnectDelayMs = 1000;
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType("inapp")
                                .build(),
                        (result, purchases) -> onSetupPurchasesQueried(result, purchases));
                return;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ERROR:
                break;
            default:
                return;
        }
        scheduleReconnect();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // The listener is called by the billing library, so the work is posted to the executor.
        // This keeps the request queue on one thread.
        executor.submit(() -> {onPurchaseUpdateResult(billingResult, purchases);});
    }

    private void onQueryPurchasesCallback(
            long requestId, BillingResult billingResult, @NonNull List<Purchase> purchases) {
        handlePurchasesQueryResponse(billingResult, purchases, requestId);
    }

    /**
     * requestId is not used here. It is only passed back to native code with the result, so native
     * code can match the response to its request.
     */
    public void queryPurchasesAsync(long requestId) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (result, purchases) -> onQueryPurchasesCallback(requestId, result, purchases));
    }

    private void onQueryProductsCallback(
            long requestId, BillingResult billingResult, List<ProductDetails> productDetails) {
        handleProductDetailsResponse(billingResult, productDetails, requestId);
    }

    /**
     * Every id is queried as an in-app product. A successful response replaces the product map
     * that later purchase launches depend on.
     */
    public void queryProductsAsync(@NonNull String[] productsIds, long requestId) {
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.copyOf(Arrays.stream(productsIds)
                                        .map(BillingDataSource::makeProductParams)
                                        .iterator()))
                        .build(),
                (result, productDetails) -> onQueryProductsCallback(requestId, result, productDetails));
    }

    /**
     * Consumes only the first purchase whose order id equals transactionId. A non-acknowledged
     * match is refused and logged inside consumeAcknowledgedPurchase.
     */
    private void onConsumePurchaseQueried(String transactionId, BillingResult billingResult, @NonNull List purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            log("consumePurchaseWithTokenAsync: Purchases querying did not finish successfully with error code "
                    + billingResult.getResponseCode());
            return;
        }
        boolean isFound = false;
        for (Object object : purchases) {
            Purchase purchase = (Purchase) object;

            if (transactionId.equals(purchase.getOrderId())) {
                isFound = true;
                consumeAcknowledgedPurchase(purchase);
                break;
            }
        }
        if (!isFound) {
            log(
                    "consumePurchaseWithTokenAsync: Purchase with the specified transaction id is not found");
        }
    }

    /**
     * Consumption is looked up by order id, not by token, so the owned purchases are queried first
     * and then matched.
     */
    public void consumePurchaseWithTransactionId(@NonNull String transactionId) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(), (result, purchases) -> onConsumePurchaseQueried(transactionId, result, purchases));
    }

    private static QueryProductDetailsParams.Product makeProductParams(String SKU) {
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductType("inapp")
                .setProductId(SKU)
                .build();
    }

    // Purchase requests waiting for their billing flow; only the head one is in progress.
    private final LinkedList<ActivityData> pendingRequests = new LinkedList<>();

    /**
     * Queuing happens on the executor, so the caller's thread never touches pendingRequests.
     */
    public void launchBillingFlow(Activity activity, @NonNull String url) {
        executor.submit(()->{queueBillingFlow(url, activity);});
    }

    private void queueBillingFlow(String url, Activity activity) {
        try {
            // The request is queued before any launch attempt. If another request is already
            // queued, this one waits until processPendingRequests reaches it after the earlier
            // flow's result.
            pendingRequests.add(new ActivityData(url, activity));

            if (pendingRequests.size() > 1) return;

            int rc = startBillingFlow(activity, url);

            // A launch that fails at once is removed from the head and reported with the launch
            // code, so the queue does not stall on it.
            if (rc != BillingClient.BillingResponseCode.OK) {
                pendingRequests.poll();
                onPurchaseUpdated(url, null, null, rc);
            }
        } catch (Throwable ex) {
            logException(ex);
        }
    }

    /**
     * The SKU must have been returned by the latest successful product query, because the map is
     * rebuilt on each one. If it is missing, ITEM_UNAVAILABLE is returned and no flow starts.
     */
    private int startBillingFlow(@NonNull Activity activity, @NonNull String url) {
        final ProductDetails productDetails = productDetailsMap.get(url);
        if (productDetails == null) {
            log("launchBillingFlow: Billing details are not found for " + url);
            return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        }
        // A SKU with a purchase still pending is not launched again.
        if (pendingSkus.contains(url)) {
            // same code as a pending purchase state
            return 8;
        }
        BillingFlowParams.Builder breakBuilder = BillingFlowParams.newBuilder();
        final BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
        breakBuilder.setProductDetailsParamsList(ImmutableList.of(productDetailsParams));
        // The library's result code is only logged. The method returns OK whenever the launch was
        // attempted.
        final BillingResult billingResult = billingClient.launchBillingFlow(activity, breakBuilder.build());
        log(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                ? "launchBillingFlow: Billing flow started"
                : "launchBillingFlow: Billing flow cannot be started (code " + billingResult.getResponseCode() + ", "
                + billingResult.getDebugMessage() + ")");

        return BillingClient.BillingResponseCode.OK;
    }

    public void setContext(@NonNull Context context) {
        // Only the first call builds and connects the client. Every other public method
        // dereferences billingClient, so this must be called before them. One-time products are
        // enabled for pending purchases.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build())
                    .setListener(this)
                    .build();
            billingClient.startConnection(this);
        } else {
            log("setContext: context cannot be set twice");
        }
    }

    private void consumeAcknowledgedPurchase(@NonNull Purchase purchase) {
        // Only acknowledged purchases are consumed. The outcome is only logged through
        // onConsumeResponse.
        if (purchase.isAcknowledged()) {
            billingClient.consumeAsync(ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build(),
                    (result, s) -> onConsumeResponse(result, s));
        } else {
            log(
                    "consumeAcknowledgedPurchaseAsync: Consuming of non-acknowledged purchases is prohibited by this method");
        }
    }

    private void handlePurchasesQueryResponse(
            @NonNull BillingResult billingResult, @NonNull List<Purchase> purchases, long requestId) {
        // On failure, native code receives a null list with code -4. On success the list is
        // handled on the executor so that pendingSkus is updated on the same thread as the queue
        // logic.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            log(
                    "onQueryPurchasesResponse: Purchases querying did not finish successfully with error code "
                            + billingResult.getResponseCode());
            onQueryPurchasesResponse(null, -4, requestId);
            return;
        }
        executor.submit(() -> { sendQueriedPurchases(purchases, requestId);});
    }


    private void handleProductDetailsResponse(
            @NonNull BillingResult billingResult,
            List<ProductDetails> productDetails,
            long requestId) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        int error = 0;

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (productDetails == null) {
                    log("onProductDetailsResponse: found null ProductDetails");
                    // When the list is null, the map is cleared and the break leads to a null
                    // result reported with error code 0.
                    productDetailsMap = new HashMap<>();
                    break;
                }
                // The map is replaced, not merged, so SKUs from earlier queries that this response
                // does not include become unlaunchable.
                productDetailsMap = new HashMap<>();
                for (ProductDetails details : productDetails) {
                    productDetailsMap.put(details.getProductId(), details);
                }

                List<Map<String, Object>> parProducts = new ArrayList<>();

                // Only in-app products that have a one-time offer are reported, although every
                // returned product was put in the map above.
                for (ProductDetails details : productDetails) {

                    String productType = details.getProductType();

                    if (!productType.equals("inapp")) {
                        continue;
                    }

                    Map<String, Object> product = new HashMap<>();

                    ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                    if (offer == null) {
                        log("onProductDetailsResponse: oneTimeOffer is null for product " + details.getProductId());
                        continue;
                    }
                    product.put("sku", details.getProductId());
                    product.put("price", offer.getFormattedPrice());
                    product.put("priceCurrency", offer.getPriceCurrencyCode());
                    // Micros are converted to currency units. For example, 4990000 micros becomes
                    // 4.99.
                    product.put("priceAmount", offer.getPriceAmountMicros() / 1000000.0);

                    parProducts.add(product);
                }

                onQueryProductsResponse(parProducts, error, requestId);
                return;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                // Service, billing, item, developer and generic errors are all reported to native
                // code as -4.
                log("onProductDetailsResponse: Internal error (code " + responseCode
                        + ", " + debugMessage + ")");
                error = -4;
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                log("onProductDetailsResponse: User canceled (code " + responseCode + ", "+ debugMessage + ")");
                // A user cancel is reported as -2. Any code not listed is treated like an internal
                // error, -4.
                error = -2;
                break;
            default:
                log("onProductDetailsResponse: Not expected response (code "
                        + responseCode + ", " + debugMessage + ")");
                error = -4;
        }
        onQueryProductsResponse(null, error, requestId);
    }

    /** Handle a callback that purchases were updated from the Billing library */
    private void onPurchaseUpdateResult(BillingResult billingResult, List<Purchase> purchases) {
        // Exceptions are caught and logged so that a failure in one update does not propagate out
        // of the executor task.
        try {
            processPurchaseUpdate(billingResult, purchases);
        } catch (Throwable ex) {
            logException(ex);
        }
    }

    private void processPurchaseUpdate(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        // A failed result is charged to the head request, the one whose flow is live. It is
        // reported as an error and the next queued request is launched.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            final ActivityData request = pendingRequests.poll();
            if (request == null) {
                log("onPurchasesUpdated: got an unsuccessful billing result but there are no purchase requests in the queue");
                return;
            } else {
                notifyPurchaseError(request, responseCode);
                processPendingRequests();
            }
        } else {
            if (purchases == null) {
                log("onPurchasesUpdated: got successful billing result but the purchases list is null");
                return;
            }

            // The head is read before the loop, because the loop may remove it from the queue.
            final ActivityData request = pendingRequests.peek();

            boolean hasNext = false;

            for (Purchase purchase : purchases) {
                final boolean allowed = checkPurchaseRestrictions(purchase);
                // A multi-product purchase that fails the restriction check is skipped without any
                // report. A single-product purchase that fails, for example because its quantity
                // is above one, falls through to the 201 report below.
                if (!allowed && purchase.getProducts().size() > 1)
                    continue;

                final String productId = purchase.getProducts().get(0);
                // Pending purchases add the SKU to pendingSkus and report 8. Completed ones remove
                // it and report the token and order id with 2.
                switch (allowed ? purchase.getPurchaseState() : Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    case Purchase.PurchaseState.PENDING:
                        pendingSkus.add(productId);
                        onPurchaseUpdated(productId, null, null, 8);
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        pendingSkus.remove(productId);
                        onPurchaseUpdated(productId, purchase.getPurchaseToken(), purchase.getOrderId(), 2);
                        break;
                    default:
                        // The continue leaves any queued request for this SKU in place, and the
                        // head is not released.
                        onPurchaseUpdated(productId, null, null, 201);
                        continue;
                }

                // The next queued flow is launched only when a handled purchase matches the head
                // request. Purchases for other queued SKUs just drop those requests.
                if (request != null && productId.equals(request.url))
                    hasNext = true;
                removePendingRequest(productId);
            }
            if (hasNext) {
                processPendingRequests();
            }
        }
    }

    /**
     * Removes at most one request, the first whose SKU matches.
     */
    private void removePendingRequest(@NonNull String url) {
        ActivityData foundRequest = null;

        for (final ActivityData request : pendingRequests) {
            if (request.url.equals(url)) {
                foundRequest = request;
                break;
            }
        }

        if (foundRequest != null) {
            pendingRequests.remove(foundRequest);
        }
    }

    private void processPendingRequests() {
        boolean pendingRequestIssued = false;

        // Tries queued requests in order until one launches. Each one that fails is dropped and
        // reported with its launch code, so a single call can empty the queue.
        while (!pendingRequestIssued && !pendingRequests.isEmpty()) {
            final ActivityData nextRequest = pendingRequests.peek();

            final int rc = startBillingFlow(nextRequest.activity, nextRequest.url);

            pendingRequestIssued = (rc == BillingClient.BillingResponseCode.OK);

            if (!pendingRequestIssued) {
                pendingRequests.poll();
                onPurchaseUpdated(nextRequest.url, null, null,rc);
            }
        }
    }

    /**
     * A failed setup query leaves pendingSkus as it was.
     */
    private void onSetupPurchasesQueried(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            return;

        executor.submit(()->{onPendingSkusUpdated(purchases);});
    }

    private void onPendingSkusUpdated(List purchases) {
        try {
            updatePendingSkus(purchases);
        } catch (Throwable ex) {
            logException(ex);
        }
    }

    /**
     * Replaces the set with the SKUs of single-item pending purchases, so SKUs no longer pending
     * are forgotten.
     */
    private void updatePendingSkus(@NonNull List purchases) {
        final HashSet<String> newSkus = new HashSet<>();
        for (Object object: purchases) {
            final Purchase purchase = (Purchase)object;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING && checkPurchaseRestrictions(purchase))
                newSkus.add(purchase.getProducts().get(0));
        }

        pendingSkus = newSkus;
    }

    private void sendQueriedPurchases(List purchases, long requestId) {
        try {
            updatePendingSkus(purchases);
            List<List<Object>> data = new ArrayList<>();

            // Each reported entry is [sku, token, orderId, state]. Pending purchases use null
            // token and order with state 8, and completed ones use state 2. Restricted purchases
            // and any other state are left out.
            for (Object object: purchases) {
                final Purchase purchase = (Purchase)object;
                if (!checkPurchaseRestrictions(purchase))
                    continue;

                final ArrayList<Object> item = new ArrayList<>();
                final String productId = purchase.getProducts().get(0);
                Integer state = null;

                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PENDING:
                        state = 8;
                        item.add(productId);
                        item.add(null);
                        item.add(null);
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        state = 2;
                        item.add(productId);
                        item.add(purchase.getPurchaseToken());
                        item.add(purchase.getOrderId());
                        break;
                    default:
                        continue;
                }

                item.add(state);
                data.add(item);
            }

            // A successful query reports the library's OK code, while failures report -4 from
            // handlePurchasesQueryResponse.
            onQueryPurchasesResponse(data, BillingClient.BillingResponseCode.OK, requestId);
        } catch (Throwable ex) {
            logException(ex);
        }
    }

    private static boolean checkPurchaseRestrictions(@NonNull Purchase purchase) {
        log("checkPurchaseRestrictions: Checking purchase with products " + purchase.getProducts());
        // Only single-product, single-quantity purchases pass.
        if (purchase.getProducts().size() > 1) {
            log("checkPurchaseRestrictions: Multi-item purchases are not supported");
            return false;
        }

        if (purchase.getQuantity() > 1) {
            log("checkPurchaseRestrictions: Multi-quantity purchases are not supported");
            return false;
        }
        log("checkPurchaseRestrictions: OK");

        return true;
    }

    private void notifyPurchaseError(@NonNull final ActivityData purchase, int errorCode) {
        // Map the billing response code to the purchase error code
        if (errorCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            errorCode = 1;
        } else if (errorCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            errorCode = 3;
        } else {
            // Codes with no special case are shifted by 250. For example, a response code of 6 is
            // reported as 256.
            errorCode = errorCode + 250;
        }

        onPurchaseUpdated(purchase.url, null, null, errorCode);
    }

    /**
     * Runs on the executor as the delayed reconnect task. A thrown exception is logged, and no new
     * retry is scheduled from here.
     */
    private void startConnection() {
        try {
            billingClient.startConnection(this);
        } catch (Throwable ex) {
            logException(ex);
        }
    }

    /**
     * The second parameter is the purchase token the library passes back, and it is not used.
     */
    private static void onConsumeResponse(BillingResult billingResult, String unused) {
        log(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        ? "consumeAcknowledgedPurchaseAsync: Consumption successful"
                        : "consumeAcknowledgedPurchaseAsync: Error while consuming: " + billingResult.getDebugMessage());
    }

}

/*
 * Drives BillingDataSource from the main activity and checks what it hands to the engine, which
 * the tests read back through MainActivityTest.calls. Each test fills BillingClient's static
 * catalogue and owned list, sets the next purchase state or query failure, and then queries
 * products, launches purchase flows, lists or consumes purchases. Purchase answers arrive on other
 * threads, so results are polled with await, which also runs the main looper so that purchase
 * screens can finish. A purchase reaches the engine as "product, token, order id, state code", and
 * queries end with their response code and request id.
 */
package com.rennevik.legends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Prefix of the engine call that reports each purchase outcome; its last argument is the state
     * code the engine gets.
     */
    private static final String UPDATED = "BillingDataSource.onPurchaseUpdated";
    private MainActivity activity;
    private BillingDataSource billing;

    @Before
    public void setUp() {
        activity = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        billing = BillingDataSource.getInstance();
        // The owned list is static, so it is emptied here; otherwise purchases from an earlier
        // test would show up in later queries.
        BillingClient.owned.clear();
        // 1990000 is read as micros: the tests expect it to appear as price $1.99 and priceAmount
        // 1.99, which is 1990000 / 1000000.
        for (String id : new String[] {"gems", "gold", "wood", "pearl"})
            BillingClient.catalogue.put(id, new ProductDetails(id, "inapp", 1990000, "USD"));
    }

    /** Waits for this many calls, answering each purchase screen that opens meanwhile. */
    private static List<String> await(String method, int count) throws InterruptedException {
        // At most 200 rounds of 20 ms, so a call that never comes fails the test's asserts after
        // about 4 s rather than hanging.
        for (int i = 0; i < 200 && MainActivityTest.calls(method).size() < count; i++) {
            // Runs the tasks posted to the main thread, which is where a launched purchase screen
            // gets its answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return MainActivityTest.calls(method);
    }

    /** The lines that BillingDataSource logged with this text. */
    private static List<String> logged(String text) {
        return MainActivityTest.calls("BillingDataSource.pyLogNative").stream().filter(line -> line.contains(text))
                .collect(Collectors.toList());
    }

    /** How the engine sees a purchase: "product, token, order id". */
    private static String fields(Purchase purchase) {
        return purchase.getProducts().get(0) + ", " + purchase.getPurchaseToken() + ", " + purchase.getOrderId();
    }

    @Test
    public void productIsQueriedBoughtAndListed() throws Exception {
        billing.queryProductsAsync(new String[] {"gems"}, 7);
        String products = await("BillingDataSource.onQueryProductsResponse", 1).get(0);
        for (String field : new String[] {"sku=gems", "price=$1.99", "priceCurrency=USD", "priceAmount=1.99"})
            assertTrue(products, products.contains(field));
        // The list is closed, then response code 0 and the request id 7 passed in are echoed back.
        assertTrue(products, products.endsWith("}], 0, 7)"));

        BillingClient.nextPurchaseState = PurchaseState.PURCHASED;
        billing.launchBillingFlow(activity, "gems");
        await(UPDATED, 1);
        Purchase purchase = BillingClient.owned.get(0);
        // A PURCHASED purchase reaches the engine with state code 2.
        assertEquals(List.of("(" + fields(purchase) + ", 2)"), MainActivityTest.calls(UPDATED));

        billing.queryPurchasesAsync(8);
        assertEquals("([[" + fields(purchase) + ", 2]], 0, 8)",
                await("BillingDataSource.onQueryPurchasesResponse", 1).get(0));
    }

    @Test
    public void failedQueriesGiveTheirErrorAndNoList() throws Exception {
        BillingClient.nextQueryFailure = BillingResponseCode.SERVICE_UNAVAILABLE;
        billing.queryProductsAsync(new String[] {"gems"}, 1);
        BillingClient.nextQueryFailure = BillingResponseCode.USER_CANCELED;
        billing.queryProductsAsync(new String[] {"gems"}, 2);
        // Read without waiting, so each failure is expected to be answered before
        // queryProductsAsync returns; both SERVICE_UNAVAILABLE and ERROR reach the engine as -4,
        // USER_CANCELED as -2, and the list is null.
        assertEquals(List.of("(null, -4, 1)", "(null, -2, 2)"), MainActivityTest.calls("BillingDataSource.onQueryProductsResponse"));

        BillingClient.nextQueryFailure = BillingResponseCode.ERROR;
        billing.queryPurchasesAsync(3);
        assertEquals(List.of("(null, -4, 3)"), MainActivityTest.calls("BillingDataSource.onQueryPurchasesResponse"));
    }

    @Test
    public void eachPurchaseOutcomeReachesTheEngine() throws Exception {
        billing.queryProductsAsync(new String[] {"gems", "pearl"}, 1);
        // "ghost" was never queried, so no product details exist for it.
        billing.launchBillingFlow(activity, "ghost");
        billing.launchBillingFlow(activity, "gems");
        await(UPDATED, 2);
        BillingClient.nextPurchaseState = PurchaseState.PENDING;
        billing.launchBillingFlow(activity, "pearl");
        await(UPDATED, 3);
        billing.launchBillingFlow(activity, "pearl");

        // The unqueried product gets code 4, gems with no state set gets 1, and each pending pearl
        // gets 8, all with null token and order id.
        assertEquals(List.of("(ghost, null, null, 4)", "(gems, null, null, 1)", "(pearl, null, null, 8)", "(pearl, null, null, 8)"),
                await(UPDATED, 4));
        // Only two of the four launches open a purchase flow.
        assertEquals(2, logged("Billing flow started").size());
    }

    @Test
    public void secondRequestWaitsUntilTheFirstEnds() throws Exception {
        billing.queryProductsAsync(new String[] {"gold", "wood"}, 1);
        BillingClient.nextPurchaseState = PurchaseState.PURCHASED;
        billing.launchBillingFlow(activity, "gold");
        billing.launchBillingFlow(activity, "wood");
        billing.queryPurchasesAsync(2);
        MainActivityTest.await("BillingDataSource.onQueryPurchasesResponse", 1);
        // The purchase query is answered while gold's flow is still open, and wood's flow has not
        // started yet.
        assertEquals(1, logged("Billing flow started").size());

        await(UPDATED, 2);
        // Wood is answered only after gold ends, and only then does its flow start.
        assertEquals(List.of("(" + fields(BillingClient.owned.get(0)) + ", 2)", "(wood, null, null, 1)"), MainActivityTest.calls(UPDATED));
        assertEquals(2, logged("Billing flow started").size());
    }

    @Test
    public void ownedPurchasesAreListedAndOnlyAcknowledgedOnesConsumed() throws Exception {
        Purchase acknowledged = new Purchase("gems", PurchaseState.PURCHASED, true);
        Purchase pending = new Purchase("gold", PurchaseState.PENDING, false);
        Purchase unacknowledged = new Purchase("wood", PurchaseState.PURCHASED, false);
        BillingClient.owned.addAll(List.of(acknowledged, pending, unacknowledged));
        billing.queryPurchasesAsync(5);
        // Acknowledgement does not change the listed state: both PURCHASED entries carry 2, while
        // the pending one carries 8 with null token and order id.
        assertEquals("([[" + fields(acknowledged) + ", 2], [gold, null, null, 8], [" + fields(unacknowledged) + ", 2]], 0, 5)",
                await("BillingDataSource.onQueryPurchasesResponse", 1).get(0));

        billing.consumePurchaseWithTransactionId(acknowledged.getOrderId());
        billing.consumePurchaseWithTransactionId(unacknowledged.getOrderId());
        // Only the acknowledged purchase is consumed; the unacknowledged one stays owned.
        assertEquals(List.of(pending, unacknowledged), BillingClient.owned);
    }

    @Test
    public void failedSetUpReconnects() throws Exception {
        int connected = logged("onBillingSetupFinished: 0").size();
        // A failed setup should make the data source connect again, which logs a fresh successful
        // setup.
        billing.onBillingSetupFinished(new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "down"));
        // Polls for up to 100 × 50 ms, about 5 s.
        for (int i = 0; i < 100 && logged("onBillingSetupFinished: 0").size() == connected; i++)
            Thread.sleep(50);
        assertEquals(connected + 1, logged("onBillingSetupFinished: 0").size());
    }
}

// Stand-in for the billing library's purchase: one product, a quantity of one, a token and an order
// id of its own.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private static final AtomicInteger orders = new AtomicInteger();
    private final String productId;
    private final int purchaseState;
    private final boolean acknowledged;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String orderId = "GPA.0000-" + orders.incrementAndGet();

    public Purchase(String productId, int purchaseState, boolean acknowledged) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getQuantity() {
        // Always 1 in this stub; the billing library reports the quantity that was bought, which
        // can be more than one.
        return 1;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}

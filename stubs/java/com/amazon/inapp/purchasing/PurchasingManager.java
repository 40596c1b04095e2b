package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager (the requests the app's
 * Amazon wrapper makes). It answers each request at once, on the calling thread, from the test
 * hook below. By default the store offers no items, holds no purchases, and every purchase ends
 * unpaid (FAILED, as a cancelled one does).
 */
public final class PurchasingManager {

    /** Test hook: set only by a test's own code. */
    public static String testUserId;
    public static final Map<String, Item> testItems = new HashMap<String, Item>();
    public static final Set<Receipt> testReceipts = new LinkedHashSet<Receipt>();
    public static PurchaseResponse.PurchaseRequestStatus testPurchaseStatus = PurchaseResponse.PurchaseRequestStatus.FAILED;
    /** The receipt a SUCCESSFUL purchase hands out; it is then held like testReceipts. */
    public static Receipt testPurchaseReceipt;

    private static BasePurchasingObserver _observer;
    private static int _lastRequestId;

    private PurchasingManager() {
    }

    public static synchronized void registerObserver(BasePurchasingObserver observer) {
        _observer = observer;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        String requestId = nextRequestId();
        Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            if (testItems.containsKey(sku)) {
                items.put(sku, testItems.get(sku));
            }
        }
        _observer.onItemDataResponse(new ItemDataResponse(requestId, items.size() == skus.size()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items));
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        String requestId = nextRequestId();
        Receipt receipt = testPurchaseStatus == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL ? testPurchaseReceipt : null;
        if (receipt != null) {
            testReceipts.add(receipt);
        }
        _observer.onPurchaseResponse(new PurchaseResponse(requestId, testUserId, testPurchaseStatus, receipt));
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        String requestId = nextRequestId();
        _observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, testUserId,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, new HashSet<Receipt>(testReceipts), offset, false));
        return requestId;
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++_lastRequestId);
    }
}

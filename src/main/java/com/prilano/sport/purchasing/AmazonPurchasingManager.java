/*
 * Turns Amazon in-app purchasing calls, which return a request id and answer later through
 * observer callbacks, into blocking calls. Each request and its answer meet on a SettableFuture
 * kept in a concurrent map under the request id. The caller blocks on that future and removes the
 * entry when done. Registering in the constructor makes this instance the observer that receives
 * the callbacks.
 */
package com.prilano.sport.purchasing;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.common.util.concurrent.SettableFuture;
import com.prilano.sport.MainApplication;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * The app's observer of the Amazon store. The store answers each request later through a
 * callback carrying the request id; this turns every request into a call that waits for its answer.
 */
public class AmazonPurchasingManager extends BasePurchasingObserver {

    /**
     * Holds one pending answer per request id; an entry lives from the first of request or
     * callback until waitFor finishes.
     */
    private final ConcurrentMap<String, SettableFuture<Object>> _responses = new ConcurrentHashMap<String, SettableFuture<Object>>();

    public AmazonPurchasingManager() {
        super(MainApplication.getAppContext());
        PurchasingManager.registerObserver(this);
    }

    public ItemDataResponse getItemData(Set<String> skus) throws InterruptedException {
        return waitFor(PurchasingManager.initiateItemDataRequest(skus));
    }

    public PurchaseResponse purchase(String sku) throws InterruptedException {
        return waitFor(PurchasingManager.initiatePurchaseRequest(sku));
    }

    public PurchaseUpdatesResponse getPurchaseUpdates(Offset offset) throws InterruptedException {
        return waitFor(PurchasingManager.initiatePurchaseUpdatesRequest(offset));
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        // Completes the future for this id, and creates it if waitFor has not asked for it yet.
        getResponse(response.getRequestId()).set(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        getResponse(response.getRequestId()).set(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        getResponse(response.getRequestId()).set(response);
    }

    /**
     * The answer may come before the request call has returned its id, so either side creates it.
     */
    private SettableFuture<Object> getResponse(String requestId) {
        SettableFuture<Object> response = SettableFuture.create();
        // putIfAbsent makes both sides agree: whichever of waitFor or the callback comes first
        // inserts its future, and the other gets that same future back.
        SettableFuture<Object> existing = _responses.putIfAbsent(requestId, response);
        return existing != null ? existing : response;
    }

    @SuppressWarnings("unchecked")
    private <T> T waitFor(String requestId) throws InterruptedException {
        try {
            // Blocks with no timeout until the matching callback sets the future; the wait can be
            // interrupted.
            return (T) getResponse(requestId).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        } finally {
            // Removed in finally, so a completed, failed or interrupted wait leaves no entry
            // behind.
            _responses.remove(requestId);
        }
    }
}

/*
 * Declares the blocking store operations the app uses: buying, listing owned receipts and fetching
 * product details, with a purchase's outcome given as a Response plus, on OK, a Receipt. A
 * purchase starts from a PurchasingActivity, whose onActivityResult passes store results on to
 * handleActivityResult.
 */
package com.prilano.sport.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * The app's view of a store. Calls block until the store answers, so they run off the UI thread.
 */
public interface PurchasingService {

    enum Response {
        OK,
        ITEM_ALREADY_OWNED,
        ITEM_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        /** Failed, or cancelled by the user. */
        ERROR
    }

    class PurchaseResponse {
        public Response response;
        /** Set when the response is OK. */
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }
    }

    /**
     * Blocks until the store answers, and throws InterruptedException if the waiting thread is
     * interrupted first.
     */
    PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) throws InterruptedException;

    /**
     * The purchases the store holds for this user; null when the store cannot be asked.
     */
    List<Receipt> getReceipts() throws InterruptedException;

    /**
     * The store's details of the products it offers among productIds; null when the store cannot be asked.
     */
    List<Product> getProducts(List<String> productIds) throws InterruptedException;

    /**
     * Takes the result of a store flow the activity started; returns whether it was one.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}

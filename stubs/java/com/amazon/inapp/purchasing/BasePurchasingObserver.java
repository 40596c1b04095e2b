package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for the Amazon In-App Purchasing SDK's BasePurchasingObserver: receives the answers to
 * the requests made through PurchasingManager. Does nothing unless overridden.
 */
public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}

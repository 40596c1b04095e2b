/*
 * Ties an activity's lifecycle to the purchasing service: onCreate asks the factory for the
 * service once, and onActivityResult passes every result on to it.
 */
package com.prilano.sport.purchasing;

import android.content.Intent;
import android.os.Bundle;

import com.prilano.sport.utils.DpsActivity;

import javax.inject.Inject;

/**
 * An activity purchases run in. It sets the store up when created and hands the results of the
 * store flows it hosts back to the purchasing service. Subclasses inject it.
 */
public abstract class PurchasingActivity extends DpsActivity {

    /**
     * Must be injected before onCreate gets past super.onCreate, or both methods below throw
     * NullPointerException.
     */
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned service is dropped; the call is made only for what getting it sets up.
        _purchasingServiceFactory.getPurchasingService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
        // The factory can yield null, and the result is then dropped.
        if (purchasingService != null) {
            purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }
}

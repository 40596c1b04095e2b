/*
 * Wraps the Play Store's in-app billing service so the app's purchasing calls block until Play
 * answers. A latch opens once the service connects or binding fails. Every call waits on it for up
 * to ten seconds and treats a missing service as unavailable. A purchase gets a buy intent and
 * launches it from the activity on the UI thread, while the calling thread waits on a future that
 * handleActivityResult completes. Receipts are read page by page and product details in batches,
 * and failures are logged and also sent to the logging service as client events.
 */
package com.prilano.sport.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SettableFuture;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.logging.LoggingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's wrapper over Google Play in-app billing (version 3). It binds the Play Store's billing
 * service when created; a purchase runs the Play Store's buy flow in the PurchasingActivity, which
 * hands the result back through handleActivityResult.
 */
public class GooglePurchasingService implements PurchasingService, ServiceConnection {

    /**
     * Passed to every service call, together with the app's package name and the in-app item type.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    /**
     * Tags the buy flow's activity result; handleActivityResult ignores results with any other
     * request code.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    // Play's codes: 0 OK, 1 user cancelled, 3 billing unavailable, 4 item unavailable, 7 already owned.
    private static final int RESULT_OK = 0;

    private final LoggingService _loggingService;
    private final String _packageName;
    /**
     * Counted down once, either on connection or on a failed bind, so waiters are released in both
     * cases; it stays open after a disconnect.
     */
    private final CountDownLatch _connected = new CountDownLatch(1);
    /**
     * Serializes purchases, so only one buy flow and one _purchaseResult exist at a time.
     */
    private final Object _purchaseLock = new Object();
    /**
     * Written by the connection callbacks and read by the calling threads; null until connected
     * and again after a disconnect.
     */
    private volatile IInAppBillingService _billingService;
    /** The buy flow running; it ends with the flow's data, or null when cancelled. */
    private volatile SettableFuture<Intent> _purchaseResult;

    public GooglePurchasingService(LoggingService loggingService) {
        _loggingService = loggingService;
        Context context = MainApplication.getAppContext();
        _packageName = context.getPackageName();

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When no service answers the intent or binding fails, the latch is released at once, so
        // callers find a null service without waiting out the timeout.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Google Play billing service not available");
            _connected.countDown();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Set before the latch opens, so a waiter released here sees the service.
        _billingService = IInAppBillingService.Stub.asInterface(service);
        _connected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The latch stays open, so later calls get null straight away and report billing as
        // unavailable.
        _billingService = null;
    }

    private IInAppBillingService getBillingService() throws InterruptedException {
        // If the service has not connected within ten seconds, the field is still null and callers
        // treat billing as unavailable.
        _connected.await(10, TimeUnit.SECONDS);
        return _billingService;
    }

    @Override
    public PurchaseResponse purchase(final PurchasingActivity activity, String productId, String payload) throws InterruptedException {
        IInAppBillingService billingService = getBillingService();
        if (billingService == null) {
            return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
        }

        // Held from the buy-intent request until the result is read, including the wait on the buy
        // flow.
        synchronized (_purchaseLock) {
            Intent data;
            try {
                // The payload travels with the purchase request; a non-OK code here means Play
                // refused before showing any screen.
                Bundle buyIntent = billingService.getBuyIntent(API_VERSION, _packageName, productId, ITEM_TYPE, payload);
                int responseCode = getResponseCode(buyIntent);
                if (responseCode != RESULT_OK) {
                    DpsLog.w(DpsLogCategory.PURCHASING, "[%s] buy intent refused: %d", productId, responseCode);
                    return new PurchaseResponse(toResponse(responseCode), null);
                }
                // The buy intent bundle carries the PendingIntent that starts Play's purchase
                // screen.
                final PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                final SettableFuture<Intent> purchaseResult = SettableFuture.create();
                // Published before the flow starts, so handleActivityResult can find it when the
                // result arrives.
                _purchaseResult = purchaseResult;
                // The flow is started on the UI thread while this thread blocks on the future
                // below, so purchase must not be called on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to start the buy flow");
                            logError(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                                    "", LoggingService.ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG);
                            // Completing with null ends the wait as a cancellation, so the
                            // purchase returns ERROR.
                            purchaseResult.set(null);
                        }
                    }
                });
                // Blocks with no timeout until handleActivityResult or the launch failure above
                // completes the future.
                data = purchaseResult.get();
            } catch (RemoteException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "[%s] buy intent failed", productId);
                logError(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                        "", LoggingService.ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE);
                return new PurchaseResponse(Response.ERROR, null);
            } catch (ExecutionException e) {
                throw new IllegalStateException(e);
            } finally {
                // Cleared on every exit, so a result arriving after this point is refused by
                // handleActivityResult.
                _purchaseResult = null;
            }

            if (data == null) {
                DpsLog.d(DpsLogCategory.PURCHASING, "[%s] purchase cancelled", productId);
                return new PurchaseResponse(Response.ERROR, null);
            }
            // The flow's own response code comes from the returned intent's extras; a missing code
            // counts as OK.
            int responseCode = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // For example, a flow result with code 7 returns ITEM_ALREADY_OWNED, while code 0 with
            // no purchase data is logged as missing info and returns ERROR.
            if (responseCode != RESULT_OK || purchaseData == null) {
                logError(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                        String.valueOf(responseCode), responseCode != RESULT_OK ? LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED
                                : LoggingService.ClientEventUnderlyingReason.MISSING_PURCHASE_INFO);
                return new PurchaseResponse(responseCode != RESULT_OK ? toResponse(responseCode) : Response.ERROR, null);
            }
            try {
                // Receipt is built from the purchase data and its signature; both caught
                // exceptions lead to the same ERROR response and receipt error event.
                return new PurchaseResponse(Response.OK, new Receipt(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")));
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "[%s] unreadable purchase data", productId);
                logError(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR, LoggingService.ClientEventErrorType.JSON_PARSE,
                        "", LoggingService.ClientEventUnderlyingReason.MISSING_PURCHASE_INFO);
                return new PurchaseResponse(Response.ERROR, null);
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "[%s] unreadable purchase data", productId);
                logError(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR, LoggingService.ClientEventErrorType.JSON_PARSE,
                        "", LoggingService.ClientEventUnderlyingReason.MISSING_PURCHASE_INFO);
                return new PurchaseResponse(Response.ERROR, null);
            }
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read once into a local, so clearing the field at the same moment cannot turn it null
        // between the check and the set.
        SettableFuture<Intent> purchaseResult = _purchaseResult;
        if (requestCode != PURCHASE_REQUEST_CODE || purchaseResult == null) {
            return false;
        }
        // Only the activity's own RESULT_OK passes the data on; any other result completes the
        // future with null, which purchase treats as cancelled.
        purchaseResult.set(resultCode == Activity.RESULT_OK ? data : null);
        return true;
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        IInAppBillingService billingService = getBillingService();
        if (billingService == null) {
            return null;
        }

        List<Receipt> receipts = new ArrayList<Receipt>();
        // Null asks for the first page; each page's continuation token asks for the next, until
        // Play returns none.
        String continuationToken = null;
        try {
            do {
                Bundle owned = billingService.getPurchases(API_VERSION, _packageName, ITEM_TYPE, continuationToken);
                int responseCode = getResponseCode(owned);
                if (responseCode != RESULT_OK) {
                    logError(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR, LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                            String.valueOf(responseCode), LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE);
                    // A refused page discards the receipts already gathered.
                    return null;
                }
                // The two lists are read in parallel, so the purchase at index i goes with the
                // signature at index i.
                List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < purchases.size(); i++) {
                    // An unreadable purchase is logged and skipped, and the rest are still
                    // returned.
                    try {
                        receipts.add(new Receipt(purchases.get(i), signatures.get(i)));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping an unreadable purchase");
                        logError(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR, LoggingService.ClientEventErrorType.JSON_PARSE,
                                "", LoggingService.ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT);
                    } catch (IllegalArgumentException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping an unreadable purchase");
                        logError(LoggingService.ClientEvent.VIEWER_RECEIPT_ERROR, LoggingService.ClientEventErrorType.JSON_PARSE,
                                "", LoggingService.ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT);
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to get the purchases");
            return null;
        }
        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        IInAppBillingService billingService = getBillingService();
        if (billingService == null) {
            return null;
        }

        List<Product> products = new ArrayList<Product>();
        try {
            // The billing service takes at most 20 products per request.
            for (List<String> ids : Lists.partition(productIds, 20)) {
                // For 45 ids the batches hold 20, 20 and 5, each sent as its own request; any
                // refused batch makes the whole call return null.
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(ids));
                Bundle details = billingService.getSkuDetails(API_VERSION, _packageName, ITEM_TYPE, query);
                int responseCode = getResponseCode(details);
                if (responseCode != RESULT_OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Product details refused: %d", responseCode);
                    return null;
                }
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    // optString gives a default instead of throwing when a field is missing, so
                    // only malformed JSON reaches the catch below.
                    JSONObject product = new JSONObject(json);
                    products.add(new Product(product.optString("productId"), product.optString("price"),
                            product.optString("price_amount_micros"), product.optString("price_currency_code"),
                            product.optString("description")));
                }
            }
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to get the product details");
            return null;
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unable to get the product details");
            return null;
        }
        return products;
    }

    /**
     * Play leaves the code out when it is OK, and sends it as an Integer or a Long.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle or a code of a non-Number type also counts as OK; for example, a Long of 7
        // becomes 7 and a missing key gives 0.
        Object responseCode = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        return responseCode instanceof Number ? ((Number) responseCode).intValue() : RESULT_OK;
    }

    private static Response toResponse(int responseCode) {
        // For example, 4 maps to ITEM_UNAVAILABLE, and codes with no case here, such as 1 for a
        // user cancel, map to ERROR.
        switch (responseCode) {
            case RESULT_OK:
                return Response.OK;
            case 3:
                return Response.BILLING_UNAVAILABLE;
            case 4:
                return Response.ITEM_UNAVAILABLE;
            case 7:
                return Response.ITEM_ALREADY_OWNED;
            default:
                return Response.ERROR;
        }
    }

    private void logError(LoggingService.ClientEvent event, LoggingService.ClientEventErrorType errorType, String code,
                          LoggingService.ClientEventUnderlyingReason reason) {
        // Builds and sends one client event carrying the external error code as text; callers pass
        // an empty string when Play gave no code.
        _loggingService.createLogBuilder()
                .setClientEvent(event)
                .setClientEventErrorType(errorType)
                .setExternalErrorCode(code)
                .setClientEventUnderlyingReason(reason)
                .send();
    }
}

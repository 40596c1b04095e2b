/*
 * Buys one folio through the in-app purchasing service and records the resulting entitlement on
 * the folio. doWork tracks the purchase start, calls purchase on the service from the injected
 * factory, and continues only on OK or ITEM_ALREADY_OWNED; for an item already owned it looks up a
 * matching store receipt. The receipt is then registered with the entitlement service. Success
 * marks the folio "receipt", most failures mark it "UNSYNCED", and a few validation errors end the
 * purchase with an alert and a PurchasingException. Alerts appear only when the current activity
 * is a LibraryActivity that allows native alerts.
 */
package com.prilano.sport.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.prilano.sport.LibraryActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.analytics.PurchaseType;
import com.prilano.sport.analytics.TrackEventType;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.library.operation.exceptions.PurchasingException;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.purchasing.PurchasingActivity;
import com.prilano.sport.purchasing.PurchasingService;
import com.prilano.sport.purchasing.PurchasingServiceFactory;
import com.prilano.sport.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void>{

    @Inject
    EntitlementService _entitlementService;

    @Inject
    TrackerService _trackerService;

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    PersistenceManager _persistenceManager;

    private Folio _folio;

    private PurchasingActivity _activity;

    protected FolioPurchase(Folio folio, PurchasingActivity activity) {
        super(true);
        _folio = folio;
        _activity = activity;
    }

    /**
     * The owner is set here, after the base postConstruct has run, rather than in the constructor.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        String productID = _folio.getProductId();
        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productID, _folio.getId(),
                _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
        PurchasingService.PurchaseResponse response = null;
        // A missing service fails before any store call, though the start event has already been
        // tracked.
        if (_purchasingServiceFactory.getPurchasingService() == null) {
            throw new PurchasingException(null);
        }

        response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productID, "" );
        if (response == null) {
            throw new PurchasingException(null);
        }

        // Only OK and ITEM_ALREADY_OWNED continue. BILLING_UNAVAILABLE shows an alert before
        // throwing; every other response just throws.
        if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED
                || response.response == PurchasingService.Response.OK) {
            // purchase succeeded or the item is already owned

        } else if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {

            // The user has attempted to make a purchase when in-app billing is not available on the device

            alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
            throw new PurchasingException("Response: " + response.response);
        } else {

            // All other responses are treated as failures

            throw new PurchasingException("Response: " + response.response);
        }

        // The completion event is tracked only for a fresh purchase, not for an item that was
        // already owned.
        if (response.response == PurchasingService.Response.OK) {
            _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productID,
                    _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode() );
        } else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {

            DpsLog.w(DpsLogCategory.PURCHASING,
                    "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");

            List<Receipt> receipts;

            // An interrupt while fetching receipts is logged and treated as having no receipts, so
            // it ends in the no-receipt alert below instead of propagating.
            try {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
            catch (InterruptedException ex) {
                DpsLog.e(DpsLogCategory.PURCHASING, ex,
                        "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");

                receipts = null;
            }

            if (receipts != null)
                for (Receipt receipt : receipts) {
                    // The first receipt whose productId matches is attached to the response, and
                    // the search stops there.
                    if (productID.equals(receipt.productId)) {
                        response.receipt = receipt;

                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response",
                                productID);
                        break;
                    }
                }

            // Only the ITEM_ALREADY_OWNED path checks the receipt here; for OK, the receipt is
            // whatever the purchase response carried.
            if (response.receipt == null) {

                // no receipt for the owned item
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productID);
                alert(MainApplication.getResourceString(R.string.alert_purchase_unknown_fail));
                throw new PurchasingException("Response: " + response.response);
            }
        }

        // A thrown exception is the only failure signal from registerReceipt;
        // setEntitled("receipt") runs only if it returns normally.
        try {
            // If this does not throw an exception we are good to go!
            _entitlementService.registerReceipt(_folio.getId(), response.receipt);

            // Only need to store entitlement in the Folio entity if we have validated the receipt.
            setEntitled("receipt");
        } catch (Exception ex) {

            // NOT_FOUND, INVALID_PURCHASE and PUBLICATION_CONFIGURATION abort with an alert. Any
            // other ViewerException code, and any other exception type, falls through and the
            // folio is still marked UNSYNCED.
            if (ex instanceof ViewerException) {
                ViewerException viewerException = ((ViewerException) ex);
                switch (viewerException.getErrorCode()) {
                    case NOT_FOUND:
                        // This purchase was not found.
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, ex,
                                "Receipt validation reported %s. Folio not entitled.",
                                viewerException.getErrorCode());
                        alert(MainApplication.getResourceString(2131296358));
                        throw new PurchasingException(null);
                    case INVALID_PURCHASE:
                    case PUBLICATION_CONFIGURATION:
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, ex,
                                "Receipt validation reported %s. Folio not entitled.",
                                viewerException.getErrorCode());

                        alert(viewerException.getUserFacingErrorMessage());
                        throw new PurchasingException(null);
                    default:
                        // Any other error: fall through and mark the folio as unsynced.
                        break;
                }
            }

            // We purchased the folio but were unable to validate the receipt.  Mark entitlement "UNSYNCED".
            setEntitled("UNSYNCED");
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex,
                    "Receipt validation failed. Folio marked entitled anyway.");
        }
    }

    /**
     * Updates the folio from a descriptor that carries only its id and entitlement type, using the
     * operation's _key, then persists it. A database failure is logged and swallowed, so the folio
     * stays entitled in memory even if saving fails.
     */
    private void setEntitled(String entitlementType) {
        FolioDescriptor folioDescriptor = new FolioDescriptor();
        folioDescriptor.id = _folio.getId();
        folioDescriptor.entitlementType = entitlementType;
        _folio.updateWith(_key, folioDescriptor);

        try {
            _folio.persist();
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex,
                    "Error when trying to persist folio to database");
        }
    }

    /**
     * A null message shows nothing. The check is made against the current activity, but the dialog
     * is shown on _activity's UI thread. Because the Runnable is posted, a PurchasingException
     * thrown right after an alert does not wait for the dialog.
     */
    private void alert(final String message) {
        final Activity activity = MainApplication.getCurrentActivity();
        if (message != null && activity instanceof LibraryActivity && ((LibraryActivity) activity).shouldDisableNativeAlert() == false) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(_activity)
                            .setMessage(message).setPositiveButton(R.string.GENERIC_OK, null).show();
                }
            });
        }
    }
}

package com.prilano.sport.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.prilano.sport.LibraryActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.entitlement.Entitlement;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.exceptions.DistributionException;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.FolioFactory;
import com.prilano.sport.model.Subscription;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.purchasing.Product;
import com.prilano.sport.purchasing.PurchasingServiceFactory;
import com.prilano.sport.purchasing.Receipt;
import com.prilano.sport.utils.HttpUtils;
import com.prilano.sport.utils.RenditionUtils;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * This operation fetches the information about a single folio from the distribution service
 * and updates the library model with it.
 */
public class GetFolioInfo extends Operation<Void> {
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    DistributionService _distributionService;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    SettingsService _settingsService;

    /** Any folio that already exist in the DB for this productId */
    protected Folio _existingFolio = null;

    private LibraryModel _libraryModel;
    private final String _productId;

    /**
     * Passing true to the superclass and setting _isCancelable lets the checkForInterruption calls
     * end the run.
     */
    public GetFolioInfo(LibraryModel libraryModel, String productId) {
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // The owner is set after injection, so the operation is tied to the library model it
        // updates.
        setOwner(_libraryModel);
    }

    public Folio getFolio() {
        return _existingFolio;
    }

    @Override
    public void doWork() throws Throwable {
        // The DB lookup runs only when no folio was set before, so a folio assigned earlier is
        // reused. When the query fails, it is only logged and the folio is treated as absent.
        if (_existingFolio == null) {
            try {
                List<Folio> folioList = Folio.getDao().queryForEq("productId", _productId);
                if (folioList != null && folioList.size() > 0) {
                    _existingFolio = folioList.get(0);
                } else {
                    _existingFolio = null;
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
            }
        }

        // Make a call to the DistributionService to get the list of folio information
        FolioDescriptor folioDesc = null;
        DistributionService.GetFoliosResponse dsResp = _distributionService.getFolio(_productId);

        boolean updated = false;

        try {
            // handle errors that might occur during the distribution request
            checkResponse(dsResp);
        } catch (DistributionException e) {
            // The user is informed and the error is logged before the exception is rethrown, so
            // the operation still fails for its caller.
            handleException(e, dsResp);

            throw e;
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        // Cancellation is checked between the remote calls, so a cancelled run stops before
        // changing the model.
        checkForInterruption();
        // The loop below runs only for a 2xx response with descriptors; a 304 response skips it
        // and leaves folioDesc null, which ends in the IllegalArgumentException further down.
        if (dsResp != null && dsResp.descriptors != null && HttpUtils.isHttpSuccessful(dsResp.responseCode)) {
            List<FolioDescriptor> folioDescList = dsResp.descriptors;

            if (folioDescList.size() > 0) {
                // Keep only the descriptors matching the supported renditions and take the first one.
                List<FolioDescriptor> filteredList = _renditionUtils.filterFolioByRenditions(folioDescList);
                if (!filteredList.isEmpty()) {
                    folioDesc = filteredList.get(0);
                }
            }

            // Folio is in the DB but no longer available
            if (folioDesc == null && _existingFolio != null) {
                // If the folio has since been deleted from the backend, then we need to remove
                // it locally and stop the get folio info process
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                // The removal from the model comes before unpersist, so the model no longer holds
                // a folio whose stored row is gone; the early return skips receipt, entitlement
                // and price work, and the model is not persisted here.
                _existingFolio.unpersist();

                return;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // if the folio descriptor was found correctly, we want to update some other information
        // e.g. receipt, price, etc for this folio.
        if (folioDesc != null && !Strings.isNullOrEmpty(folioDesc.productId)) {
            // if the existing folio was paid and the descriptor now says it is free,
            // clear its price
            if (_existingFolio != null && !_existingFolio.isFree() && folioDesc.isFree) {
                // This drops a stale paid price from the descriptor before the store price lookup
                // below may set it again.
                folioDesc.price = "";
            }

            // A copy is needed because entries are removed from it in the receipt loop below;
            // removing from the live map would also drop them from the model.
            Map<Subscription.SubscriptionHashKey, Subscription> subscriptionsClone = _libraryModel.getSubscriptions().clone();

            // Validate purchases in purchasing store
            List<Receipt> receipts = null;
            try{
                // A missing purchasing service yields null receipts, which skips both receipt
                // validation and the removal of stale subscriptions. An interruption is only
                // logged, with the same result.
                receipts = _purchasingServiceFactory.getPurchasingService() != null ?
                        _purchasingServiceFactory.getPurchasingService().getReceipts() : null;
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }

            if (receipts != null) {
                boolean subscriptionsUpdated = false;
                for (Receipt r : receipts) {
                    // Validate any receipt purchased to see if the connected account is eligible
                    // to download this product
                    if (r.type == Product.Type.SINGLE) {
                        if (r.productId.equals(folioDesc.productId)) {
                            // Store entitlement info for a single product and register it server side
                            String entitlementType = (_existingFolio != null) ?
                                    _existingFolio.getEntitlementType() : null;
                            // A receipt is registered server side only when no entitlement is
                            // known yet, or an earlier attempt failed and left the folio marked
                            // "UNSYNCED", so repeated runs retry until registration succeeds.
                            if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {
                                try {
                                    _entitlementService.registerReceipt(folioDesc.id, r);
                                    folioDesc.entitlementType = "receipt";
                                } catch (Exception e) {
                                    // Invalid purchase, publication configuration and not found
                                    // are treated as final answers, so the folio is left
                                    // unentitled; any other failure marks it "UNSYNCED" so a later
                                    // run retries the registration.
                                    if (e instanceof ViewerException && (
                                            ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                                    ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                                    ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND
                                    )) {
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDesc.productId);
                                    } else {
                                        // Any other error leaves the folio marked as unsynced
                                        folioDesc.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDesc.productId);
                                    }
                                }
                            }
                        }
                    } else if (r.type == Product.Type.SUBSCRIPTION) {
                        Subscription subscription = _folioFactory.createSubscription(r);

                        // Subscriptions are keyed by hash key: an unknown one is added only after
                        // server registration succeeds, and a known one is updated in place.
                        if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                            try {
                                // If the subscription is not registered, register it and add it to the
                                // subscription list.
                                _entitlementService.registerSubscriptionReceipt(r);
                                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                                subscriptionsUpdated = true;
                            } catch (Exception e) {
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", r.productId);
                            }
                        } else {
                            // If a subscription with the current hash key already exists in the
                            // subscription list, update it.
                            Subscription currentSubscription = _libraryModel.getSubscriptions().get(subscription.getHashKey());
                            // The OR keeps the flag true once any earlier receipt changed a
                            // subscription; putting the call on the right would skip updateWith
                            // whenever the flag is already true.
                            subscriptionsUpdated = currentSubscription.updateWith(_key, r) || subscriptionsUpdated;
                        }

                        // Remove the found subscription from the clone; whatever remains afterwards
                        // has no matching receipt anymore.
                        subscriptionsClone.remove(subscription.getHashKey());
                    }
                }

                // Only subscriptions still in the clone had no SUBSCRIPTION receipt in this pass,
                // so they are dropped from the model and storage. Example: the model holds A and
                // B, the receipts cover only A, so B is removed. Nothing is dropped when the
                // receipt list is null.
                if (subscriptionsClone.size() > 0) {
                    ArrayList<Subscription> subscriptionList = new ArrayList<Subscription>(subscriptionsClone.values());

                    // Remove the subscriptions from the model
                    _libraryModel.removeSubscriptions(_key, subscriptionList);

                    // Delete the stale subscriptions from storage
                    for (Subscription subscription : subscriptionList) {
                        subscription.unpersist();
                    }
                }

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            // Server-side entitlements are read after receipt registration, so a receipt
            // registered above can already show up here and override the entitlement type set in
            // the loop.
            List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(folioDesc.productId));
            if (entitlements != null) {
                Entitlement entitlement = (entitlements.size() > 0) ? entitlements.get(0) : null;
                if (entitlement != null) {
                    folioDesc.entitlementType = Strings.nullToEmpty(entitlement.type);
                    folioDesc.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    folioDesc.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                } else {
                    // A non-null but empty entitlement list clears the entitlement type; a null
                    // list leaves whatever the receipt loop set.
                    folioDesc.entitlementType = "";
                }
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            List<Product> productInfo = getProductInfo(_productId);

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            if (productInfo != null) {
                // More than one product for a single id is only logged, and the descriptor keeps
                // its current price; an empty list means the store no longer offers the product.
                if (productInfo.size() > 1) {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                } else if (productInfo.size() == 1) {
                    // Update the old price and description with the store values
                    Product product = productInfo.get(0);

                    updatePrice(folioDesc, product.price);
                    updateStoreDescription(folioDesc, product.description);
                } else {
                    // the store no longer offers this product, so clear the price
                    updatePrice(folioDesc, null);
                }
            }

            // the library model is persisted whenever the descriptor was processed
            updated = true;
        }

        // This is reached when the descriptor list was empty, or when the response carried no
        // usable descriptor and no folio was stored.
        if (folioDesc == null) {
            throw new IllegalArgumentException("No folio found with the provided productId");
        }

        // Add the Folio to the model.
        // An existing folio with the same id is updated; one with a different id is replaced
        // unless it is installed or downloading.
        if (_existingFolio != null) {
            // The same product id can map to a new edition id; an installed or downloading folio
            // is kept as it is, and the new descriptor is then discarded.
            if (_existingFolio.getId().equals(folioDesc.id)) {
                // same folio, with potentially different properties.
                _existingFolio.updateWith(_key, folioDesc);
            } else if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
                // if the editionId is not the same but the product id are the same, then we want to remove
                // the current folio and use the new folio.
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();

                // create a new folio and add it to the libraryModel
                Folio newFolio = _folioFactory.createFolio(folioDesc);
                _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
                _existingFolio = newFolio;
            } else {
                // we cannot replace this existing product id folio, so we will just
                // discard the new information
            }
        } else {
            Folio newFolio = _folioFactory.createFolio(folioDesc);
            // A folio that had no stored row is added to the model with persistence turned off for
            // it, unlike the replacement folio in the branch above.
            newFolio.setShouldPersist(_key, false);
            _libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
            _existingFolio = newFolio;
        }

        // This is set only when the descriptor had a product id; otherwise the model is changed in
        // memory but not persisted.
        if (updated) {
            _libraryModel.persist();
        }
    }

    /**
     * Returns null when no purchasing service is available or the call is interrupted; the caller
     * then leaves price and description unchanged.
     */
    private List<Product> getProductInfo(String productId) {
        List<Product> productInfo = null;
        try{
            productInfo = _purchasingServiceFactory.getPurchasingService() != null ?
                    _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId)) : null;
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return productInfo;
    }

    /**
     * Check to see if any error occurred during the distribution operation
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        // An expired ticket is checked first, so it is reported even when the response code is
        // also an error. A 304 Not Modified response is not treated as an error; its descriptors
        // are then ignored because only 2xx codes are processed.
        if (response != null && response.ticketIsExpired) {
            // check to see if the ticket that is being used is expired
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        } else if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            // if the ticket isn't expired, but the response is null, something else went wrong
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        } else if (!HttpUtils.isHttpSuccessful(response.responseCode)
                && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {

            // something else went wrong during the distribution operation
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    /**
     * Display a message to the user to show that an exception happened when trying to get
     * the application folio descriptor object.
     * @param exception The exception to handle
     * @param response The response returned by the API call
     */
    private void handleException(final DistributionException exception, DistributionService.GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, exception,
                "Unable to check response code after attempting to get folios from distribution server. Response: %s",
                response);

        // only show a dialog when the library is empty or the ticket has expired
        if (_libraryModel.getFolios().isEmpty() || exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            // A dialog is shown only for an empty library or an expired ticket, and only on a
            // LibraryActivity that allows native alerts.
            final Activity currentActivity = MainApplication.getCurrentActivity();

            // the dialog is only shown on a library activity that allows native alerts
            if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                // call from a UI thread so that we can guarantee that the dialog shown to user
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = exception.getUserFacingErrorMessage();

                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(message);
                        builder.setNegativeButton(R.string.close, null);
                        builder.create().show();
                    }
                });

            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Null and empty both become "", so the descriptor never holds a null price.
     */
    private void updatePrice(FolioDescriptor folioDescriptor, String price) {
        if (!Strings.isNullOrEmpty(price)) {
            folioDescriptor.price = price;
        } else {
            folioDescriptor.price = "";
        }
    }

    /**
     * Null and empty both become "", so the descriptor never holds a null store description.
     */
    private void updateStoreDescription(FolioDescriptor folioDescriptor, String storeDescription) {
        if (!Strings.isNullOrEmpty(storeDescription)) {
            folioDescriptor.storeDescription = storeDescription;
        } else {
            folioDescriptor.storeDescription = "";
        }
    }
}

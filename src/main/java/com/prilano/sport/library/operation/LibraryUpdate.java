/*
 * Refreshes the library model's folios and subscriptions as one cancelable operation. doWork
 * fetches the folio list from the distribution service and reconciles it with a clone of the local
 * folio map. Unless the settings flag is set, it then enriches queued paid folios with device
 * receipts, entitlements and store prices, applies them and persists once. The private helpers
 * share two fields that exist only during doWork: _pendingRemovals holds local folios the server
 * has not confirmed, and _pendingFolioUpdates holds descriptors awaiting application, keyed by
 * product ID. A failed response check is held and thrown only after all local steps finish.
 */
package com.prilano.sport.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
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
import com.prilano.sport.entitlement.exceptions.EntitlementException;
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
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class LibraryUpdate extends Operation<Void> {

    /**
     * These are filled by field injection after the constructor returns, so the constructor must
     * not touch them.
     */
    @Inject PersistenceManager _persistenceManager;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject RenditionUtils _renditionUtils;
    @Inject DistributionService _distributionService;
    @Inject FolioFactory _folioFactory;
    @Inject SettingsService _settingsService;
    private LibraryModel _libraryModel;
    /**
     * Local folios that no server descriptor has matched yet. Entries are removed as descriptors
     * match them, and whatever remains is deleted or marked for deletion; the field is set at the
     * start of doWork and reset to null at its end.
     */
    Map<String, Folio> _pendingRemovals = null;
    /**
     * Descriptors of paid folios waiting for receipt, entitlement and price data, keyed by product
     * ID so that one store product can fan out to several folios.
     */
    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

    public LibraryUpdate(LibraryModel libraryModel) {

        super(true);

        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {

        super.postConstruct();

        setOwner(_libraryModel);
    }

    @Override
    public void doWork() throws Throwable {

        DistributionService.GetFoliosResponse response = null;
        boolean doPersist = false;
        // Holds a failed response check so the local steps below still run; it is rethrown at the
        // very end.
        DistributionException updateLibraryException = null;

        // The code works on a copy, so removing confirmed folios from it never changes the model's
        // own map.
        _pendingRemovals = _libraryModel.getFolios().clone();
        _pendingFolioUpdates = HashMultimap.create();

        // When the settings flag is set and the distribution service is not authenticated, no
        // request is made. response then stays null, checkResponse is skipped, and control falls
        // through to queueing the cached paid folios.
        if (!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated()) {

            // The stored last-modified date is sent with the request; a 304 reply is treated below
            // as meaning the cached list is still valid.
            response = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString());

            try {

                checkResponse(response);

            } catch (DistributionException e) {

                updateLibraryException = e;

                // Only logs and possibly shows a dialog; it does not stop the update.
                handleException(e, response);
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // Step 1: Update folio model with response of getFolios(). Handle 304 response. Persist folio model.

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // Only a success code with a descriptor list replaces the local list. A 304, an error or a
        // skipped fetch all take the else branch.
        if (null!=response && null!=response.descriptors && HttpUtils.isHttpSuccessful(response.responseCode))
        {
            if (processLatestFolioList(response)) {
                doPersist = true;
            }
        } else
        {
            // cached list is valid from the server perspective, but some folios may have become unavailable
            if (null!=response && HttpURLConnection.HTTP_NOT_MODIFIED == response.responseCode) {
                // On a 304 nothing has been removed from _pendingRemovals yet, so this scans every
                // local folio.
                if (removeUnavailableFolios()) {
                    doPersist = true;
                }
            }
            // the list is not updated, so queue all paid folios for the following steps
            for (Folio folio : _libraryModel.getFolios().values()) {
                // we need just the list of identifiers
                if (!Strings.isNullOrEmpty(folio.getProductId())) {
                    // Only the id is set on this descriptor; the later steps fill in price,
                    // entitlement and description before it is applied.
                    FolioDescriptor desc = new FolioDescriptor();
                    desc.id = folio.getId();
                    _pendingFolioUpdates.put(folio.getProductId(), desc);
                }
                checkForInterruption();
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // Step 2: Update folio model using local purchase information.

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();
        // Receipts, entitlements and store products are consulted only when the settings flag is
        // off; otherwise the queued descriptors go straight to step 5.
        if (!_settingsService.isAdobeContentViewer()) {
            // Runs before the entitlement step. When entitlements load, a descriptor marked
            // "receipt" here is reset to an empty type by that step's sweep, unless an entitlement
            // for its product is returned or its folio's stored type is UNSYNCED.
            if (updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions())
            {
                doPersist = true;
            }
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();
            // With nothing queued, the entitlement and store lookups are skipped.
            if (_pendingFolioUpdates.size() > 0) {
                ///////////////////////////////////////////////////////////////////////
                // Step 3: Update folio model using local entitlement information

                updatePendingFolioDescriptorsWithEntitlements();
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                ///////////////////////////////////////////////////////////////////////
                // Step 4: Update folio model using store product information (price, description)

                List<Product> products = getProducts();
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                // A null product list, from a missing purchasing service or an interrupted lookup,
                // skips this block. Every descriptor then stays queued for step 5 with its prices
                // unchanged.
                if (products != null) {
                    // Example: with pending {p1:[d1,d2], p2:[d3]} and only p1 returned by the
                    // store, d1 and d2 get p1's price and description and are applied, p1 is
                    // dropped, and d3 is handled by the loop below.
                    for (Product product : products) {
                        String productID = product.id;
                        for (FolioDescriptor descriptor : _pendingFolioUpdates.get(productID)) {
                            updatePrice(descriptor, product.price, product.priceAmountMicros, product.priceCurrencyCode);

                            updateStoreDescription(descriptor, product.description);

                            applyDescriptorForFolio(descriptor);
                        }

                        // get returns a live view, so the key is removed only after the inner
                        // loop; removing it inside that loop would break the iteration.
                        _pendingFolioUpdates.removeAll(productID);
                    }

                    // All remaining folios are unavailable but we must update the price to empty string.
                    Iterator<FolioDescriptor> i = _pendingFolioUpdates.values().iterator();
                    // Removing through the iterator keeps the values view consistent. When this
                    // loop ends the multimap is empty, so step 5 does nothing on this path.
                    while (i.hasNext()) {
                        FolioDescriptor descriptor = i.next();
                        updatePrice(descriptor, null, null, null);

                        applyDescriptorForFolio(descriptor);
                        i.remove();
                    }
                }

                doPersist = true;
            }
        }
        ///////////////////////////////////////////////////////////////////////
        // Step 5: Update folio model using local changes. Persist folio model.
        if (_pendingFolioUpdates.size() > 0) {
            // Applies whatever is still queued: the descriptors left by a null product list, or
            // all of them when the settings flag skipped steps 2 to 4.
            Iterator<FolioDescriptor> iterator = _pendingFolioUpdates.values().iterator();
            while (iterator.hasNext()) {
                FolioDescriptor folioDescriptor = iterator.next();
                if (applyDescriptorForFolio(folioDescriptor)) {
                    // A descriptor whose folio is missing from the model stays in the multimap,
                    // which is discarded below anyway.
                    iterator.remove();
                }
            }
            doPersist = true;
        }

        if (doPersist) {
            // A single persist covers every change from steps 1 to 5.
            _libraryModel.persist();
        }

        // Both working collections are valid only for one run of doWork.
        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        // Thrown last, so that a failed fetch still lets cached folios receive receipt,
        // entitlement and price updates and be persisted first.
        if (null!=updateLibraryException)
            throw updateLibraryException;
    }

    /**
     * Called when the response has a 304. Removes local folios that are no longer viewable and
     * have no known server version.
     *
     * @return True if folios were deleted.
     */
    private boolean removeUnavailableFolios() throws SQLException {
        // A folio qualifies only if it is not viewable and its server version is -1; a viewable
        // folio is kept even when the server no longer knows it.
        List<Folio> removals = new ArrayList<Folio>();
        for (Folio localFolio : _pendingRemovals.values()) {
            if (!localFolio.isViewable()
                    && localFolio.getCurrentServerVersion() == -1) {
                removals.add(localFolio);
            }
        }

        if (removals.size() > 0) {
            // Folios leave the model before their stored data is deleted.
            _libraryModel.removeFolios(_key, removals);
            for (Folio folioToRemove : removals) {
                folioToRemove.unpersist();
            }
            return true;
        }
        return false;
    }

    /**
     * Reconciles the server descriptors with the local folios and returns whether the model
     * changed. Matched folios are updated or queued, and unmatched descriptors become new folios.
     * Local folios the server did not list are marked for deletion if still viewable and removed
     * otherwise.
     */
    protected boolean processLatestFolioList(DistributionService.GetFoliosResponse response) throws SQLException {

        boolean doPersist = false;
        List<Folio> additions = new ArrayList<Folio>();
        List<Folio> removals = new ArrayList<Folio>();

        // From all the folios that we got from distribution, keep those matching the supported renditions
        List<FolioDescriptor> descriptors = _renditionUtils.filterFolioByRenditions(response.descriptors);
        for (FolioDescriptor desc : descriptors) {
            // Check if the folio is in the local set of folios.
            Folio localFolio = _pendingRemovals.get(desc.id);

            if (localFolio != null) {
                // A folio the server lists again is flagged to be persisted if it was not already.
                if (!localFolio.shouldPersist()) {
                    localFolio.setShouldPersist(_key, true);
                    doPersist = true;
                }

                // The call sits on the left so it still runs when doPersist is already true;
                // short-circuiting would skip the update.
                doPersist = processUpdatedFolioDetails(desc, localFolio) || doPersist;
            } else {
                // new issue, let's create it
                Folio newFolio = _folioFactory.createFolio(desc);
                additions.add(newFolio);

                // Free new folios need no store data; paid ones are queued by product ID to get
                // prices and entitlements.
                if (!Strings.isNullOrEmpty(desc.productId))
                    _pendingFolioUpdates.put(desc.productId, desc);
            }
        }

        // Process removal list: viewable folios are marked for deletion, the others are removed
        for (Folio localFolio : _pendingRemovals.values()) {
            if (localFolio.isViewable()) {
                localFolio.markForDeletion(_key);
            } else {
                removals.add(localFolio);
            }
        }

        if (additions.size() > 0) {
            _libraryModel.addFolios(_key, additions);
            doPersist = true;
        }

        if (removals.size() > 0) {
            _libraryModel.removeFolios(_key, removals);
            doPersist = true;

            // and now delete all the local resources for them
            for (Folio folioToRemove : removals) {
                folioToRemove.unpersist();
            }
        }

        // Stored even when nothing else changed.
        _libraryModel.setServerLastModifiedDate(_key, response.lastModified);

        return doPersist;
    }

    /**
     * Takes the folio out of the removal set, then either queues the descriptor or applies it at
     * once, returning true only when an immediate updateWith reports a change. The descriptor is
     * queued when both the local folio and the descriptor carry a product ID; otherwise it is
     * applied at once.
     */
    private boolean processUpdatedFolioDetails(FolioDescriptor desc, Folio localFolio) {

        boolean markedDirty = false;

        // if the local folio was previously listed as paid, but now listed as free
        // make sure for the next folio update() - we will take the 'EMPTY' price
        if (!localFolio.isFree() && desc.isFree) {
            // Example: for a local paid folio whose descriptor now has isFree set, all three price
            // fields are blanked, so the update carries empty strings instead of whatever price
            // the descriptor held.
            desc.price = "";
            desc.priceAmountMicros = "";
            desc.priceCurrencyCode = "";
        }

        // This removal is what keeps a server-listed folio out of the removal pass.
        _pendingRemovals.remove(desc.id);

        if (!Strings.isNullOrEmpty(localFolio.getProductId()) && !Strings.isNullOrEmpty(desc.productId)) {
            // A queued descriptor returns false here; its change is counted by the later steps.
            _pendingFolioUpdates.put(desc.productId, desc);
        } else {
            // Folio needs to be updated.
            if (localFolio.updateWith(_key, desc)) markedDirty = true;
        }

        return markedDirty;
    }

    /**
     * Asks the purchasing service for the products matching every queued product ID. Returns null
     * when there is no purchasing service or the lookup is interrupted.
     */
    private List<Product> getProducts() {

        List<Product> products = null;

        try {
            if (_purchasingServiceFactory.getPurchasingService() != null)
                products = _purchasingServiceFactory.getPurchasingService().getProducts(
                        new ArrayList<>(_pendingFolioUpdates.keySet()));
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                    "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }

        return products;
    }

    /**
     * Stamps the entitlement type and subscriber details onto queued descriptors whose product is
     * entitled. It then clears entitlementType on the rest, except where the local folio's stored
     * type is UNSYNCED. When the entitlement call fails, no descriptor is touched.
     */
    private void updatePendingFolioDescriptorsWithEntitlements() {

        List<Entitlement> entitlements = null;
        // The copy tracks which descriptors were not entitled; removing from _pendingFolioUpdates
        // itself would drop them from the later steps and break iteration over its views.
        Multimap<String, FolioDescriptor> pendingFolioUpdatesRemainingTemp = HashMultimap.create(_pendingFolioUpdates);

        try {
            entitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
            // assume no entitlements
            entitlements = null;
        }

        if (entitlements != null) {
            for (Entitlement entitlement : entitlements) {
                Collection<FolioDescriptor> fds = _pendingFolioUpdates.get(entitlement.productId);
                for (FolioDescriptor fd : fds) {
                    // nullToEmpty turns missing entitlement fields into empty strings.
                    fd.entitlementType = Strings.nullToEmpty(entitlement.type);
                    fd.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    fd.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                    pendingFolioUpdatesRemainingTemp.remove(entitlement.productId, fd);
                }

                // An entitlement with no queued descriptor only logs a warning.
                if (fds.isEmpty()) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT,
                            "productID: [%s] is entitled, but unavailable in our non-free list.",
                            entitlement.productId);
                }
            }

            // sweep clean all that were not found entitled
            for (FolioDescriptor fd : pendingFolioUpdatesRemainingTemp.values()) {
                // unsynced entitlements are kept
                if (!"UNSYNCED"
                        .equals(_libraryModel.getFolios().get(fd.id).getEntitlementType())) {
                    fd.entitlementType = "";
                }
            }

        }
    }

    /**
     * Processes this device's purchase receipts. A single-issue receipt registers an entitlement
     * for the first queued descriptor of its product, and a subscription receipt is registered or
     * refreshed in the model. Stored subscriptions that no receipt matches are removed, and the
     * method returns true when a subscription was added or reported a change.
     */
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
        boolean isSubscriptionDirty = false;
        // subscriptions without a matching receipt are removed at the end
        Map<Subscription.SubscriptionHashKey, Subscription> staleSubscriptions = _libraryModel.getSubscriptions().clone();
        // Retrieve all the purchases that have occurred on this device.
        List<Receipt> receipts;

        try {

            // A missing purchasing service gives null receipts, which leaves staleSubscriptions
            // untouched, so every stored subscription is removed below.
            receipts = _purchasingServiceFactory.getPurchasingService() == null ? null :
                    _purchasingServiceFactory.getPurchasingService().getReceipts();
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                    "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            receipts = null;
        }

        if (receipts != null) {
            for (Receipt receipt : receipts) {
                if (Product.Type.SINGLE == receipt.type) {
                    // Only the first descriptor for the product is registered; other folios that
                    // share the product ID are not marked here.
                    FolioDescriptor desc = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);

                    if (desc != null) {
                        // Registration is tried only when the local folio has no entitlement type
                        // or an UNSYNCED one, so a folio left UNSYNCED by an earlier failure is
                        // tried again.
                        String entitlementType = _libraryModel.getFolios().get(desc.id).getEntitlementType();
                        if (Strings.isNullOrEmpty(entitlementType) ||
                                entitlementType.equals("UNSYNCED")) {
                            try {
                                _entitlementService.registerReceipt(desc.id, receipt);
                                desc.entitlementType = "receipt";
                            } catch (Exception e) {
                                // For these three error codes the descriptor's entitlement type is
                                // left as it is; any other failure sets it to UNSYNCED.
                                if (e instanceof ViewerException && //@formatter:off
                                        (   ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                                         || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
                                         || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                                        "Receipt validation for %s failed. Folio not marked entitled.",
                                        desc.productId);
                                // @formatter:on
                            } else {
                                    desc.entitlementType = "UNSYNCED";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                                            "Receipt validation for %s failed. Folio marked as unsynced.",
                                            desc.productId);
                                }
                            }
                    }
                } else {
                    DpsLog.w(DpsLogCategory.LIBRARY_UPDATE,
                                "productID: [%s] has a receipt, but unavailable in our non-free list.",
                                receipt.productId);
                    }
                } else if (Product.Type.SUBSCRIPTION == receipt.type) {
                    // The subscription object is built here to get its hash key for the lookups
                    // below.
                    Subscription subscription = _folioFactory.createSubscription(receipt);
                    // we don't have this subscription stored - register and add to the model
                if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                        try {
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                            isSubscriptionDirty = true;
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                                    "Receipt validation for subscription %s failed. Not added to subscription list",
                                    receipt.productId);

                        }
                    } else {
                        // updateWith sits on the left so it runs for every matching receipt, even
                        // after the flag is already true.
                        isSubscriptionDirty = _libraryModel.getSubscriptions().get(subscription.getHashKey())
                                .updateWith(_key, receipt)
                                || isSubscriptionDirty;
                    }
                    // Each subscription receipt clears its key from the stale set, whether or not
                    // it registered.
                    staleSubscriptions.remove(subscription.getHashKey());
                }
            }
        }

        if (staleSubscriptions.size() > 0) {
            ArrayList<Subscription> staleList = new ArrayList<>(staleSubscriptions.values());
            // disassociate in model, then unpersist
            _libraryModel.removeSubscriptions(_key, staleList);
            for (Subscription staleSubscription : staleList) {
                staleSubscription.unpersist();
            }
        }

        return isSubscriptionDirty;
    }

    /**
     * Looks up the folio by the descriptor's id and applies the descriptor to it. Returns true
     * whenever the folio exists, whatever updateWith reports; when the folio is missing it logs an
     * error and returns false.
     */
    private boolean applyDescriptorForFolio(FolioDescriptor descriptor) {
        Folio localFolio = _libraryModel.getFolios().get(descriptor.id);
        boolean markedDirty = false;

        if (localFolio != null) {
            localFolio.updateWith(_key, descriptor);
            markedDirty = true;
        } else {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                    "A pending update for folio with ID %s cannot complete because the folio cannot be found.",
                    descriptor.id);
        }

        return markedDirty;
    }

    /**
     * Throws a DistributionException for an unusable response and lets a 304 pass. Because &&
     * binds tighter than ||, the second test means a null response or a success code with no
     * descriptors. Examples: 200 with null descriptors gives UNKNOWN_ERROR, 500 gives BAD_RESPONSE
     * carrying 500, and 304 with null descriptors passes every test.
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {

        // The ticketIsExpired flag is checked first, so it takes precedence over any response
        // code.
        if (response != null && response.ticketIsExpired) {

            throw new DistributionException(
                    ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);

        } else if (response == null || HttpUtils.isHttpSuccessful(response.responseCode) && (response.descriptors == null)) {

            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);

        } else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {

            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    /**
     * Logs the failure, and shows an alert with the user-facing message only when the library has
     * no folios or the code is INVALID_TICKET. With a cached library, other errors produce only
     * the log entry.
     */
    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {

        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                "Unable to check response code after attempting to get folios from distribution server. Response: %s",
                response);

        // only surface the error when the library is empty or the ticket expired
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            // The alert appears only over a LibraryActivity that has not disabled native alerts.
            if (null!=currentActivity
                    &&  currentActivity instanceof LibraryActivity
                    && !((LibraryActivity)currentActivity).shouldDisableNativeAlert())
            {
                // The dialog is built inside runOnUiThread because Android views must be created
                // on the main thread; the final locals let the Runnable reach e and the activity.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = e.getUserFacingErrorMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(errorMessage);
                        builder.setNegativeButton(R.string.ok, null);
                        builder.create().show();
                    }
                });
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Sets the price string, price amount in micro units and currency code, using empty strings for missing values.
     */
    private void updatePrice(FolioDescriptor descriptor, String price, String priceAmountMicros, String priceCurrencyCode) {

        // Example: updatePrice(d, null, null, null), as used for products the store did not
        // return, sets all three fields to empty strings.
        descriptor.price = Strings.isNullOrEmpty(price) ? "" : price;
        descriptor.priceAmountMicros = Strings.isNullOrEmpty(priceAmountMicros) ? "" : priceAmountMicros;
        descriptor.priceCurrencyCode = Strings.isNullOrEmpty(priceCurrencyCode) ? "" : priceCurrencyCode;
    }

    private void updateStoreDescription(FolioDescriptor descriptor, String storeDescription) {

        // A null or empty store description also becomes an empty string.
        descriptor.storeDescription = Strings.isNullOrEmpty(storeDescription) ? "" : storeDescription;
    }
}

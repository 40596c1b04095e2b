/*
 * Maps the app's purchasing calls onto the blocking calls of AmazonPurchasingManager and turns
 * Amazon's statuses, receipts and items into the app's Response, Receipt and Product types. A
 * purchase goes straight to the store, receipts are gathered across pages of purchase updates, and
 * product details come back in one request. Failures are logged and reported as an ERROR response
 * or a null list.
 */
package com.prilano.sport.purchasing;

import android.content.Intent;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The app's purchasing service over the Amazon store. The store shows its own purchase screens, so
 * no activity result comes back here.
 */
public class AmazonPurchasingService implements PurchasingService {

    private final AmazonPurchasingManager _manager;

    public AmazonPurchasingService(AmazonPurchasingManager manager) {
        _manager = manager;
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) throws InterruptedException {
        com.amazon.inapp.purchasing.PurchaseResponse response = _manager.purchase(productId);
        // Only SUCCESSFUL carries a receipt; the other known statuses map to app responses without
        // one, and every other status becomes ERROR.
        switch (response.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                return new PurchaseResponse(Response.OK, new Receipt(response.getReceipt(), response.getUserId()));
            case ALREADY_ENTITLED:
                return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
            case INVALID_SKU:
                return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
            default:
                DpsLog.w(DpsLogCategory.PURCHASING, "[%s] purchase failed or cancelled", productId);
                return new PurchaseResponse(Response.ERROR, null);
        }
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        List<Receipt> receipts = new ArrayList<Receipt>();
        // Starts from the beginning on every call, so the result holds all of the user's receipts,
        // not just new ones.
        Offset offset = Offset.BEGINNING;
        PurchaseUpdatesResponse response;
        do {
            response = _manager.getPurchaseUpdates(offset);
            if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Unable to get the purchases");
                // One failed page discards the pages already gathered and returns null rather than
                // a partial list.
                return null;
            }
            for (com.amazon.inapp.purchasing.Receipt receipt : response.getReceipts()) {
                receipts.add(new Receipt(receipt, response.getUserId()));
            }
            // Each page's offset feeds the next request, and isMore ends the loop after the last
            // page.
            offset = response.getOffset();
        } while (response.isMore());
        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        // Copied into a set because the request takes a Set; duplicate ids collapse into one
        // entry.
        ItemDataResponse response = _manager.getItemData(new HashSet<String>(productIds));
        // Only FAILED is rejected; any other status still reads the item data.
        if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED) {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unable to get the product details");
            return null;
        }
        List<Product> products = new ArrayList<Product>();
        // Products follow the order of the response map, not the order of productIds.
        for (Item item : response.getItemData().values()) {
            // The store gives only the formatted price.
            products.add(new Product(item.getSku(), item.getPrice(), null, null, item.getDescription()));
        }
        return products;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, since no Amazon call here waits on an activity result.
        return false;
    }
}

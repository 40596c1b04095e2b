package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon In-App Purchasing SDK's Receipt: one purchase the store holds.
 */
public class Receipt {
    private final String _sku;
    private final Item.ItemType _itemType;
    private final SubscriptionPeriod _subscriptionPeriod;
    private final String _purchaseToken;

    public Receipt(String sku, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod, String purchaseToken) {
        _sku = sku;
        _itemType = itemType;
        _subscriptionPeriod = subscriptionPeriod;
        _purchaseToken = purchaseToken;
    }

    public String getSku() {
        return _sku;
    }

    public Item.ItemType getItemType() {
        return _itemType;
    }

    public SubscriptionPeriod getSubscriptionPeriod() {
        return _subscriptionPeriod;
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }
}

/*
 * Holds one product as the store describes it, in public final fields set once by the constructor.
 */
package com.prilano.sport.purchasing;

/**
 * A product as the store offers it. price is the store's formatted price; priceAmountMicros and
 * priceCurrencyCode are null when the store gives only the formatted price.
 */
public class Product {
    /**
     * Product itself stores no Type value.
     */
    public enum Type {
        SINGLE, SUBSCRIPTION
    }

    public final String id;
    public final String price;
    public final String priceAmountMicros;
    public final String priceCurrencyCode;
    public final String description;

    public Product(String id, String price, String priceAmountMicros, String priceCurrencyCode, String description) {
        this.id = id;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.description = description;
    }
}

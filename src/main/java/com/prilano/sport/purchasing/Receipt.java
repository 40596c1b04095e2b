/*
 * Holds one in-app purchase receipt from Google, Amazon or Samsung in a single object whose fields
 * never change after construction. Each constructor parses its store's own receipt form, fills
 * only that marketplace's fields and leaves the others null or false. toString turns the receipt
 * back into the string form used for that marketplace.
 */
package com.prilano.sport.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {
    // Google specific
    public final String googleOrderId;
    public final String googleSignature;
    public final String googlePackageName;
    public final Date googlePurchaseTime;
    public final State googlePurchaseState;
    public final String googlePayload;
    public final String googleOriginalJson;

    // Samsung specific
    public final String samsungDeviceId;
    public final String samsungPublisherId;
    public final String samsungProductId;
    public final boolean samsungIsTest;

    // General
    public final String productId;
    public final String purchaseToken;
    public final Product.Type type;
    public final Date subscriptionStartDate;
    public final Date subscriptionEndDate;
    public final String userId;
    public final Marketplace marketplace;

    /**
     * Codes read from the purchaseState field of a Google receipt; fromInt maps a code back, for
     * example 2 gives REFUNDED, and any code outside 0 to 2 throws.
     */
    public enum State {
        PURCHASED(0), CANCELLED(1), REFUNDED(2);
        private final int _state;

        private State(int state) {
            _state = state;
        }

        public int toInt() {
            return _state;
        }

        static public State fromInt(int state) {
            for (State s : State.values()) {
                if (s.toInt() == state) {
                    return s;
                }
            }

            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    /**
     * Parses Google signed purchase data. A malformed JSON string throws JSONException, while
     * missing fields fall back to the optX defaults: empty strings, a purchase time of 0 (the
     * epoch) and state 0, which maps to PURCHASED.
     */
    public Receipt(String signedData, String signature) throws JSONException {
        marketplace = Marketplace.GOOGLE;
        googleOriginalJson = signedData;
        googleSignature = signature;

        JSONObject dataObj = new JSONObject(googleOriginalJson);
        productId = dataObj.optString("productId");
        purchaseToken = dataObj.optString("purchaseToken");
        googleOrderId = dataObj.optString("orderId");
        googlePackageName = dataObj.optString("packageName");
        googlePurchaseTime = new Date(dataObj.optLong("purchaseTime"));
        // An unknown purchaseState value, such as 5, throws IllegalArgumentException out of the
        // constructor.
        googlePurchaseState = State.fromInt(dataObj.optInt("purchaseState"));
        googlePayload = dataObj.optString("developerPayload");

        userId = null;

        // TODO: Deal with an appropriate way to check for that
        type = Product.Type.SINGLE;
        subscriptionStartDate = null;
        subscriptionEndDate = null;

        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    /**
     * Copies the Amazon receipt's token and SKU; only subscription items take start and end dates
     * from the subscription period, and other items leave both null.
     */
    public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException {
        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.AMAZON;
        this.userId = userId;
        this.purchaseToken = receipt.getPurchaseToken();
        this.productId = receipt.getSku();
        if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
            this.type = Product.Type.SUBSCRIPTION;
            this.subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
            this.subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
        } else {
            this.type = Product.Type.SINGLE;
            this.subscriptionStartDate = null;
            this.subscriptionEndDate = null;
        }
        
        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;

        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    /**
     * Reads the Samsung receipt Bundle. Absent string keys come back as null, an absent isTest as
     * false and an absent orderType as 0, which yields SINGLE.
     */
    public Receipt(Bundle samsungReceipt) {
        if (samsungReceipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.SAMSUNG;
        productId = samsungReceipt.getString("adobeProductId");
        purchaseToken = samsungReceipt.getString("purchaseId");
        userId = samsungReceipt.getString("userId");

        samsungDeviceId = samsungReceipt.getString("deviceId");
        samsungIsTest = samsungReceipt.getBoolean("isTest");
        samsungPublisherId = samsungReceipt.getString("publisherId");
        samsungProductId = samsungReceipt.getString("samsungProductId");

        //noinspection ResourceType
        int orderType = samsungReceipt.getInt("orderType");
        // order type 4 marks a subscription
        if (orderType == 4) {
            type = Product.Type.SUBSCRIPTION;
        } else {
            type = Product.Type.SINGLE;
        }

        // Samsung receipts take no subscription period here, so both dates stay null even for
        // subscriptions.
        subscriptionStartDate = null;
        subscriptionEndDate = null;

        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;
    }

    /**
     * Writes only the fields each marketplace needs: Google gives a JSON object with the signed
     * data and signature, Amazon a JSON object with token and user, and Samsung a Base64 form of a
     * JSON object holding all its fields.
     */
    public String toString() {
        JSONObject jws = new JSONObject();

        try {
            if (marketplace == Marketplace.GOOGLE) {
                jws.put("signedData", googleOriginalJson);
                jws.put("signature", googleSignature);

                return jws.toString();
            }
            else if (marketplace == Marketplace.AMAZON) {
                jws.put("purchaseToken", purchaseToken);
                jws.put("userId", userId);

                return jws.toString();
            }
            else if (marketplace == Marketplace.SAMSUNG) {
                jws.put("adobeProductId", productId);
                jws.put("purchaseId", purchaseToken);
                jws.put("userId", userId);
                // Any Samsung order type other than 4 is written as 1, so a different
                // non-subscription code read from the Bundle is not kept.
                jws.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
                jws.put("deviceId", samsungDeviceId);
                jws.put("publisherId", samsungPublisherId);
                jws.put("samsungProductId", samsungProductId);
                jws.put("isTest", samsungIsTest);

                byte[] utf8JsonBytes = jws.toString().getBytes("UTF-8");
                // Base64.DEFAULT inserts line breaks into longer output and ends it with a
                // newline.
                return Base64.encodeToString(utf8JsonBytes, Base64.DEFAULT);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
        } catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
        }

        // Reached only when encoding throws, since every constructor sets the marketplace to one
        // of the three handled values; callers then get an empty string.
        return "";

    }
}

/*
 * Turns native Folio state into JSON for the JavaScript side and keeps that JSON current.
 * Subclasses call init to create two signal handlers, then addFolioSignals to attach them to a
 * folio's change signal and to its current-operations add and remove signals. removeFolioSignals
 * detaches the same instances. Each property change is renamed through FOLIO_PROP_NAME_MAP, valued
 * by getFolioJsonValue and pushed through the abstract sendFolioUpdate. getFolioJson builds a full
 * snapshot from the same map.
 */
package com.prilano.sport.jsapi;

import com.google.common.base.Strings;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.operation.BaseFolioDownload;
import com.prilano.sport.library.operation.FolioArchive;
import com.prilano.sport.library.operation.FolioPurchase;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.OperationOwner;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.signal.Signal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JS service that supports folios
 */
public abstract class FolioApiService extends JsApiService {
    /**
     * A change to any of these native properties can alter what getFolioState computes, so
     * onFolioChanged recomputes "state" whenever one of them appears in a batch.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(
            "currentStateChangingOperation",
            "isInstalled",
            "canDownload",
            "canPurchase"
    );

    /**
     * Keys are native property names, as seen in PropertyChange and passed to getFolioJsonValue.
     * Values are the JSON keys the web side receives. For example, a "magazineTitle" change is
     * sent as "title", and "isFree" is sent as "broker".
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>(){{
        put("id",                   "id");
        put("downloadSize",         "downloadSize");
        put("magazineTitle",        "title");
        put("canDownload",          "isDownloadable");
        put("isViewable",           "isViewable");
        put("canArchive",           "isArchivable");
        put("canUpdate",            "isUpdatable");
        put("productId",            "productId");
        put("folioNumber",          "folioNumber");
        put("date",                 "publicationDate");
        put("description",          "folioDescription");
        put("price",                "price");
        put("filter",               "filter");
        put("targetDimensions",     "targetDimensions");
        put("canPurchase",          "isPurchasable");
        put("entitlementType",      "entitlementType");
        put("hasSections",          "hasSections");
        put("isFree",               "broker");
        put("isCompatible",         "isCompatible");
        put("state",                "state");
        put("currentTransactions",  "currentTransactions");
        put("isThirdPartyEntitled", "isThirdPartyEntitled");
        put("storeDescription",     "description");
    }};

    /**
     * Both fields stay null until init runs. addFolioSignals registers whatever they hold, so init
     * has to run first. Keeping single instances lets removeFolioSignals detach exactly what was
     * added.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    /**
     * Calling this again replaces both handler instances, and removeFolioSignals can then no
     * longer detach handlers that were added earlier.
     */
    protected void init() {
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> propertyChanges) {
                onFolioChanged(propertyChanges);
            }
        };
        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operationList) {
                onFolioCurrentOperationsChanged(operationList);
            }
        };
    }

    /**
     * Merges a batch of property changes into a single JSON update. The object of the first change
     * is treated as the folio for the whole batch.
     */
    protected void onFolioChanged(List<PropertyChange<Folio>> propertyChanges) {
        try {
            JSONObject json = new JSONObject();
            boolean stateChanged = false;
            Folio eventOwner = null;

            for (PropertyChange pc : propertyChanges) {
                if (eventOwner == null) {
                    eventOwner = (Folio)pc.getChangedObject();
                }

                final String targetProp = FOLIO_PROP_NAME_MAP.get(pc.getPropertyName());
                // For derived names (isFree, price, entitlementType, state, hasSections,
                // isThirdPartyEntitled, currentTransactions), getFolioJsonValue ignores the new
                // value and reads the folio at dispatch time. For direct names, the incoming value
                // wins.
                final Object newValue = getFolioJsonValue(eventOwner, pc.getPropertyName(), pc.getNewValue());

                // Names missing from the map are never written, but they can still set
                // stateChanged. For example, "isInstalled" only triggers a state recompute. A
                // canDownload change to false writes "isDownloadable": false and also sets
                // stateChanged.
                if (targetProp != null && newValue != null) {
                    json.put(targetProp, newValue);
                }
                // The OR keeps stateChanged true once any state property has appeared in the
                // batch.
                stateChanged = FOLIO_STATE_PROPERTIES.contains(pc.getPropertyName()) || stateChanged;


                // Different behavioral changes depending on if folio has become free or not
                if ("entitlementType".equals(pc.getPropertyName())) {
                    // isThirdPartyEntitled is derived from the entitlement type string, so it is
                    // re-sent whenever entitlementType changes.
                    json.put("isThirdPartyEntitled", getFolioJsonValue(eventOwner, "isThirdPartyEntitled", null));
                }
                if ("isFree".equals(pc.getPropertyName())) {
                    // The price text and the entitlement code both depend on isFree: getFolioPrice
                    // always does, and getFolioEntitlementType does when no type string is set.
                    // Both are therefore re-sent with it.
                    json.put("price", getFolioJsonValue(eventOwner, "price", null));
                    json.put("entitlementType", getFolioJsonValue(eventOwner, "entitlementType", null));
                }
            }

            if (stateChanged) {
                // While an archive runs, getFolioState returns null. org.json's put with a null
                // value removes the key, so no state is sent.
                json.put("state", getFolioState(eventOwner));
            }

            // An empty batch leaves eventOwner null. Nothing is sent if no key survived.
            if (eventOwner != null && json.length() > 0) {
                sendFolioUpdate(json, eventOwner);
            }
        } catch (JSONException jsonException) {
             DpsLog.e(DpsLogCategory.JS_BRIDGE, jsonException);
        }
    }

    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {
        // The owner of the first operation identifies the folio, and the folio's full list of
        // current transaction ids is sent, not only the ids in this change. An empty list or a
        // non-Folio owner sends nothing.
        if (operations.size() > 0) {
            OperationOwner owner = operations.get(0).getOwner();
            if (owner instanceof Folio) {
                Folio folio = (Folio) owner;
                JSONArray result = new JSONArray();
                for (String transactionId : folio.getCurrentOperations().keySet()) {
                    result.put(transactionId);
                }
                JSONObject update = new JSONObject();
                try {
                    update.put("currentTransactions", result);
                    sendFolioUpdate(update, folio);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    // Register and remove signals so we are notified when the folio changes
    protected void addFolioSignals(Folio folio) {
        // A null folio is ignored. One handler sits on both the add and remove signals, so any
        // change to the operations collection sends a full currentTransactions update.
        if (folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }
    protected void removeFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Get JSON from a folio.
     * This method grabs all of the known properties of a folio, and sends them to the web side
     * @param folio to put into json
     * @return JSONObject with all known properties of the folio
     * @throws org.json.JSONException if an error occurred
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        // "type" is fixed to "Folio", and every mapped key is then written in HashMap iteration
        // order. A null value from getFolioJsonValue leaves that key out instead of writing JSON
        // null.
        JSONObject folioJson = new JSONObject();
        folioJson.put("type", "Folio");
        for (Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {
            Object val = getFolioJsonValue(folio, entry.getKey(), null);
            folioJson.put(entry.getValue(), val);
        }
        return folioJson;
    }

    protected String getFolioBroker(Folio folio) {
        // The result depends only on isFree. The web side receives it under the "broker" key.
        if (folio.isFree()) {
            return "noChargeStore";
        } else {
            return "appleStore";
        }
    }

    protected Integer getFolioState(Folio folio) {
        // A running state-changing operation takes priority: a download gives 201, a purchase
        // gives 101 and an archive gives null. An operation of any other type leaves state at 0,
        // so the flag checks decide. Those checks go in priority order, so a folio that is not
        // installed but is downloadable gives 200 even if it is also purchasable.
        int state = 0;
        Operation operation = folio.getCurrentStateChangingOperation();
        if (operation != null) {
            if (operation instanceof BaseFolioDownload) {
                state = 201;
            } else if (operation instanceof FolioPurchase) {
                state = 101;
            } else if (operation instanceof FolioArchive) {
                return null; // null means don't send current state
            }
        }
        if (state == 0) {
            if (folio.isInstalled()) {
                state = 1000;
            } else if (folio.canDownload()) {
                state = 200;
            } else if (folio.canPurchase()) {
                state = 100;
            } else {
                state = 50;
            }
        }
        return state;
    }

    protected int getFolioEntitlementType(Folio folio) {
        // Known strings map to 1 through 5, from "free" to "promotion". An unknown non-empty
        // string gives 0. A null or empty type falls back to isFree, giving 1 when the folio is
        // free and 0 otherwise.
        String entType = folio.getEntitlementType();
        if (!Strings.isNullOrEmpty(entType)) {
            if (entType.equals("free")) {
                return 1;
            } else if (entType.equals("receipt")) {
                return 2;
            } else if (entType.equals("subscription")) {
                return 3;
            } else if (entType.equals("integrator")) {
                return 4;
            } else if (entType.equals("promotion")) {
                return 5;
            }
        } else {
            if (folio.isFree()) {
                return 1;
            }
        }
        return 0;
    }

    protected String getFolioPrice(Folio folio) {
        // A free folio shows the localized free_text resource in place of its stored price.
        return folio.isFree() ? MainApplication.getAppContext().getResources().getString(R.string.free_text) : folio.getPrice();
    }

    protected Object getFolioJsonValue(Folio f, String folioPropName, Object newValue) {
        // Each name is matched in turn. Unknown names return null.
        Object value = null;

        if (folioPropName.equals("id")) {
            value = newValue == null ? f.getId() : newValue;
        } else if (folioPropName.equals("downloadSize")) {
            value = newValue == null ? f.getDownloadSize() : newValue;
        } else if (folioPropName.equals("magazineTitle")) {
            value = newValue == null ? f.getMagazineTitle() : newValue;
        } else if (folioPropName.equals("canDownload")) {
            value = newValue == null ? f.canDownload() : newValue;
        } else if (folioPropName.equals("isViewable")) {
            value = newValue == null ? f.isViewable() : newValue;
        } else if (folioPropName.equals("canArchive")) {
            value = newValue == null ? f.canArchive() : newValue;
        } else if (folioPropName.equals("canUpdate")) {
            value = newValue == null ? f.canUpdate() : newValue;
        } else if (folioPropName.equals("canPurchase")) {
            value = newValue == null ? f.canPurchase() : newValue;
        } else if (folioPropName.equals("productId")) {
            value = newValue == null ? f.getProductId() : newValue;
        } else if (folioPropName.equals("folioNumber")) {
            value = newValue == null ? f.getFolioNumber() : newValue;
        } else if (folioPropName.equals("date")) {
            // Dates are sent as epoch milliseconds. A non-Date newValue is ignored in favor of the
            // folio's own date, and a folio without a date gives null.
            value = newValue != null && newValue instanceof Date ? Long.valueOf(((Date)newValue).getTime()) : f.getDate() == null ? null : Long.valueOf(f.getDate().getTime());
        } else if (folioPropName.equals("description")) {
            value = newValue == null ? f.getDescription() : newValue;
        } else if (folioPropName.equals("filter")) {
            value = newValue == null ? f.getFilter() : newValue;
        } else if (folioPropName.equals("targetDimensions")) {
            // Dimensions are sent as the string form of the dimensions object, or as null when the
            // folio has none.
            value = newValue == null ? (f.getTargetDimensions() == null ? null : f.getTargetDimensions().toString()) : newValue;
        } else if (folioPropName.equals("isCompatible")) {
            value = newValue == null ? f.isCompatible() : newValue;
        } else if (folioPropName.equals("hasSections")) {
            // This value is false for every folio, whatever newValue holds.
            value = false;
        } else if (folioPropName.equals("isFree")) {
            value = getFolioBroker(f);
        } else if (folioPropName.equals("price")) {
            value = getFolioPrice(f);
        } else if (folioPropName.equals("entitlementType")) {
            value = getFolioEntitlementType(f);
        } else if (folioPropName.equals("state")) {
            value = getFolioState(f);
        }  else if (folioPropName.equals("currentTransactions")) {
            JSONArray result = new JSONArray();
            // The transaction ids are the key set of the folio's current operations map.
            for (String transactionId : f.getCurrentOperations().keySet()) {
                result.put(transactionId);
            }
            value = result;
        } else if (folioPropName.equals("isThirdPartyEntitled")) {
            // This is true only for the exact string "integrator". A null type gives false.
            value = "integrator".equals(f.getEntitlementType());
        } else if (folioPropName.equals("storeDescription")) {
            value = newValue == null ? f.getStoreDescription() : newValue;
        }
        return value;
    }

    /**
     * Sends a folio update to Javascript
     * @param data JSONObject to send
     * @param folio source folio
     */
    protected abstract void sendFolioUpdate(JSONObject data, Folio folio) throws JSONException;
}

/*
 * Exposes the library's folios to the page as libraryService. On first activation it creates
 * handlers for the add and remove signals of the library model's folio map, hooks per-folio
 * signals for folios already present, and returns a snapshot of every folio under folioMap. Later
 * additions and removals are pushed as incremental add or remove updates at
 * libraryService.folioMap. Changes within a single folio are pushed at
 * libraryService.folioMap['id'].
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.model.Folio;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi extends FolioApiService
{
    private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
    private Signal.Handler<List<Folio>> _folioAddedHandler = null;
    private LibraryModel _libraryModel = null;

    @Inject
    LibraryApi(LibraryModel model) {
        _libraryModel = model;
    }

    @Override
    public String getName() {
        return "libraryService";
    }

    @Override
    public JSONObject onActivate() {
        // init must run first because it creates the handlers that are registered just below.
        init();

        SignalingMap<String, Folio> folios = _libraryModel.getFolios();

        // When the model has no folio map, no signals are registered here.
        if (folios != null){
            folios.getAddSignal().add(_folioAddedHandler);
            folios.getRemoveSignal().add(_folioRemovedHandler);

            for (Folio f : folios.values()) {
                addFolioSignals(f);
            }
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson()
    {
        JSONObject json = null;

        try {

            // The message has the form {"path":"libraryService","update":{"folioMap":[folio
            // JSON...]}}.
            json = new JSONObject();
            json.put("path", getName());

            JSONObject update = new JSONObject();

            JSONArray folios = new JSONArray();
            Map<String,Folio> foliosMap = _libraryModel.getFolios().clone();

            if (foliosMap != null) {
                for (Folio f : foliosMap.values()) {
                    folios.put(getFolioJson(f));
                }
            }

            update.put("folioMap", folios);
            json.put("update", update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // On a JSON failure the method returns null, which the mediator leaves out of the
            // _initialize array.
            json = null;
        }

        return json;
    }

    @Override
    protected void init(){
        super.init();

        _folioAddedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> subject) {
                onFolioAdded(subject);
            }
        };

        _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> subject) {
                onFolioRemoved(subject);
            }
        };
    }

    @Override
    protected void sendFolioUpdate(JSONObject folioUpdate, Folio folio) throws JSONException {
        JSONObject folioUpdateMessage = new JSONObject();
        folioUpdateMessage.put("update", folioUpdate);

        // For example, a folio with id abc is addressed as folioMap['abc'], which sendUpdate
        // prefixes to give libraryService.folioMap['abc'].
        sendUpdate(folioUpdateMessage, "folioMap['" + folio.getId() + "']");
    }

    private void sendFolioMapUpdate(JSONObject data) throws JSONException {
        sendUpdate(data, "folioMap");
    }

    private void onFolioAdded(List<Folio> added) {

        try {

            JSONObject update = new JSONObject();
            JSONArray arr = new JSONArray();

            for (Folio f : added) {
                // Each added folio has its signals hooked before its JSON is sent, so changes made
                // after the add also reach the page.
                addFolioSignals(f);
                arr.put(getFolioJson(f));
            }

            // The message has the form {"add":[folio JSON...]}, while a removal sends
            // {"remove":[ids...]} at the same path.
            update.put("add", arr);
            sendFolioMapUpdate(update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void onFolioRemoved(List<Folio> removed) {


        try {

            JSONObject update = new JSONObject();
            JSONArray arr = new JSONArray();

            for (Folio f : removed) {
                // Unhooks each removed folio so that it sends no further per-folio updates.
                removeFolioSignals(f);
                arr.put(f.getId());
            }

            update.put("remove", arr);
            sendFolioMapUpdate(update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
}

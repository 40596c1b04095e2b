/*
 * Exposes the folio currently open in the folio view to the page as readingService.currentFolio.
 * On first activation it hooks the current folio's signals and listens for the view model's
 * current-folio changes. When the current folio changes, it moves the hooks to the new folio and
 * pushes that folio's full JSON. Changes within the current folio are sent as updates at
 * readingService.currentFolio.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.model.Folio;
import com.prilano.sport.signal.ChangeSignalMessage;
import com.prilano.sport.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService {

    private FolioViewModel _folioViewModel;
    private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

    @Inject
    public ReadingApi(FolioViewModel folioViewModel) {
        _folioViewModel = folioViewModel;
    }

    @Override
    public String getName() {
        return "readingService";
    }

    @Override
    protected JSONObject getInitJson() {

        JSONObject json = null;

        try {
            Folio folio = getCurrentFolio();
            // On a JSON failure json stays null, so the mediator leaves it out of the _initialize
            // array.
            json = getFolioUpdateJson(folio);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        return json;
    }

    @Override
    public JSONObject onActivate() {
        // init creates _currentFolioChanged, so it must run before that handler is added to the
        // signal below.
        init();

        Folio folio = getCurrentFolio();
        addFolioSignals(folio);
        _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);

        return super.onActivate();
    }

    @Override
    protected void sendFolioUpdate(JSONObject folioUpdate, Folio folio) throws JSONException {
        JSONObject folioUpdateMessage = new JSONObject();
        folioUpdateMessage.put("update", folioUpdate);
        // The folio argument does not appear in the path, because only one folio is tracked; every
        // change targets readingService.currentFolio.
        sendUpdate(folioUpdateMessage, "currentFolio");
    }

    @Override
    protected void init(){
        super.init();

        _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
            @Override
            public void onDispatch(ChangeSignalMessage<Folio> subject) {
                onCurrentFolioChanged(subject.getOldValue(), subject.getNewValue());
            }
        };
    }

    private Folio getCurrentFolio() {
        return _folioViewModel.getCurrentFolio();
    }

    private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio) {
        // The previous folio's signals are removed first, so it stops sending updates once it is
        // no longer current.
        removeFolioSignals(oldFolio);

        // When the new value is null, no update is sent for the change.
        if (newFolio != null) {
            addFolioSignals(newFolio);
            try {
                JSONObject update = getFolioUpdateJson(newFolio);
                // sendUpdate overwrites the message's path with readingService, the same value
                // getFolioUpdateJson already set.
                sendUpdate(update);
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
    }

    /**
     * Produces {"path":"readingService","update":{"currentFolio":folio JSON}}, which is used both
     * as the init data and as the folio-changed update.
     */
    private JSONObject getFolioUpdateJson(Folio folio) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", getName());
        JSONObject update = new JSONObject();
        update.put("currentFolio", getFolioJson(folio));
        json.put("update", update);
        return json;
    }

}

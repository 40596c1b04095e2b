/*
 * Base class for services exposed to the page. A mediator activates the service to get its init
 * JSON, then dispatches the page's actions by name to add or call. One service can serve several
 * mediators: it remembers each one and broadcasts every update to all of them.
 */
package com.prilano.sport.jsapi;

import com.google.common.base.Strings;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public abstract class JsApiService {


    public abstract String getName();
    protected abstract JSONObject getInitJson();

    /**
     * CopyOnWriteArraySet ignores a mediator added twice and allows sendUpdate to iterate while
     * another mediator is being added.
     */
    protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();
    protected boolean _active = false;

    public JSONObject activate(JsApiMediator mediator) {

        _mediators.add(mediator);

        JSONObject initData = null;

        // Only the first activation runs onActivate, where subclasses register listeners; later
        // mediators just receive the current init JSON.
        if (!_active) {
            _active = true;
            initData = onActivate();
        } else {
            initData = getInitJson();
        }

        return initData;
    }

    public JSONObject onActivate() {
        return getInitJson();
    }

    public void processAction(JsApiAction action) {
        if (action.action.equals("add")) {
            add(action);
        } else if (action.action.equals("call")) {
            call(action);
        } else {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
        }
    }

    protected void add(JsApiAction action) {}
    protected void call(JsApiAction action) {}

    protected void sendUpdate(JSONObject message) {
        sendUpdate(message, null);
    }

    protected void sendUpdate(JSONObject message, String path) {

        // Updates sent before the first activation are dropped.
        if (_active) {

            String name = getName();

            // A null or empty path addresses the service itself; for example, name readingService
            // with path x gives readingService.x.
            if (!Strings.isNullOrEmpty(path)) {
                name = name + "." + path;
            }

            for (JsApiMediator mediator : _mediators) {
                mediator.sendJsonUpdate(message, name);
            }
        }
    }
}

/*
 * Reports device and network facts to JavaScript. getInitJson sends a snapshot of ids, the OS,
 * purchasing availability and connectivity. onActivate subscribes to the NetworkUtils change
 * signal, so later connectivity changes are pushed through sendUpdate carrying only isOnline and
 * networkType.
 */
package com.prilano.sport.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.purchasing.PurchasingServiceFactory;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.NetworkType;
import com.prilano.sport.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService {
    DeviceUtils _deviceUtils;
    PurchasingServiceFactory _purchasingServiceFactory;
    NetworkUtils _networkUtils;
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    @Override
    public String getName() {
        return "deviceService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject update = new JSONObject();

            json.put("path", getName());
            update.put("deviceId", _deviceUtils.getDeviceId());
            // The OS string is "Android " plus the release, for example "Android 4.4.2".
            update.put("os", "Android " + Build.VERSION.RELEASE);
            update.put("deviceName", _deviceUtils.getDeviceName());
            // Purchasing counts as enabled whenever the factory returns any non-null service.
            update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
            update.put("isOnline", _networkUtils.isOnline());
            update.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // This visitor id reuses the device id, so both keys carry the same value.
            update.put("omnitureVisitorId", _deviceUtils.getDeviceId());

            json.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }

        return json;
    }

    @Override
    public JSONObject onActivate()
    {
        _networkChangeHandler = new Signal.Handler<NetworkInfo>()
        {
            public void onDispatch(NetworkInfo info)
            {
                JSONObject json = new JSONObject();
                JSONObject update = new JSONObject();
                // A null info and a disconnected one both count as offline. In that case
                // networkType is UNKNOWN instead of being derived from info.
                boolean isOnline = (info != null && info.isConnected());

                try
                {
                    update.put("networkType", isOnline ? NetworkType.getNetworkType(info).toString() : NetworkType.UNKNOWN.toString());
                    update.put("isOnline", isOnline);

                    json.put("update", update);
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

                // This runs after the catch, so a failed put still sends the object as built so
                // far, possibly empty.
                sendUpdate(json);
            }
        };

        // The handler is registered before delegating to JsApiService.onActivate, whose return
        // value is passed back unchanged.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        return super.onActivate();
    }
}

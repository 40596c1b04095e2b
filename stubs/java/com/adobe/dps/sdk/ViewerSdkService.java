package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the maker's viewer SDK service: a bound service whose binder only hands back the
 * service; it offers no SDK calls.
 */
public class ViewerSdkService extends Service {

    private final SdkBinder _binder = new SdkBinder();

    public class SdkBinder extends Binder {
        public ViewerSdkService getService() {
            return ViewerSdkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }
}

/*
 * Chooses the purchasing service that matches the configured marketplace and caches it, so the
 * injected settings and logging services must be set before the first call.
 */
package com.prilano.sport.purchasing;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.model.Marketplace;
import com.prilano.sport.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory {
    @Inject LoggingService _loggingService;
    @Inject SettingsService _settingsService;
    /**
     * Stays null until a Google or Amazon marketplace is seen, so with any other marketplace each
     * call reads the settings again and returns null.
     */
    private PurchasingService enabledPurchasingService = null;

    @Inject
    public PurchasingServiceFactory() {
    }

    /**
     * Synchronized so that concurrent first calls build only one service.
     */
    public synchronized PurchasingService getPurchasingService() {
        if (enabledPurchasingService == null) {
            if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {
                DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
                enabledPurchasingService = new GooglePurchasingService(_loggingService);
            } else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
                DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
                enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
            }
        }

        return enabledPurchasingService;
    }
}

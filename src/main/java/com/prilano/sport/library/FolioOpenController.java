/*
 * Starts the folio reading activity and decides whether a folio that has just downloaded opens by
 * itself. Both openFolio overloads launch FolioActivity from whichever activity MainApplication
 * reports as current, passing either a folio id or a folio directory. When no activity is current
 * they only log. The auto-open setting is read once from SettingsService and kept for the life of
 * this singleton.
 */
package com.prilano.sport.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.prilano.sport.MainApplication;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Controller for opening folios in the viewer
 */
@Singleton
public class FolioOpenController {

    @Inject
    SettingsService _settingsService;

    /**
     * Null means the setting has not been read yet. After the first canAutoOpenFolio call it is
     * never null, so later changes to the setting are not picked up.
     */
    private Boolean _autoOpenConfig = null;

    @Inject
    public FolioOpenController() {

    }

    /**
     * Helper method. Check if the auto open_folio flag has been set and the supplied folio is viewable
     * @param folio A Folio instance to check for viewability.
     * @return A boolean indicating if auto open_folio should occur.
     */
    public boolean canAutoOpenFolio(Folio folio) {
        if (_autoOpenConfig == null) {
            _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
            if (_autoOpenConfig == null) {
                // A missing setting counts as off.
                _autoOpenConfig = false;
            }
        }
        // isViewable is called only when auto-open is on; when it is off, the folio is not
        // touched.
        return (_autoOpenConfig && folio.isViewable());
    }

    public void openFolio(Folio folio) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            intent.putExtra("folioId", folio.getId());
            // Brings an existing FolioActivity instance to the front instead of stacking a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

    public void openFolio(File folioDir) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            // This overload passes a file URI under a different extra key than the id overload
            // uses.
            intent.putExtra("folio_dir", Uri.fromFile(folioDir));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}

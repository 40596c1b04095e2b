/*
 * Checks the app's bundled assets for an index.html page in the banner and library folders. It
 * answers false when listing a folder throws.
 */
package com.prilano.sport.utils;

import android.content.Context;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {
    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    public boolean evaluateBannerAvailability() {
        boolean result = false;
        try {
            // list returns only the names directly inside the folder, so only a direct child named
            // index.html counts.
            String fileNames[] = _context.getAssets().list("banner");
            for (String fileName : fileNames) {
                if ("index.html".equals(fileName)) {
                    result = true;
                    break;
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }

        return result;
    }

    public boolean isHtmlLibraryAvailable() {
        boolean result = false;
        try {
            // Same test as evaluateBannerAvailability, done with a List lookup. An IOException is
            // logged and leaves the result false.
            List<String> libraryContents = Arrays.asList(_context.getAssets().list("library"));
            result = libraryContents.contains("index.html");
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }

        return result;
    }

}

/*
 * Builds dialogs on the current activity and asks the user before a download over a metered
 * network. warnUserIfMeteredConnectionBeforeDownload runs the positive callback at once when
 * warnings are turned off or the network is not metered. Otherwise it posts dialog construction to
 * the UI thread through createAlertBuilder, and the button the user picks decides which callback
 * runs.
 */
package com.prilano.sport.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {
    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() {
    }

    /**
     * Logs an error and returns null when no activity is current, so callers must check the
     * result.
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder builder = null;
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            builder = new AlertDialog.Builder(currentActivity);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }
        return builder;
    }

    /**
     * negativeRunnable may be null and is then skipped. With no dialog, the positive callback runs
     * on the calling thread; otherwise it runs from a button handler.
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {
        // The stored opt-out is checked first, so isNetworkMetered is not called once the user
        // chose not to be warned.
        if (_preferencesService.getBoolean(R.string.no_warn_metered_connection_key, false) ||
                !_networkUtils.isNetworkMetered()) {
            positiveRunnable.run();
        }
        else {
            // The current activity is read only when this runnable executes on the UI thread, not
            // when it is posted.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without a current activity no dialog can be shown, so the download is declined.
                    AlertDialog.Builder builder = createAlertBuilder();
                    if (builder == null) {
                        if (negativeRunnable != null) {
                            negativeRunnable.run();
                        }
                        return;
                    }
                    builder.setTitle(R.string.warning_title);
                    builder.setMessage(R.string.metered_connection_download_warning_message);
                    // Not cancelable, so the dialog closes only through one of its three buttons.
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.continue_warning_alert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });

                    builder.setNeutralButton(R.string.no_warn_alert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The opt-out is saved before continuing, so later calls go straight
                            // to the positive callback.
                            _preferencesService.setBoolean(R.string.no_warn_metered_connection_key, true);
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.stop_warning_alert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (negativeRunnable != null) {
                                negativeRunnable.run();
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            });
        }
    }
}

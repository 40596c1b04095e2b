/*
 * Shows a non-cancelable dialog asking whether usage may be tracked and stores the answer as a
 * boolean preference. While this instance's prompt is showing, a further call returns without
 * opening a second one.
 */
package com.prilano.sport.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prilano.sport.R;
import com.prilano.sport.utils.PreferencesService;

import javax.inject.Inject;

/**
 * Asks the user whether usage may be tracked. The answer is stored under the tracker preference,
 * which TrackerService and the settings switch read; once it is stored the prompt is not shown again.
 */
public class TrackerServiceUtils {

    @Inject
    PreferencesService _preferencesService;

    private AlertDialog _prompt;

    @Inject
    public TrackerServiceUtils() {
    }

    public void showEnableUsageTrackerPrompt(Activity activity) {
        if (_prompt != null && _prompt.isShowing()) {
            return;
        }
        _prompt = new AlertDialog.Builder(activity)
                .setMessage(R.string.usage_tracker_prompt)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, storeAnswer(true))
                .setNegativeButton(R.string.cancel, storeAnswer(false))
                .show();
    }

    private DialogInterface.OnClickListener storeAnswer(final boolean enabled) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK stores true and cancel stores false; either way the stored value stops the
                // fragments from prompting again.
                _preferencesService.setBoolean(R.string.tracker_preference_key, enabled);
            }
        };
    }
}

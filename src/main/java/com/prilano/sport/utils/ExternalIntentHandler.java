package com.prilano.sport.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.analytics.UrlDestination;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalIntentHandler {

	@Inject
	TrackerService _trackerService;
	
	public ExternalIntentHandler() {
		// Fields are filled by the application graph inside the constructor, so _trackerService is
		// set before any method runs even when built with new.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	/**
	 * Only HTTP URIs are tracked, and only while an activity is in front; the URI is opened either
	 * way and the result of handleUri is returned.
	 */
	public boolean handleUriWithAnalytics(final Uri uri, final String sourcePageId, final OverlayType source) {
		if (UriUtils.isHttpUri(uri)) {
			if (MainApplication.getCurrentActivity() != null) {
				_trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, sourcePageId, source);
			}
		} 
		else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
		}
		return handleUri(uri);
	}

	public boolean handleUri(final Uri uri) {
		String mimeType = UriUtils.getMimeType(uri);
		boolean handled = false;
		// A file URI whose MIME type contains "html" is sent to named browser activities; every
		// other URI goes out as a plain ACTION_VIEW intent with its MIME type.
		if (UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
			// File urls with html mime types can only be opened in the browser, so try starting new intents
			// for the default Android browser and Google chrome if they exist.
			Intent chrome = new Intent(Intent.ACTION_VIEW);
			chrome.setDataAndType(uri, mimeType);
			chrome.setClassName("com.android.chrome", "com.android.chrome.Main");
			
			Intent browser = new Intent(Intent.ACTION_VIEW);
			browser.setDataAndType(uri, mimeType);
			browser.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			
			// Chrome is tried first; the second browser is queried only when no activity resolves
			// the first intent.
			handled = handleIntent(chrome) || handleIntent(browser); 
		}
		else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			handled = handleIntent(intent);
		}
		// Returns false and logs when nothing could resolve the intent, or when there is no
		// current activity.
		if (!handled) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
		}
		return handled;
	}
	
	/**
	 * Checks resolution only, without a MIME type, so it can differ from what handleUri would
	 * launch. Null URI or no current activity gives false.
	 */
	public boolean canHandleUri(final Uri uri) {
		boolean handled = false;
		if (uri != null) {
			Context context = MainApplication.getCurrentActivity();
			if (context != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				final PackageManager packageManager = context.getPackageManager();
				final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
				handled = activities != null && !activities.isEmpty();
			}
		}
		return handled;
	}
	
	/**
	 * Needs a current activity because it is the context used to start the intent; without one,
	 * nothing is launched.
	 */
	public boolean handleIntent(final Intent intent) {
		final Activity activity = MainApplication.getCurrentActivity();
		if (activity == null) {
			// Check to make sure there is an activity available.
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
			return false;
		}		
		return handleIntent(intent, activity);
	}
	
	private boolean handleIntent(final Intent intent, final Context context) {
		// Check to make sure an activity is available to resolve this intent.
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		// Querying first avoids relying on ActivityNotFoundException for the common no-handler
		// case.
		if (activities != null && !activities.isEmpty()) {
			// An activity is available to perform the intent.  Go for it.
			try {
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				// An activity should already be available.  Log that this happened, though.
				DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
			}
			// Returns true even if startActivity threw, because resolution already succeeded.
			return true;
		}
		else {
			// No app is available, so we cannot open the requested URL.
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
			return false;
		}
	}
	
}

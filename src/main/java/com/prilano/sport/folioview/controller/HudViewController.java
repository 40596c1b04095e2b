/*
 * Shows and hides the activity's HUD, meaning the action bar plus the status and navigation bars,
 * and hides it again automatically after a delay. showHud reveals everything and calls
 * startHudTimer, which posts a HudTimerTask on the content view; when the task runs it calls
 * hideHud, which hides everything and cancels any pending task. The activity is held weakly, so
 * each method first checks that it still exists. initWithFolio sets up the action bar and must run
 * early in the activity's setup.
 */
package com.prilano.sport.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.library.model.Marketplace;
import com.prilano.sport.model.Folio;

import java.lang.ref.WeakReference;

public class HudViewController {
	/**
	 * Delay in milliseconds before the HUD auto-hides, so 3000 means three seconds.
	 */
	private static final int HIDE_HUD_WAIT_TIME = 3000;
	private final WeakReference<Activity> _activity;
	private final SettingsService _settingsService;
	/**
	 * Pending auto-hide task, or null when none is queued; it is only changed inside the
	 * synchronized timer methods.
	 */
	private Runnable _hudTimerTask;
	
	HudViewController(Activity activity, SettingsService settingsService) {
		_hudTimerTask = null;
		
		if (activity == null) {
			throw new NullPointerException("Expected a non-null activity!");
		}
		
		_activity = new WeakReference<Activity>(activity);
        _settingsService = settingsService;
	}
	
	public void initWithFolio(Folio folio) {
		Activity activity = _activity.get();
		if (activity != null) {
	        // Android requires requestWindowFeature to be called before the activity's content is
	        // set, which is why this call must come early.
	        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
	        ActionBar actionBar = activity.getActionBar();
	        
	        if(_settingsService.getMarketplace() != Marketplace.SAMSUNG)
	            actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setTitle(folio.getMagazineTitle());
			actionBar.setSubtitle(folio.getFolioNumber());
		}
	}
	
	/*
	 * HUD visibility toggling code.
	 */
	public synchronized void startHudTimer() {
		// Cancelling first means repeated calls restart the three-second countdown instead of
		// queuing several hides.
		stopHudTimer();
		_hudTimerTask = new HudTimerTask(this);
		getContentView().postDelayed(_hudTimerTask, HIDE_HUD_WAIT_TIME);
	}
	
	public synchronized void stopHudTimer() {
		if (_hudTimerTask != null) {
			getContentView().removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}
	
	@SuppressLint("InlinedApi")
	public void hideHud() {
		Activity activity = _activity.get();
		if (activity != null) {
			// Hide the action bar
			ActionBar actionBar = activity.getActionBar();
			actionBar.hide();
		}
		
		View contentView = getContentView();
		if (contentView != null ) {
			// The LAYOUT_ flags lay content out as if the bars were absent, so the content does
			// not shift when the bars come and go.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	            if (activity.hasWindowFocus()) { 
	                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	            }
        	} else if (Build.VERSION.SDK_INT > 15 ) {  // Hide status bar on Jellybean only
        		contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	            if (activity.hasWindowFocus()) { 
	                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	            }
        	}

			// Cancels the pending auto-hide, since the HUD is already hidden.
			stopHudTimer();
		}
	}
	
	@SuppressLint("InlinedApi")
	public void showHud() {
		Activity activity = _activity.get();
		if (activity != null) {
			// Show the action bar
			ActionBar actionBar = activity.getActionBar();
			actionBar.show();
			
			if (Build.VERSION.SDK_INT > 15 ) {  // Show status bar again
				// Clears the FLAG_FULLSCREEN that hideHud added on API 16 and later, so the status
				// bar comes back.
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
            }
		}
		
		View contentView = getContentView();
		if (contentView != null ) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Keeps the layout flags that hideHud set and drops only the hiding ones, so the
				// bars reappear without the content moving.
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);        		
			} else if (Build.VERSION.SDK_INT > 15 ) {  // Jellybean
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}

			// Every show starts a new countdown, so the HUD hides itself three seconds later
			// unless it is shown again or stopped.
			startHudTimer();
		}
	}
	
	public boolean hudIsVisible() {
		Activity activity = _activity.get();
		if (activity != null) {
			// Whether the action bar is showing stands in for the visibility of the whole HUD.
			return activity.getActionBar().isShowing();
		}
		return false;
	}
	
	private View getContentView(){
		Activity activity = _activity.get();
		if(activity != null){
			// Posting and removing callbacks both go through this view's queue, so removeCallbacks
			// finds the task that postDelayed queued.
			return activity.findViewById(android.R.id.content);
		}
		return null;
	}
	
	/**
	 * Static, so it holds only the controller; that reference stays strong while the task is
	 * queued.
	 */
	static final class HudTimerTask implements Runnable {
		
		private final HudViewController _controller;
		
		HudTimerTask(HudViewController controller) {
			_controller = controller;
		}

		@Override
		public void run() {
			_controller.hideHud();
		}
		
	}
}

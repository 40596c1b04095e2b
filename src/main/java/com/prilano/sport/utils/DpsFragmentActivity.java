/*
 * FragmentActivity base that logs onResume, onPause, onDestroy and onConfigurationChanged with the
 * class name and hex hash code. It registers itself as MainApplication's current activity on
 * resume and releases that slot on pause and destroy.
 */
package com.prilano.sport.utils;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

public abstract class DpsFragmentActivity extends FragmentActivity {
	
	@Override
	protected void onResume() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
		super.onResume();
		
		MainApplication.setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
		clearReferences();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
		clearReferences();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
		
		super.onConfigurationChanged(newConfig);
	}
	
	private void clearReferences() {
	    // The equality check leaves the slot alone when another activity has already registered
	    // itself, so only this instance's own entry is cleared.
	    if (this.equals(MainApplication.getCurrentActivity())) {
	    	MainApplication.setCurrentActivity(null);
	    }
	}
	
}

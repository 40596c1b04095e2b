/*
 * Base activity that logs, at debug level, each lifecycle callback it overrides, tagged with the
 * class's simple name and its hash code in hex so that separate instances can be told apart. It
 * also keeps MainApplication's current-activity slot in step: onResume registers this instance,
 * and onPause and onDestroy release it through clearReferences().
 */
package com.prilano.sport.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

public abstract class DpsActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
		super.onResume();
		
		// Registered only after super.onResume() returns; the slot stays set until this instance
		// pauses or is destroyed.
		MainApplication.setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), this.isFinishing());
		// Cleared before super.onPause(), so by the time the platform pause runs this activity is
		// no longer reported as current.
		clearReferences();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), this.isChangingConfigurations());
		
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
		
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), this.isFinishing(), this.isChangingConfigurations());
		// Repeats the clear from onPause; it has an effect only if this instance became current
		// again since then.
		clearReferences();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
		
		super.onConfigurationChanged(newConfig);
	}
	
	private void clearReferences() {
	    // Clears the slot only while it still holds this instance, so an activity that resumed in
	    // the meantime stays registered (for example, B resuming before A is destroyed).
	    if (this.equals(MainApplication.getCurrentActivity())) {
	    	MainApplication.setCurrentActivity(null);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()), this.isFinishing(), this.isChangingConfigurations());
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}

package com.prilano.sport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.prilano.sport.utils.DpsFragmentActivity;
import com.prilano.sport.webview.InAppBrowserFragment;

/**
 * Hosts one retained InAppBrowserFragment under the tag "browser_fragment", which is kept across
 * recreation.
 */
public class InAppBrowserActivity extends DpsFragmentActivity {
    private Fragment _fragment = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.webview);
        // On recreation the fragment reference is restored from the saved state rather than
        // creating a second browser fragment on top of it.
        if (savedInstanceState != null) {
            // the activity is being recreated, get the fragment from the fragment manager using the tag
            _fragment = this.getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            if (_fragment == null) {
                // we weren't able to find the fragment, so create it
                this.addFragment();
            }
        } else {
            // this is the first time the activity is being created, so just create the fragment
            this.addFragment();
        }
    }

    /**
     * Adds a fragment to the Activity that will host the in-app browser.  The _fragment
     * variable will be set appropriately afterwards.
     */
    private void addFragment() {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        _fragment = new InAppBrowserFragment();
        // Retaining the fragment keeps the browser's state across configuration changes;
        // putFragment later relies on it still being attached.
        _fragment.setRetainInstance(true);
        ft.add(R.id.webcontent, _fragment, "browser_fragment");
        ft.commit();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The reference is null only when no fragment was ever added, so there is nothing to save.
        if (_fragment != null) {
            this.getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }
}

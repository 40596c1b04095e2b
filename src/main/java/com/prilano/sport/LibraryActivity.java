/*
 * Hosts either the HTML or the native library fragment and routes sign-in requests. onCreate stops
 * early when the activity was launched as a new task without being the task root. Otherwise it
 * picks the fragment according to whether the HTML library asset is available and installs it
 * under a fixed tag. signIn finds that fragment by the same tag. A sign-in that returns null is
 * retried after the model's current state-changing operation is removed.
 */
package com.prilano.sport;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.prilano.sport.auth.AuthProgressDialogFactory;
import com.prilano.sport.auth.AuthenticationFragment;
import com.prilano.sport.auth.AuthenticationHandlerFactory;
import com.prilano.sport.auth.ISignInHandler;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.SignIn;
import com.prilano.sport.purchasing.PurchasingActivity;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.AssetUtils;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.NetworkUtils;

import javax.inject.Inject;

/**
 * This class is the UI container for native and HTML title libraries.
 */
public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    AssetUtils _assetUtils;


    /**
     * Fields are injected here, before onCreate, so every lifecycle callback can use them.
     */
    public LibraryActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: started with FLAG_ACTIVITY_NEW_TASK into a task that already has a root, the
        // flag test passes and isTaskRoot is false, so this instance finishes without setting any
        // content.
        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
            return;
        }

        _deviceUtils.setOrientationFromManifestLock(this);
        super.setContentView(R.layout.library_activity_layout);
        
        // Add native or HTML library based on current library mode
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        String currentLibraryFragmentTag = "libraryFragmentTag";
        // A fragment already registered under the tag, for instance after recreation, is reused.
        // The library mode is only decided when no such fragment exists.
        Fragment currentLibraryFragment = getFragmentManager().findFragmentByTag(currentLibraryFragmentTag);
        if (currentLibraryFragment == null){ 
           if (isHTMLLibraryEnabled()){
            currentLibraryFragment = new HtmlLibraryFragment();
           } else {
            currentLibraryFragment = new NativeLibraryFragment();
           }
        }
        fragmentTransaction.replace(R.id.library_container, currentLibraryFragment, currentLibraryFragmentTag);
        fragmentTransaction.commit();
    }

    public void showAuthentication() {
        Fragment fragment = getFragmentManager().findFragmentByTag("authDialog");
        // Looking the dialog up by tag stops repeated calls from stacking dialogs.
        // executePendingTransactions applies the show immediately, so a call right after this one
        // finds the dialog.
        if (fragment == null) {
            final AuthenticationFragment authDialog = new AuthenticationFragment();
            authDialog.show(getFragmentManager(), "authDialog");
            getFragmentManager().executePendingTransactions();
        }
    }


    public boolean shouldDisableNativeAlert() {
        return isHTMLLibraryEnabled();
    }
    private boolean isHTMLLibraryEnabled() {
        return _assetUtils.isHtmlLibraryAvailable();
    }

    /**
     * This sign in entry point does 1 of 2 things:
     *  1- If the "libraryFragmentTag" Fragment implements the ISignInHandler interface it will redirect signIn call to it.
     *  2- Call 'signIn' on the library model. If that model is busy doing something we queue up requests to signin in a deferred for later 
     * 
     * @see com.prilano.sport.auth.ISignInHandler#signIn(java.lang.String, java.lang.String)
     */
    @Override
    public SignIn signIn(final String email, final String password) {
        Fragment currentLibraryFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
        SignIn signInRequest;
        // A library fragment that handles sign-in itself takes precedence over the model.
        if (currentLibraryFragment instanceof ISignInHandler) {
            signInRequest = ((ISignInHandler)currentLibraryFragment).signIn(email, password);
        } else {
            signInRequest =  _libraryModel.signIn(email, password);
        }
        
        // addOnce fires the handler once, so each null result schedules exactly one retry. That
        // retry can schedule another if it also gets null, and the current caller still receives
        // null.
        if (signInRequest == null) {
            //The model is busy with another operation; retry once that operation is removed.
            _libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
                @Override
                public void onDispatch(final Object data) {
                    signIn(email, password);
                }
            });
        }
        
        return signInRequest;
    }
}

/*
 * Presents the sign-in dialog: username and password fields, a sign-in button, optional
 * forgot-password and create-account links, and one shared error line. Field validation, network
 * checks and error display live here, while an AuthenticationHandler created in onCreateDialog
 * drives the sign-in and calls back into showProgressDialog, dismissDialog and showTransientError.
 * Transient errors are paired with ErrorClearingTextWatchers tracked per field id, so typing
 * clears the message; those messages and the progress-dialog flag are saved and rebuilt on
 * recreation. Dependencies are injected in onAttach and must be present before onCreateDialog
 * runs.
 */
package com.prilano.sport.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.OperationState;
import com.prilano.sport.library.operation.SignIn;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class AuthenticationFragment extends DialogFragment {

    @Inject LibraryModel _libraryModel;
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject SettingsService _settingsService;
    @Inject ExternalIntentHandler _externalIntentHandler;

    private View _view = null;

    /**
     * Maps an EditText id to the one ErrorClearingTextWatcher currently tracked for it; in this
     * class's calls the keys are the username and password field ids, and the entries feed
     * onSaveInstanceState.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = 
            new SparseArray<ErrorClearingTextWatcher>(2);

    /**
     * True from showProgressDialog until cleanupAfterDialog; it is saved across recreation so
     * onResume can find the progress dialog again and either reattach or finish the sign-in.
     */
    private boolean progressDialogShowing = false;

    /**
     * Replaced on every onCreateDialog and null before it, so the listeners and onPause depend on
     * the dialog having been built.
     */
    private AuthenticationHandler _handler = null;

    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Re-reads the setting at click time rather than reusing the URI checked in
            // connectWebLink; the link only receives this listener if that check passed.
            Uri uri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
        }
    }; 

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
        }
    }; 

    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _handler.handleAuthentication();
        }
    };

    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() { 
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
            // Triggers sign-in on the keyboard's Done action or on a hardware Enter key event;
            // returning false leaves the default handling in place as well.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || 
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication(); 
            } 
            return false; 
        } 
    };

    // = = = = = = = = = = = = = = = = = = = = = OVERRIDES/CALLBACKS = = = = = = = = = = = = = = = = = = = = = 
    
    @Override
    public void onAttach(Activity activity) {
        // Injection has to happen here, before onCreateDialog, because that method immediately
        // uses the injected factories and settings.
        super.onAttach(activity);
        ((MainApplication)activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.signin));
        builder.setIcon(R.drawable.ic_sign_in);

        // Stays null when the current activity does not implement ISignInHandler.
        ISignInHandler signInHandler = null;
        Activity activity = MainApplication.getCurrentActivity();
        if(activity instanceof ISignInHandler) {
            signInHandler = (ISignInHandler) activity;
        }
        // A new handler per dialog build, bound to this fragment so it can call back into the
        // error and progress methods.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this, signInHandler);
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        _view = inflater.inflate(R.layout.auth_signin_dialog, null);
        
        Button signInButton = (Button)_view.findViewById(R.id.signin_button);
        signInButton.setOnClickListener(_signInButtonClickListener);
        
        ((EditText) _view.findViewById(R.id.auth_password)).setOnEditorActionListener(_doneButtonHandler);
        
        // Each link is hidden unless its setting holds a URI with a scheme; see connectWebLink.
        connectWebLink(R.id.forgot_password, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
        connectWebLink(R.id.create_account, "SignInUi/CreateAccountUrl", _createAccountListener);
        
        // when the dialog is recreated, we lose any textWatchers that were trying to
        // clear transient errors as the user types - restore the saved error messages
        // and re-create the textWatchers
        if (savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);
            // Only the flag is restored here; reconnecting to the progress dialog waits until
            // onResume.
            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                progressDialogShowing = true;
            }
        }
        
        builder.setView(_view);
        
        Dialog dialog;
        dialog = builder.create();
        // ADJUST_PAN keeps the focused field visible above the soft keyboard by panning the window
        // instead of resizing it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the no-network message appears or clears to match the current
        // connection when the user returns.
        validateNetwork();

        ((EditText) _view.findViewById(R.id.auth_username)).setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });

        ((EditText) _view.findViewById(R.id.auth_password)).setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        if (progressDialogShowing) {
            // ensure the dialog has the correct reference to this fragment
            AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
            dialog.setAuthFragment(this);
            
            // Check to see if the auth is running:
            // if it isn't, then we need to end the UI responses that were happening while away.
            // if it is, re-add the event handlers.
            Operation currentOp = _libraryModel.getCurrentStateChangingOperation();
            // A FAILED SignIn, a different operation or none means the attempt ended while paused.
            // respondToAuthentication(null) then dismisses the sign-in dialog if the model reports
            // signed in, and otherwise shows the general failure message, because null is not a
            // temporary ViewerException.
            if (currentOp instanceof SignIn && currentOp.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Each watched field's message is stored under its view id written as a decimal string,
        // the same key restoreTextWatcher reads back.
        for(int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int viewKey = _viewsWithTextWatchers.keyAt(i);
            String textWatcherMessage = _viewsWithTextWatchers.get(viewKey).getErrorText();
            savedInstanceState.putString(Integer.toString(viewKey), textWatcherMessage);
        }

        if (progressDialogShowing) {
            // Written only when true; a missing key reads back as false in onCreateDialog.
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops model signals reaching this fragment while it is not in front; onResume reattaches
        // only when a progress dialog was showing and the SignIn has not failed.
        _handler.detach();
    }

    // = = = = = = = = = = = = = = = = = = = = = = = GETTERS/SETTERS = = = = = = = = = = = = = = = = = = = = = =

    public String getAuthId() {
        return ((EditText) _view.findViewById(R.id.auth_username)).getText().toString();
    }

    public String getPassword() {
        return ((EditText) _view.findViewById(R.id.auth_password)).getText().toString();
    }

    // = = = = = = = = = = = = = = = = = = = = = ERROR TEXT METHODS = = = = = = = = = = = = = = = = = = = = = =

    /** 
     * shows the error message for this dialog - does not overwrite an existing message.
     * <code>errorMessage</code> should be non-null
     */
    public boolean showError(String errorMessage) {
        TextView errorView = (TextView) _view.findViewById(R.id.error_list);
        // A null or empty text counts as no error. Otherwise the existing message stays, and the
        // false result tells callers not to attach watchers.
        if (errorView.getText() == null || errorView.getText().length() < 1) {
            errorView.setText(errorMessage);
            return true;
        }
        return false;
    }

    /** 
     * clears the error in the display if the error message is a match to the one currently displayed.
     * @return true if the error was cleared, false if not
     */
    public boolean clearError(String errorMessage) {
        TextView errorView = (TextView) _view.findViewById(R.id.error_list);
        // Clears only when the displayed text equals this message, so one source does not wipe
        // another's error; for example validateNetwork clears only the no-network text.
        if (errorView.getText() != null && errorView.getText().equals(errorMessage)) {
            errorView.setText("");
            return true;
        }
        return false;
    }
    
    /** 
     * clears the error in the display (if any exists).
     * @return true if the error was cleared, false if there was no error to clear.
     */
    public boolean clearError() {
        TextView errorView = (TextView) _view.findViewById(R.id.error_list);
        if (errorView.getText() != null && errorView.getText().length() > 0) {
            errorView.setText("");

            // Watchers are taken off their fields later, through removeTextWatcher's posted
            // runnable.
            for(int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int viewKey = _viewsWithTextWatchers.keyAt(i);            
                removeTextWatcher(viewKey, _viewsWithTextWatchers.get(viewKey));
            }
            return true;
        }
        return false;
    }
    
    /** shows an error and a textWatcher for the authId and password field */ 
    public void showTransientError(String errorMessage) {
        // Watchers go on both fields, so editing either one clears a sign-in failure message.
        if (showError(errorMessage)){
            addClearingTextWatcher(R.id.auth_username, errorMessage);
            addClearingTextWatcher(R.id.auth_password, errorMessage);
        }
    }

    /** shows an error and a textWatcher for an EditText view - does not overwrite an existing message. */
    public void showTransientError(String errorMessage, int viewWithError) {
        if (showError(errorMessage)) {
            addClearingTextWatcher(viewWithError, errorMessage);
        }
    }

    /** called by the <code>ErrorClearingTextWatcher</code> when the user changes input */
    public void clearTransientError(int viewWithError, ErrorClearingTextWatcher errorTextWatcher, String errorMessage) {
        // If the display no longer shows this message, the watcher stays attached and tracked.
        if (clearError(errorMessage)) {
            _viewsWithTextWatchers.delete(viewWithError);
            removeTextWatcher(viewWithError, errorTextWatcher);
        }
    }

    // = = = = = = = = = = = = = = = = = = = = = = = EDIT TEXT VIEW TOOLS = = = = = = = = = = = = = = = = = = = = = =

    public boolean validateAuthIdInput() {
        String username = ((EditText) _view.findViewById(R.id.auth_username)).getText().toString();
        // Strings.isNullOrEmpty accepts whitespace, so a username made only of spaces passes.
        if (Strings.isNullOrEmpty(username)) {
            showTransientError(getResources().getString(R.string.invalid_sign_in_userName), R.id.auth_username);
            return false;
        } 

        return true;
    }
    
    public boolean validatePasswordInput() {
        String password = getPassword();
        // Only zero characters fails; a password of spaces passes.
        if (password == null || password.length() <= 0) {
            showTransientError(getResources().getString(R.string.invalid_sign_in_password), R.id.auth_password);
            return false;
        }

        return true;
    }
        
    public boolean validateNetwork() {
        String networkErrorMessage = getResources().getString(R.string.auth_no_network);
        boolean result = _networkUtils.isOnline();
        if (!result) {
            // Uses showError rather than the transient form, so no watcher is attached; the
            // message stays until a later validateNetwork finds the device online or clearError()
            // empties the line.
            showError(networkErrorMessage);
        } else {
            clearError(networkErrorMessage);
        }
        
        return result;
    }
    
    // = = = = = = = = = = = = = = = = = = = = = = = = = = DIALOGS = = = = = = = = = = = = = = = = = = = = = = = = = =
    
    public void showProgressDialog() {
        AuthProgressDialog progressDialog = _authProgressDialogFactory.createAuthProgressDialog();
        // The progress dialog needs this reference to report a user cancel back through
        // cleanupAfterDialog.
        progressDialog.setAuthFragment(this);
        // Shown under the tag that dismissDialog and onResume use to look it up again.
        progressDialog.show(getFragmentManager(), "AuthProgressDialog");
        progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", progressDialog.toString());
    }
    
    public void dismissDialog() {
        AuthProgressDialog authProgressDialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
        if (authProgressDialog != null) {
            authProgressDialog.dismiss();
        } else {
            DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
        }
        
        // Runs whether or not a dialog was found, so the handler is detached and the flag cleared
        // either way.
        cleanupAfterDialog();
    }
    
    public void cleanupAfterDialog() {
        // Also reached from AuthProgressDialog.onCancel, so a user cancel stops listening for the
        // sign-in result.
        _handler.detach();
        progressDialogShowing = false;
    }

    // = = = = = = = = = = = = = = = = = = = = = UTILS = = = = = = = = = = = = = = = = = = = = = = = = = =

    /**
     * Restores the transient errors saved for the username and password fields
     * before the dialog was recreated.
     */
    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.auth_username);
        restoreTextWatcher(savedInstanceState, R.id.auth_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int viewId) {
        // A field with no saved message reads back as null and gets no watcher.
        String errorText = savedInstanceState.getString(Integer.toString(viewId));
        if (errorText != null) {
            addClearingTextWatcher(viewId, errorText);
        }
    }

    private void addClearingTextWatcher(int viewId, String errorMessagePreDataChange) {
        EditText editText = (EditText) _view.findViewById(viewId);
        addClearingTextWatcherToView(editText, errorMessagePreDataChange);
    }
    
    private void addClearingTextWatcherToView(EditText viewWithError, String errorMessagePreDataChange) {
        // The new watcher is attached before the old one is removed, and that removal is posted,
        // so for a moment both are on the field.
        ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, viewWithError.getId(), errorMessagePreDataChange);
        viewWithError.addTextChangedListener(tw);
        ErrorClearingTextWatcher existingWatcher = _viewsWithTextWatchers.get(viewWithError.getId());
        // replace any watcher already registered for this view
        if (existingWatcher != null) {
            removeTextWatcher(viewWithError.getId(), existingWatcher);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", viewWithError.getId(), errorMessagePreDataChange);
        }
        // put replaces any earlier entry, which keeps one tracked watcher per field id.
        _viewsWithTextWatchers.put(viewWithError.getId(), tw);
    }
    
    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher){
        final EditText foundView = (EditText) _view.findViewById(editTextId);
        // Posting defers the removal until after the current event, because clearTransientError
        // reaches here from inside the watcher's own text-change callback.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
            }
        });
    }

    private void connectWebLink(int widgetId, String prefsKey, View.OnClickListener clickListener) {
        TextView clickableWidget = (TextView)_view.findViewById(widgetId);

        // A null setting, a string that fails to parse, or a URI without a scheme all hide the
        // widget; for example, a bare path such as help/reset parses but has no scheme.
        String urlString = _settingsService.getString(prefsKey);
        if (urlString != null) {
            URI uri = null;
            try {
                uri = UriUtils.stringToJavaUri(urlString);
            } catch (URISyntaxException e) {
                // Parse failures are only logged; uri stays null, and the link is hidden below.
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e,
                    "unable to parse a valid URL from the text in the configuration file: %s", urlString);
            }
          
            if (uri != null && uri.getScheme() != null) {
                clickableWidget.setOnClickListener(clickListener);
            } else {
                clickableWidget.setVisibility(View.GONE);
            }
        } else {
            clickableWidget.setVisibility(View.GONE);
        }
    }
}

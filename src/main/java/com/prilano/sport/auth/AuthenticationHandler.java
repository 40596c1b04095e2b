/*
 * Bridges the sign-in dialog and the library model. It validates through the fragment, starts the
 * sign-in via ISignInHandler, then waits for the model to report a SignIn operation and for that
 * operation's work-done signal. The result is handled on the UI thread by respondToAuthentication,
 * which closes the dialogs or shows an error. attach and detach follow the fragment's lifecycle,
 * and detach removes both listeners so a finished or abandoned attempt leaves nothing registered.
 */
package com.prilano.sport.auth;

import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.SignIn;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.signal.Signal;

import java.util.List;

/**
 * Bridging between UI events and the library model things.
 */
public class AuthenticationHandler {

    private final AuthenticationFragment _authFragment;
    private final ISignInHandler _signInHandler;
    private final LibraryModel _libraryModel;

    protected AuthenticationHandler(AuthenticationFragment authFragment,
            LibraryModel libraryModel, ISignInHandler signInHandler) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        // Only the fragment is checked; the model and the sign-in handler are stored as given.
        if(authFragment == null) {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }
        _authFragment = authFragment;
        _libraryModel = libraryModel;
        _signInHandler = signInHandler;
    }
    
    // = = = = = = = = = = = = = = = = = = = = = FUNCTIONAL METHODS = = = = = = = = = = = = = = = = = = = = = = 
    
    public void handleAuthentication() {        
        _authFragment.clearError();
                    
        // The checks short-circuit in this order (network, username, password), so only the first
        // failure is reported.
        if(_authFragment.validateNetwork() && _authFragment.validateAuthIdInput()
                && _authFragment.validatePasswordInput()) {                
            _authFragment.showProgressDialog();
            
            // Listening starts before signIn is called, so the model's change of current operation
            // is not missed.
            attach();
            _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
        }
    }
    
    public void attach() {
        _libraryModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }
    
    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _libraryModel.getChangedSignal().remove(_changeHandler);
        
        // The done handler is added per SignIn, so it is removed from whichever SignIn is current
        // at this moment.
        Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
        if (currentOperation instanceof SignIn) {
            ((SignIn) currentOperation).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }
    
    public void respondToAuthentication(final Throwable t) {
        // The progress dialog ends first, and that also detaches; the detach at the end repeats
        // it.
        _authFragment.dismissDialog();
        
        // if we're now signed in (as opposed to failing to sign in), it makes sense to dismiss
        if (_libraryModel.isSignedIn()) {
            _authFragment.dismiss();
        // if our authentication attempt failed because of a temporary problem, tell the user that and ask them to try again.
        } else if (t instanceof ViewerException && ((ViewerException)t).temporary) {
            _authFragment.showTransientError(_authFragment.getResources().getString(R.string.signin_failed_temporary));
        // otherwise show the general sign-in failure message
        } else {
            _authFragment.showTransientError(_authFragment.getResources().getString(R.string.signin_failed));
        }
        detach();
    }
    
    // = = = = = = = = = = = = = = = = = = = = = LISTENERS = = = = = = = = = = = = = = = = = = = = = = 

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler 
            = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
                // Only a change of currentStateChangingOperation matters; when the new operation
                // is a SignIn, the result handler is added for a single dispatch.
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
                    if (currentOperation instanceof SignIn) {
                        ((SignIn) currentOperation).getWorkDoneSignal().addOnce(_signInDoneHandler);                       
                    }
                }
            }            
        }      
    };

    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {

        @Override
        public void onDispatch(Operation<Void> signInOp) {
            // The throwable is read here, before control moves to the UI thread.
            final Throwable t = signInOp.getThrowable();

            // respondToAuthentication updates views, so it is run on the UI thread via
            // runOnUiThread.
            _authFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    respondToAuthentication(t);
                }
            });
        }
    };
}

/*
 * Shows an indeterminate, cancelable progress spinner with the sign-in message while
 * authentication runs. Cancelling it hands control back to the AuthenticationFragment given to
 * setAuthFragment, which detaches its handler and clears its progress flag.
 */
package com.prilano.sport.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.prilano.sport.R;

public class AuthProgressDialog extends DialogFragment {
    private AuthenticationFragment _fragment = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog =  new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.auth_progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // setAuthFragment must have been called before a cancel can arrive, as
        // AuthenticationFragment does both when it shows the dialog and when it resumes.
        _fragment.cleanupAfterDialog();
    }

    public void setAuthFragment(AuthenticationFragment authenticationFragment) {
        _fragment = authenticationFragment;
    }

}

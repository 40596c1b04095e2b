/*
 * Watches an edited field and, after every text change, tells the authentication fragment to clear
 * the transient error tied to one view ID. It passes itself and its stored message along, so the
 * fragment can match this exact watcher and error; the before- and during-change callbacks do
 * nothing.
 */
package com.prilano.sport.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher
{
	private String _errorText = null;
	private int _myViewId = -1;
	private AuthenticationFragment _authFragment = null;

	public ErrorClearingTextWatcher(AuthenticationFragment authFragment, 
			int myViewId, String errorText)
	{
		_authFragment = authFragment;
		_myViewId = myViewId;
		_errorText = errorText;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// Fires on every edit, not only the first, until the fragment detaches this watcher.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{ }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after)
	{ }
	
	public String getErrorText()
	{
		return _errorText;
	}
}

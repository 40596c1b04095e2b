/*
 * Signals that no network is available, always with the NETWORK_UNAVAILABLE code and an empty
 * message, and shows the network unavailable statement to the user.
 */
package com.prilano.sport.library.operation.exceptions;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException
{
   private static final long serialVersionUID = 1L;

   public NetworkUnavailableException()
   {
      super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
   }

   @Override
   public String getUserFacingErrorMessage()
   {
      return MainApplication.getResourceString(R.string.network_unavailable_statement);
   }
}

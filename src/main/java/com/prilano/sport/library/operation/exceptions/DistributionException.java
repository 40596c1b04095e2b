/*
 * Describes a failed distribution request, keeping the URL and response code both in the message
 * and as fields, and picks the user-facing text by error code.
 */
package com.prilano.sport.library.operation.exceptions;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException
{
   private static final long serialVersionUID = 1L;
   private final URL _url;
   private final int _responseCode;

   public DistributionException(ViewerExceptionCode code, String msgPrefix, Throwable throwable, URL url, int responseCode)
   {
      // Example: prefix "Fetch failed. ", a null URL and code 404 give "Fetch failed. URL:
      // Unknown, ResponseCode: 404"; no separator is added after the prefix.
      super(code, msgPrefix + "URL: " + (url != null ? url.toString() : "Unknown") + ", ResponseCode: " + responseCode, throwable);
      _url = url;
      _responseCode = responseCode;
   }

   public int getResponseCode()
   {
      return _responseCode;
   }

   @Override
   public String getUserFacingErrorMessage()
   {
      String errorMsg;

      switch (getErrorCode())
      {
         case INVALID_TICKET:
            // INVALID_TICKET is the only code with its own text; any other code gets the string
            // looked up by the literal number below.
            errorMsg = MainApplication.getResourceString(R.string.ticket_error_toast);
            break;
         default:
            errorMsg = MainApplication.getResourceString(2131296307);
      }

      return errorMsg;
   }
}

/*
 * Signals that metadata could not be retrieved. The code defaults to UNKNOWN_ERROR and the message
 * is empty. The user sees the fulfillment error toast whatever the code.
 */
package com.prilano.sport.library.operation.exceptions;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException
{
   private static final long serialVersionUID = 1L;

   public MetadataRetrievalFailedException(ViewerExceptionCode code)
   {
      super(code, "");
   }

   public MetadataRetrievalFailedException()
   {
      this(ViewerExceptionCode.UNKNOWN_ERROR);
   }

   @Override
   public String getUserFacingErrorMessage()
   {
      return MainApplication.getResourceString(R.string.fulfillment_error_toast);
   }

}

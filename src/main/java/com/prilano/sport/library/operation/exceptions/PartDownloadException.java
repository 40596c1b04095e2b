/*
 * Reports a failed part download with a code and a message, with or without a cause;
 * SectionDownloadException reads its code to classify the failure.
 */
package com.prilano.sport.library.operation.exceptions;

import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;

public class PartDownloadException extends ViewerException
{
   private static final long serialVersionUID = 1L;

   public PartDownloadException(ViewerExceptionCode code, String errorMessage, Throwable e)
   {
      super(code, errorMessage, e);
   }

   public PartDownloadException(ViewerExceptionCode code, String errorMessage)
   {
      super(code, errorMessage);
   }
}

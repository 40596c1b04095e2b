/*
 * A plain ViewerException for operation failures, taking a code and a message but no cause.
 */
package com.prilano.sport.library.operation.exceptions;

import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;

public class OperationException extends ViewerException
{
   private static final long serialVersionUID = 1L;

   public OperationException(ViewerExceptionCode code, String msg)
   {
      super(code, msg);
   }
}

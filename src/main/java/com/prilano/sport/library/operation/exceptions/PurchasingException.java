package com.prilano.sport.library.operation.exceptions;

import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;

/**
 * The code is always PURCHASING_EXCEPTION.
 */
public class PurchasingException extends ViewerException
{
   private static final long serialVersionUID = 1L;

   private final int _alertMessageId;

   /**
    * An alert id of 0 means there is no override message.
    */
   public PurchasingException(String msg)
   {
      this(msg, 0);
   }

   public PurchasingException(String msg, int alertMessageId)
   {
      // A null message is replaced so the detail text is never null.
      super(ViewerExceptionCode.PURCHASING_EXCEPTION, (msg == null ? "Unknown purchasing exception" : msg));
      _alertMessageId = alertMessageId;
   }

   /**
    * The Alert message meant to override purchasing exception UI messages in the UI class.
    * @return the alert message resource id, or 0 if none was given
    */
   public int getAlertMessageId()
   {
      return _alertMessageId;
   }
}

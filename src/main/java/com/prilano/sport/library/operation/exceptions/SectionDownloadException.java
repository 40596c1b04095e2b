/*
 * Combines the failures collected while downloading a section into one exception. Its code is
 * chosen from the list by getDominantCauseError, a single failure becomes the cause, and several
 * failures are printed after the main stack trace. The chosen code then selects the message shown
 * to the user. DistributionException counts as a fulfillment error, and PartDownloadException
 * codes are mapped one by one.
 */
package com.prilano.sport.library.operation.exceptions;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SectionDownloadException extends ViewerException
{
   private static final long serialVersionUID = 1L;
   /**
    * Held so printStackTrace can list each collected failure.
    */
   private final List<Throwable> _throwables;

   /**
    * throwables must not be null, because the cause expression calls size() on it, although
    * getDominantCauseError itself accepts null. An empty list gives UNKNOWN_ERROR and no cause.
    */
   public SectionDownloadException(String message, List<Throwable> throwables)
   {
      // If there was only one throwable, then use it as the cause in the exception
      super(getDominantCauseError(throwables), message, throwables.size() == 1 ? throwables.iterator().next() : null);
      _throwables = throwables;
   }

   @Override
   public void printStackTrace(PrintStream s)
   {
      super.printStackTrace(s);

      // A single failure is already printed by super as the cause, so the extra listing starts at
      // two.
      if (_throwables.size() > 1)
      {
         for (Throwable t : _throwables)
         {
            s.append("\tSuppressed: ");
            t.printStackTrace(s);
         }
      }
   }

   @Override
   public void printStackTrace(PrintWriter s)
   {
      super.printStackTrace(s);

      if (_throwables.size() > 1)
      {
         for (Throwable t : _throwables)
         {
            s.append("\tSuppressed: ");
            t.printStackTrace(s);
         }
      }
   }

   /**
    * FULFILLMENT_ERROR and any unlisted code share the fulfillment toast, so UNKNOWN_ERROR shows
    * it too; SD_FILESYSTEM_ERROR uses the external storage toast.
    */
   @Override
   public String getUserFacingErrorMessage()
   {
      String errorMsg;
      switch (getErrorCode())
      {
         case NETWORK_UNAVAILABLE:
            errorMsg = MainApplication.getResourceString(R.string.network_unavailable_statement);
            break;
         case INVALID_MD5:
            errorMsg = MainApplication.getResourceString(R.string.download_error_statement);
            break;
         case SD_FILESYSTEM_ERROR:
            errorMsg = MainApplication.getResourceString(R.string.external_storage_error_toast);
            break;
         case NO_FREE_DISK_SPACE:
            errorMsg = MainApplication.getResourceString(R.string.not_enough_free_disk_space_to_download_error_toast);
            break;
         case FULFILLMENT_ERROR:
            errorMsg = MainApplication.getResourceString(R.string.fulfillment_error_toast);
            break;
         case ENTITLEMENT_ERROR:
            errorMsg = MainApplication.getResourceString(R.string.entitlement_verification_failed_error_toast);
            break;
         default:
            errorMsg = MainApplication.getResourceString(R.string.fulfillment_error_toast);
      }

      return errorMsg;
   }

   /**
    * Maps one failure to a coarse code. DistributionException is always FULFILLMENT_ERROR, the
    * three file and extraction codes of PartDownloadException collapse to SD_FILESYSTEM_ERROR, and
    * any other type or code becomes UNKNOWN_ERROR.
    */
   private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t)
   {
      ViewerExceptionCode dominantCauseOfError;
      if (t instanceof DistributionException)
      {
         dominantCauseOfError = ViewerExceptionCode.FULFILLMENT_ERROR;
      }
      else if (t instanceof PartDownloadException)
      {
         switch (((PartDownloadException) t).getErrorCode())
         {
            case NETWORK_UNAVAILABLE:
               dominantCauseOfError = ViewerExceptionCode.NETWORK_UNAVAILABLE;
               break;
            case INVALID_MD5:
               dominantCauseOfError = ViewerExceptionCode.INVALID_MD5;
               break;
            case EXTRACTION_EXCEPTION:
            case INTERNAL_FILESYSTEM_EXCEPTION:
            case SD_FILESYSTEM_ERROR:
               dominantCauseOfError = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
               break;
            default:
               dominantCauseOfError = ViewerExceptionCode.UNKNOWN_ERROR;
         }
      }
      else
      {
         dominantCauseOfError = ViewerExceptionCode.UNKNOWN_ERROR;
      }

      return dominantCauseOfError;
   }

   /**
    * @param throwables the throwables collected while downloading
    * @return ViewerExceptionCode based on majority error on some throwables. If any of the throwables maps to SD_FILESYSTEM_ERROR, that is returned as dominant.
    */
   public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables)
   {
      ViewerExceptionCode errorCode;
      if (throwables == null || throwables.size() == 0)
      {
         errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
      }
      else if (throwables.size() == 1)
      {
         // A single failure is mapped directly, so only this path can return INVALID_MD5; with
         // several failures, INVALID_MD5 is counted as unknown.
         errorCode = getErrorCodeFromThrowable(throwables.get(0));
      }
      else
      {
         int networkErrorCount = 0, fulfillmentErrorCount = 0, unknownErrorCount = 0;
         Collection<ViewerExceptionCode> dominantErrors = new ArrayList<ViewerExceptionCode>();
         for (Throwable t : throwables)
         {
            // Any storage failure wins outright and stops the scan, whatever the other failures
            // are.
            if (getErrorCodeFromThrowable(t) == ViewerExceptionCode.SD_FILESYSTEM_ERROR)
            {
               return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
            }
            else
            {
               dominantErrors.add(getErrorCodeFromThrowable(t));
            }
         }
         for (ViewerExceptionCode code : dominantErrors)
         {
            switch (code)
            {
               case NETWORK_UNAVAILABLE:
                  networkErrorCount++;
                  break;
               case FULFILLMENT_ERROR:
                  fulfillmentErrorCount++;
                  break;
               case UNKNOWN_ERROR:
                  unknownErrorCount++;
                  break;
               default:
                  unknownErrorCount++;
            }
         }

         // Example with four failures: halfSize is 2 and thirdOfSize is 2, so two network and two
         // fulfillment errors pass no majority test but meet the one-third test and give
         // NETWORK_UNAVAILABLE. With five failures, three network errors exceed halfSize 2 and win
         // outright.
         int halfSize = (int) Math.floor((double) throwables.size() / 2.0);
         int thirdOfSize = (int) Math.ceil((double) throwables.size() / 3.0);
         // Check majority and if the majority does not exist check network errors and fulfillment errors
         if (networkErrorCount > halfSize)
         {
            errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
         }
         else if (unknownErrorCount > halfSize)
         {
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
         }
         else if (fulfillmentErrorCount > halfSize)
         {
            errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
         }
         else if (networkErrorCount >= thirdOfSize && fulfillmentErrorCount >= thirdOfSize)
         {
            errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
         }
         else
         {
            // Reached when no kind has a strict majority and network and fulfillment do not each
            // reach a third, for example six failures with three network and three unknown.
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
         }
      }

      return errorCode;
   }
}

/*
 * Carries a folio download failure code and maps it to a user-facing message, with each of seven
 * listed codes selecting its own string resource.
 */
package com.prilano.sport.library.operation.exceptions;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException
{
   private static final long serialVersionUID = 1L;

   /**
    * The constructor takes no cause, so the exception chain starts here.
    */
   public FolioDownloadException(ViewerExceptionCode code, String errorMessage)
   {
      super(code, errorMessage);
   }

   @Override
   public String getUserFacingErrorMessage()
   {
      // Starts as null and stays null for any code not listed below, so callers get null rather
      // than a fallback message.
      String errorMsg = null;

      switch (getErrorCode())
      {
         case DOWNLOAD_VERIFICATION_FAILED:
            // Download verification failures share the fulfillment toast used by
            // MetadataRetrievalFailedException.
            errorMsg = MainApplication.getResourceString(R.string.fulfillment_error_toast);
            break;
         case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
            errorMsg = MainApplication.getResourceString(R.string.not_enough_free_disk_space_to_download_error_toast);
            break;
         case ENTITLEMENT_VERIFICATION_FAILED:
            errorMsg = MainApplication.getResourceString(R.string.entitlement_verification_failed_error_toast);
            break;
         case SD_FILESYSTEM_ERROR:
            errorMsg = MainApplication.getResourceString(R.string.storage_error_toast);
            break;
         case EXTERNAL_STORAGE_ERROR:
            errorMsg = MainApplication.getResourceString(R.string.external_storage_error_toast);
            break;
         case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
            errorMsg = MainApplication.getResourceString(R.string.folio_format_version_not_supported_statement);
            break;
         case APP_VERSION_NOT_SUPPORTED:
            errorMsg = MainApplication.getResourceString(R.string.app_version_not_supported);
            break;
            default:
      }

      return errorMsg;
   }

}

/*
 * Marks a failed manifest fetch. It reuses the metadata failure's empty message and fulfillment
 * toast, and defaults to UNKNOWN_ERROR when no code is given.
 */
package com.prilano.sport.library.operation.exceptions;

import com.prilano.sport.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
   private static final long serialVersionUID = 1L;

   public ManifestRetrievalFailedException(ViewerExceptionCode code)
   {
      super(code);
   }

   public ManifestRetrievalFailedException()
   {
      this(ViewerExceptionCode.UNKNOWN_ERROR);
   }
}

/*
 * Checked exception for folio processing failures; each constructor logs the message or the cause
 * under the folio processing category, so every instance is logged even if it is later caught.
 */
package com.prilano.sport.foliomodel.parser;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception {

	private static final long serialVersionUID = -857706129862830410L;

	public FolioReaderException(String exceptionMessage) {
		super(exceptionMessage);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, exceptionMessage);
	}

	public FolioReaderException(Throwable cause) {
		super(cause);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, cause);
	}

}

/*
 * Checked exception for distribution parsing failures. Each constructor writes an error to the
 * DISTRIBUTION log category immediately, so every instance is logged once even if it is never
 * thrown.
 */
package com.prilano.sport.distribution;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

/**
 * Exception for distribution parsing errors; logs itself when created.
 */
public class DistributionParserException extends Exception
{
	private static final long serialVersionUID = 3086534210562855238L;

	public DistributionParserException(String detailMessage) 
	{
		super(detailMessage);
		DpsLog.e( DpsLogCategory.DISTRIBUTION, detailMessage );
	}

	public DistributionParserException(Throwable throwable) 
	{
		super(throwable);
		// The Throwable-only overload logs an empty message with the cause's stack trace.
		DpsLog.e( DpsLogCategory.DISTRIBUTION, throwable );
	}
}

/*
 * A checked exception whose only constructor wraps a cause and takes no separate message.
 */
package com.prilano.sport.configuration.exceptions;

public class ConfigParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigParserException(Throwable cause) {
		super(cause);
	}
}

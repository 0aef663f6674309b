/*
 * Checked exception that wraps the cause of a failed remote call or carries a plain error message.
 */
package com.braterio.logfaces.api;

/**
 * Exception thrown from the remote calls
 */
public class LogFacesException extends Exception {

	private static final long serialVersionUID = -6059063738020040253L;

	public LogFacesException(Throwable cause) {
		super(cause);
	}

	public LogFacesException(String message) {
		super(message);
	}
}

/*
 * Records one error occurrence as an ErrorType plus the wall-clock time it was created, keeping
 * only the message of an exception rather than the exception itself.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.config.LfsConstants;

import java.util.Date;

/**
 * 
 * Holds the last error, either a known error type or an exception
 * 
 */
public class LastError {
	
	private ErrorType type;
	private String thrown;
	private long time;
	
	public LastError(ErrorType type) {
		this.type = type;
		time = System.currentTimeMillis();
	}
	
	public LastError(Throwable thrown) {
		this.type = ErrorType.EXCEPTION;
		this.thrown = thrown.getMessage();
		time = System.currentTimeMillis();
	}
	
	public ErrorType getErrorType() {
		return type;
	}
	
	public int getCode() {
		return type.code;
	}
	
	/**
	 * For EXCEPTION the text is the exception message, or an empty string if it had none;
	 * otherwise it is the type's fixed message.
	 */
	public String getText() {
		if(ErrorType.EXCEPTION == type) {
			return getThrown();
		}
		return type.message;
	}
	
	public String getTimeStamp() {
		return LfsConstants.DATE_TIME_FORMAT.format(new Date(time));
	}

    public String getThrown() {
        return thrown == null ? "" : thrown;
    }
}

/*
 * Records one server error, either a predefined ErrorType, whose code and message come from the
 * enum, or an exception whose message becomes the text, together with its creation time in epoch
 * milliseconds.
 */
package com.braterio.logfaces.server.util;

import java.util.Date;

import com.braterio.logfaces.server.conf.ServerConstants;

public class LastError {

	private String thrown;
	private ErrorType type;
	private long time;

	public LastError(ErrorType type) {
		this.type = type;
		this.time = System.currentTimeMillis();
	}
	
	public LastError(Throwable thr) {
		this.type = ErrorType.EXCEPTION;
		this.thrown = thr.getMessage();
		this.time = System.currentTimeMillis();
	}
	
	public ErrorType getErrorType() {
		return this.type;
	}
	
	public int getCode() {
		return type.code;
	}
	
	public String getText() {
		// Exception errors report the thrown message, or an empty string when it is null; other
		// types report the enum's fixed message.
		return ErrorType.EXCEPTION == type ? getThrown() : type.message;
	}
	
	public String getTimeStamp() {
		return ServerConstants.TIMESTAMP_FORMAT.format(new Date(time));
	}
	
	public String getThrown() {
		return thrown == null ? "" : thrown;
	}
}

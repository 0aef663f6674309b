/*
 * Fixed catalogue of error conditions, each pairing a numeric code with a fixed message; LastError
 * reads both fields directly from the same package. Codes are grouped by hundreds: 1–5 for general
 * system conditions, the 100s for the database, the 200s for network receivers and routing, the
 * 300s for scheduled jobs and mail, and 400 for triggers.
 */
package com.braterio.logfaces.server.util;

/**
 * 
 * Enumeration of error types
 * 
 */
public enum ErrorType {

	/**
	 * For this constant LastError returns the thrown exception's message as text, not the message
	 * given here.
	 */
	EXCEPTION(1, "exception"),
	
	SYS_LOW_MEMORY(2, "free jvm memory is low"),
	LICENSE_INVALID(3, "invalid or corrupt license"),
	LICENSE_EXPIRED(4, "trial license is expired, system terminates"), 
	TOO_MANY_THREADS(5, "number of running threads is too high"),
	
	DB_INIT_FAILED(100, "failed to initialize database, running in router mode"),
	DB_PERSPECTIVE_DOWN(101, "database perspective is down, recovery started"),
	DB_PERSPECTIVE_RECOVER(102, "failed to recover database perspective"),
	DB_COMMIT_FAILED(103, "failed to commit data"), 
	DB_COMPRESS_FAILED(104, "failed to compress database during mainenance"),
	DB_INDEX_DROP_FAILED(105, "failed to drop indexes during mainenance"),
	DB_INDEX_BUILD_FAILED(106, "failed to build indexes during mainenance"),
	DB_ROLL_FAILED(107, "failed to roll data"),
	DB_QUERY_FAILED(108, "failed to serve user query"),
	DB_IMPORT_FAILED(109, "failed to import data"),
	DB_REPO_CLEAN_FAILED(110, "failed to remove repository data"),
	DB_REPO_GET_FAILED(111, "failed getting repository data"),
	DB_RECOVERY_ATTEMPT_FAILED(112, "database reconnection attempt failed"),
	DB_RECOVERY_FAILED(113, "database recovery failed"),
	DB_RECOVERY_OK(114, "database connection recovered"),
	
	NET_HUB_INIT(200, "unable to initialize receivers hub"),
	NET_RECEIVER_INIT(201, "unable to initialize receiver"),
	NET_ROUTE_FAILED(202, "failed to route (dispatch) event"),
	
	JOB_FAILED_MAIL(300, "failed sending email notification"),	
	JOB_FAILED_SCHEDULE(301, "failed scheduling system jobs"),
	
	TRIGGER_FAILED_FIRE(400, "failed firing trigger notification"),
	
	;
	
	/**
	 * Package-private with no getters, so they are read only from inside this package, as
	 * LastError does.
	 */
	int code;
	String message;
	
	private ErrorType(int code, String message) {
		this.code = code;
		this.message = message;
	}	
}

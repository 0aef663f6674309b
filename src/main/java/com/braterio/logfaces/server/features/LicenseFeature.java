/*
 * Features a license can enable, each with a numeric code; LicenseService fills its set from
 * these.
 */
package com.braterio.logfaces.server.features;

public enum LicenseFeature {
	UNKNOWN(-1),
	DATABASE(1),
	EXTERNAL_DATABASE(2),
	MULTIDAY_DATABASE(3),
	REPORTING(4),
	REMOTING(5),
	MULTIUSER(6),
	APIUSER(7),
	SECURITY(8),
	TRIGGERS(9),
	PAIRING(10),
	BOUNCERS(11),
	;

	int code;

	LicenseFeature(int code) {
		this.code = code;
	}

}

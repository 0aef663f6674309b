/*
 * License kinds, each with a numeric code, plus a case-insensitive lookup from the licenseType
 * text stored in a license.
 */
package com.braterio.logfaces.server.features;

public enum LicenseType {
	unknown(-1), trial(1), personal(2), enterprise(5), oem(6), community(7), site(8), globalsite(9), developer(10);

	int code;

	LicenseType(int iCode) {
		code = iCode;
	}

	/**
	 * Null or text that matches no name, such as "trial " with a trailing space, yields unknown,
	 * while "TRIAL" yields trial.
	 */
	public static LicenseType fromName(String licName) {
		if (licName == null) {
			return LicenseType.unknown;
		}
		if (licName.compareToIgnoreCase("trial") == 0) {
			return LicenseType.trial;
		}
		if (licName.compareToIgnoreCase("personal") == 0) {
			return LicenseType.personal;
		}
		if (licName.compareToIgnoreCase("enterprise") == 0) {
			return LicenseType.enterprise;
		}
		if (licName.compareToIgnoreCase("oem") == 0) {
			return LicenseType.oem;
		}
		if (licName.compareToIgnoreCase("community") == 0) {
			return LicenseType.community;
		}
		if (licName.compareToIgnoreCase("site") == 0) {
			return LicenseType.site;
		}
		if (licName.compareToIgnoreCase("globalsite") == 0) {
			return LicenseType.globalsite;
		}
		if (licName.compareToIgnoreCase("developer") == 0) {
			return LicenseType.developer;
		}

		return LicenseType.unknown;
	}
}

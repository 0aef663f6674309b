/*
 * Maps license names to enum constants, each holding a numeric type code.
 */
package com.braterio.logfaces.server.lic;

public enum LicenseType {
	unknown(-1),
	trial(1),
	personal(2),
	enterprise(5),
	oem(6),
	community(7),
	site(8),
	;
	
	/**
	 * Codes are not consecutive, for example personal is 2 and enterprise is 5.
	 */
	int type;

	LicenseType(int type) {
		this.type = type;
	}
	
	/**
	 * Matching ignores case but not spaces, so "Site" gives site while " site", null or any other
	 * name gives unknown.
	 */
	public static LicenseType toLicenseType(String typeStr) {
		if(typeStr==null) {
			return unknown;
		}
		if(typeStr.compareToIgnoreCase("trial")==0) return trial;
		if(typeStr.compareToIgnoreCase("personal")==0) return personal;
		if(typeStr.compareToIgnoreCase("enterprise")==0) return enterprise;
		if(typeStr.compareToIgnoreCase("oem")==0) return oem;
		if(typeStr.compareToIgnoreCase("community")==0) return community;
		if(typeStr.compareToIgnoreCase("site")==0) return site;
		return unknown;
	}

}

package com.braterio.logfaces.server.license;

/**
 * Computed by LicenseService.getLicenseStatus from the maintenance plan date.
 */
public enum LicenseStatus {
	OK,      // valid license
	WARN,    // up to 31 days to expiry
	EXPIRED; // expired one
}

/*
 * Implements the license library's free-trial parameters. It builds trial content whose holder is
 * CN=evaluation, issued now, with licenseType trial, lasting 10 days. Eligibility depends on a
 * system property and a user-root preference, and removeFTPEligibility sets that preference so
 * later checks fail. The trial key store comes from FileKeyStoreParam, while regular licenses use
 * LicenseKeyStoreParam and LicenseCipherParam.
 */
package com.braterio.logfaces.server.features;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.ftp.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.util.Date;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

class FtpLicenseParam extends Object implements LicenseParam {

	final LicenseHelper helper;

	FtpLicenseParam(LicenseHelper __licenseHelper) {
		helper = __licenseHelper;
	}

	public LicenseContent createFTPLicenseContent() {
		LicenseContent content = new LicenseContent();

		// LicenseHelper.getLicenseType reads the licenseType extra set below, so this content maps
		// to LicenseType.trial.
		content.setHolder(new X500Principal("CN=evaluation"));
		content.setIssued(new Date());

		Properties extra = new Properties();
		extra.setProperty("licenseType", LicenseType.trial.toString());

		content.setExtra(extra);
		return content;
	}

	public void ftpGranted(LicenseContent content) {
	}

	public int getFTPDays() {
		return 10;
	}

	public KeyStoreParam getFTPKeyStoreParam() {
		return (new FileKeyStoreParam(helper));
	}

	/**
	 * Not eligible once the property named by LicenseHelper.propertyKey is non-empty, or once the
	 * user-root preference under LicenseHelper.preferenceKey holds any value.
	 */
	public boolean isFTPEligible() {
		if (!System.getProperty(LicenseHelper.propertyKey, "").isEmpty()) {
			return false;
		}

		if (!Preferences.userRoot().get(LicenseHelper.preferenceKey, "").equals("")) {
			return false;
		}

		return true;
	}

	public void removeFTPEligibility() {
		// Stores the current time in milliseconds, which is non-empty, so isFTPEligible returns
		// false from then on.
		Preferences.userRoot().put(LicenseHelper.preferenceKey, "" + System.currentTimeMillis());
	}

	public String getSubject() {
		return new ObfuscatedString(new long[] { 6291872870570680018L, 1973023251970324176L }).toString();
	}

	/**
	 * This is the package node for LicenseHelper, not the user root node that the eligibility
	 * marker above uses.
	 */
	public Preferences getPreferences() {
		return (Preferences.userNodeForPackage(LicenseHelper.class));
	}

	public KeyStoreParam getKeyStoreParam() {
		return (new LicenseKeyStoreParam(helper));
	}

	public CipherParam getCipherParam() {
		return (new LicenseCipherParam(helper));
	}
}

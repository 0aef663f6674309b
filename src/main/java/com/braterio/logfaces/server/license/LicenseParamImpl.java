/*
 * Supplies the licensing library with its settings: trial license content, trial length, keystore
 * and cipher parameters, the subject and where trial eligibility is recorded. Each parameter
 * object it returns is given the same handler.
 */
package com.braterio.logfaces.server.license;

import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.ftp.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.util.Properties;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

class LicenseParamImpl implements LicenseParam {

  final LicenseHandler licenseSupport;

  LicenseParamImpl(LicenseHandler licenseSupport) {
    this.licenseSupport = licenseSupport;
  }
  
  /**
   * Builds a trial license for holder CN=evaluation, issued at the current time. Its licenseType
   * property is set to trial, which is the value LicenseService reads for the type.
   */
  public LicenseContent createFTPLicenseContent() {
    LicenseContent lic = new LicenseContent();
    lic.setHolder(new X500Principal("CN=evaluation"));
    lic.setIssued(new java.util.Date());
    Properties pr = new Properties();
    pr.setProperty("licenseType", LicenseType.trial.toString());
    lic.setExtra(pr);
    return lic;
  }

  public void ftpGranted(LicenseContent licenseContent) {
  }

  public int getFTPDays() {
    // A granted trial lasts 30 days.
    return 30;
  }

  public KeyStoreParam getFTPKeyStoreParam() {
    return new FtpKeyStoreParam(licenseSupport);
  }

  /**
   * Eligible only while the system-root preference under preferenceKey is unset or empty. After
   * removeFTPEligibility stores the current time in milliseconds there, this returns false.
   */
  public boolean isFTPEligible() {
		return Preferences.systemRoot().get(LicenseHandler.preferenceKey, "").equals("");
  }

  public void removeFTPEligibility() {
		Preferences.systemRoot().put(LicenseHandler.preferenceKey, "" + System.currentTimeMillis());
  }

  public String getSubject() {
    return new ObfuscatedString(new long[]{6291872870570680018L, 1973023251970324176L}).toString();
  }

  /**
   * Unlike the eligibility flag, which lives in the system root, this returns the user preferences
   * node for the LicenseHandler package.
   */
  public Preferences getPreferences() {
			return Preferences
			.userNodeForPackage(LicenseHandler.class);
		}

  public KeyStoreParam getKeyStoreParam() {
    return new MainKeyStoreParam(licenseSupport);
  }

  public de.schlichtherle.license.CipherParam getCipherParam() {
    return new CipherKeyParam(licenseSupport);
  }

}

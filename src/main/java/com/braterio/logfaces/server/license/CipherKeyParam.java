/*
 * Gives the licensing library the cipher key password, built from a fixed long array; the handler
 * passed in is only stored.
 */
package com.braterio.logfaces.server.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.util.ObfuscatedString;

class CipherKeyParam implements CipherParam {

  final LicenseHandler licenseSupport;

	CipherKeyParam(LicenseHandler licenseSupport) {
    this.licenseSupport = licenseSupport;
  }

  public String getKeyPwd() {
    return new ObfuscatedString(new long[]{-5387810761414982367L, 6649496129779446487L}).toString();
  }
}

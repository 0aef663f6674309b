/*
 * Tells the licensing library where the keystore for the free trial period lives, and which alias
 * and passwords open it.
 */
package com.braterio.logfaces.server.license;

import com.braterio.logfaces.server.config.LfsConstants;

import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class FtpKeyStoreParam implements KeyStoreParam {

  final LicenseHandler licenseSupport;

  FtpKeyStoreParam(LicenseHandler licenseSupport) {
    this.licenseSupport = licenseSupport;
  }
  
  /**
   * The path is lfs.home followed by the configuration directory and /ftp. If no file is there,
   * the FileInputStream constructor throws FileNotFoundException; otherwise the caller receives an
   * open stream and must close it.
   */
  public InputStream getStream() throws IOException {
    String in = System.getProperty("lfs.home") + LfsConstants.CONF_DIR + "/ftp";
    if (in == null) {
      throw new FileNotFoundException("com.braterio.logfaces.config.licenseStore is not specified");
    }
    final InputStream is = new FileInputStream(new File(in));
    if (is == null) {
      throw new FileNotFoundException(in);
    }
    return is;

  }

  public String getAlias() {
    return new ObfuscatedString(new long[]{7170291531820358342L, -7250440230225945923L, 4306340651228214429L}).toString();
  }

  public String getStorePwd() {
    // Uses the same store password array as MainKeyStoreParam; the key password below returns the
    // same value.
    return new ObfuscatedString(new long[]{3633940410360929165L, -8768471576165587521L}).toString();
  }

  public String getKeyPwd() {
    return new ObfuscatedString(new long[]{3633940410360929165L, -8768471576165587521L}).toString();
  }
}

/*
 * Points the licensing library at the main keystore in the configuration directory and gives it
 * the alias and store password.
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

class MainKeyStoreParam implements KeyStoreParam {
  final LicenseHandler licenseSupport;

  MainKeyStoreParam(LicenseHandler licenseSupport) {
    this.licenseSupport = licenseSupport;
  }

  /**
   * Opens lfs.home followed by the configuration directory and /store. A missing file makes the
   * FileInputStream constructor throw FileNotFoundException, and the caller must close the stream
   * it receives.
   */
  public InputStream getStream() throws IOException {
    String in = System.getProperty("lfs.home") + LfsConstants.CONF_DIR + "/store";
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
    return new ObfuscatedString(new long[]{-2370429017662704103L, 2290541973263104350L, 333119893702159546L}).toString();
  }

  public String getStorePwd() {
    return new ObfuscatedString(new long[]{3633940410360929165L, -8768471576165587521L}).toString();
  }

  /**
   * No key password is given for this keystore, unlike the trial keystore; only the alias and
   * store password are supplied.
   */
  public String getKeyPwd() {
    return null;
  }

}

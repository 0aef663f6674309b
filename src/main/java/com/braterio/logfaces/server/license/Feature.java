/*
 * Lists licensable capabilities, each with a fixed integer code; UNKNOWN takes -1, below the
 * positive codes 1 to 10.
 */
package com.braterio.logfaces.server.license;

/**
 * Granted per license type by LicenseManager.updateFeatures.
 */
public enum Feature {
  UNKNOWN(-1), DATABASE(1), EXTERNAL_DATABASE(2), MULTIDAY_DATABASE(3), REPORTING(4),
  REMOTING(5), MULTIUSER(6), APIUSER(7), SECURITY(8), TRIGGERS(9), PAIRING(10);
  Feature(int code) {
    this.code = code;
  }
  int code;
}

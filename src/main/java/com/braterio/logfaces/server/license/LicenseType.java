/*
 * Enumerates license kinds, each with a fixed integer code, and maps a name string to its kind
 * without regard to case.
 */
package com.braterio.logfaces.server.license;

public enum LicenseType {
  /**
   * The codes are not contiguous: 3 and 4 are unused, and unknown carries -1.
   */
  unknown(-1), trial(1), personal(2), enterprise(5), oem(6), community(7), site(8), globalsite(9), developer(10);

  LicenseType(int code) {
    this.code = code;
  }
  int code;

  /**
   * Case-insensitive match on the enum name, so "Enterprise" gives enterprise. Null or unmatched
   * text gives unknown, which checkMaintenance rejects.
   */
  public static LicenseType fromName(String name) {
    if (name == null) {
      return unknown;
    }
    if (name.compareToIgnoreCase("trial") == 0) {
      return trial;
    } else if (name.compareToIgnoreCase("personal") == 0) {
      return personal;
    } else if (name.compareToIgnoreCase("enterprise") == 0) {
      return enterprise;
    } else if (name.compareToIgnoreCase("oem") == 0) {
      return oem;
    } else if (name.compareToIgnoreCase("community") == 0) {
      return community;
    } else if (name.compareToIgnoreCase("site") == 0) {
      return site;
    } else if (name.compareToIgnoreCase("globalsite") == 0) {
      return globalsite;
    } else if (name.compareToIgnoreCase("developer") == 0) {
      return developer;
    }
    // Reached for any text that matches no name exactly, including the empty string or a padded
    // name such as " trial".
    return unknown;
  }

}

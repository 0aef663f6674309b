package com.braterio.logfaces.server.license;

import com.braterio.logfaces.server.util.Revision;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.ftp.LicenseManager;
import de.schlichtherle.util.ObfuscatedString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Every operation builds a new LicenseManager from a fresh LicenseParamImpl; no manager state is
 * kept between calls.
 */
public class LicenseHandler {
  static final String preferenceKey = new ObfuscatedString(new long[]{-2855295881134299202L, 5870089394294564044L}).toString();

  public LicenseHandler() {
  }

  /**
   * Installs the license file: verified, stored as the installed license and returned.
   */
  public LicenseContent readLicenseFile(String filename) throws Exception {
    LicenseParamImpl lp = new LicenseParamImpl(this);
    LicenseManager lm = new LicenseManager(lp);
    LicenseContent lc = lm.install(new File(filename));
    return lc;
  }

  /**
   * Rejects unknown and personal types. The coverage check is skipped when the revision date is 0
   * or the license has no issue date.
   */
  public void checkMaintenance(LicenseContent lic) throws Exception {
    LicenseType type = LicenseType.fromName(((Properties) lic.getExtra()).getProperty("licenseType"));
    if (type == LicenseType.unknown || type == LicenseType.personal) {
      throw new Exception("invalid license");
    }
    java.util.Date iss = lic.getIssued();
    Revision currentRev = Revision.getRevision();
    if (currentRev.getDate() != 0) {
      if (iss != null) {
        // maintenance plan length in months, counted as 31 days each
        long months = Long.parseLong(((Properties) lic.getExtra()).getProperty("maintPlan", "12"));
        // 2678400000 ms is 31 days, so the default 12 months gives 32140800000 ms, which is 372
        // days after issue. A maintPlan value that is not a number throws NumberFormatException.
        if (iss.getTime() + months * 2678400000l < currentRev.getDate()) {
          throw new Exception("This license maintenance coverage is expired. For using v" +
              currentRev + " or higher please consider upgrading for new maintenance plan or downgrade to the previous version. Go to http://www.vendor.example to request an update plan.");
        }
      }
    }
  }

  public LicenseContent loadDefault() throws Exception {
    LicenseParamImpl lp = new LicenseParamImpl(this);
    // A valid signature is not enough; the maintenance check must also pass for this build.
    LicenseContent lic = new LicenseManager(lp).verify();
    checkMaintenance(lic);
    return lic;
  }

  public LicenseContent verifyLicenseData(byte[] data) throws Exception {
    LicenseParamImpl lp = new LicenseParamImpl(this);
    LicenseContent lic = new LicenseManager(lp).verify(data);
    checkMaintenance(lic);
    return lic;
  }

  public LicenseContent verifyLicenseFile(String filename) throws Exception {
    // Reads the whole file, then applies the same verification as verifyLicenseData.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    InputStream is = new FileInputStream(new File(filename));
    while (true) {
      int b;
      b = is.read();
      if (b == -1) {
        break;
      }
      baos.write(b);
    }
    return verifyLicenseData(baos.toByteArray());
  }

  public void uninstall2() throws Exception {
    LicenseParamImpl lp = new LicenseParamImpl(this);
    new LicenseManager(lp).uninstall();
  }

  public LicenseType getLicenseType(LicenseContent license) {
    if (license == null) {
      return LicenseType.unknown;
    }
    return LicenseType.fromName(((Properties)license.getExtra()).getProperty("licenseType"));
  }

  public boolean isTrial(LicenseContent license) {
    return getLicenseType(license) == LicenseType.trial;
  }

  /**
   * Missing nofClients means no limit; a non-number value, a null license or a non-Properties
   * extra gives 0.
   */
  public int getMaxClients(LicenseContent license) {
    try {
      String s = ((Properties)license.getExtra()).getProperty("nofClients");
      if (s == null) {
        return Integer.MAX_VALUE;
      }
      return Integer.parseInt(s);
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Same rules as getMaxClients, applied to nofApplications.
   */
  public int getMaxApplications(LicenseContent license) {
    try {
      String s = ((Properties)license.getExtra()).getProperty("nofApplications");
      if (s == null) {
        return Integer.MAX_VALUE;
      }
      return Integer.parseInt(s);
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Same rules as getMaxClients, applied to inflow (MB).
   */
  public int getMaxUsers(LicenseContent license) {
    try {
      String s = ((Properties)license.getExtra()).getProperty("inflow");
      if (s == null) {
        return Integer.MAX_VALUE;
      }
      return Integer.parseInt(s);
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * A license is valid while present, not past its end date and covering this build's
   * maintenance.
   */
  public boolean checkValid(LicenseContent license) {
    if (license == null) {
      return false;
    }
    if (license.getNotAfter() != null && license.getNotAfter().getTime() < System.currentTimeMillis()) {
      return false;
    }
    try {
      checkMaintenance(license);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Trial uses notAfter; other types use the issue date plus maintPlan months (default 12).
   * Calendar rolls month overflow into the year, so March plus 12 gives March of the next year.
   * Any failure, including a null license, returns the epoch, which callers read as "no plan".
   */
  public Date getMaintenanceDate(LicenseContent license) {
    Calendar c = Calendar.getInstance();
    try {
      if (isTrial(license)) {
        c.setTime(license.getNotAfter());
      } else {
        int months = Integer.parseInt(((Properties)license.getExtra()).getProperty("maintPlan", "12"));
        c.setTime(license.getIssued());
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) + months);
      }
      return c.getTime();
    } catch (Exception ex) {
      return new Date(0);
    }
  }

}

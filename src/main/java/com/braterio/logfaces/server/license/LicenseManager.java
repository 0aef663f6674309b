/*
 * Keeps the single license the server runs under and the features it grants. The license comes
 * from loadLicense (a ".lic" file in the conf directory, else the installed default), from a file
 * path via installLicense or installLicenseFile, or from raw bytes via installLicenseData. Each
 * path has the handler verify and read it, stores the content and rebuilds the feature set from
 * its type. Limits, validity, maintenance date and status are asked of the handler using the
 * stored content, so they follow whichever load or install last succeeded.
 */
package com.braterio.logfaces.server.license;

import de.schlichtherle.license.LicenseContent;

import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.util.FileLister;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManager {
 private static LicenseManager instance;
 /**
  * Does all verifying and reading of license data and answers every query about a license; this
  * class hands it the stored content.
  */
 private LicenseHandler handler = new LicenseHandler();
 /**
  * Null until a load or install succeeds; query methods pass it to the handler as it is.
  */
 private LicenseContent license;
 /**
  * Feature constants granted by the current license type; empty until updateFeatures runs.
  */
 private Set features = new HashSet(); 
 private static Logger log = LogManager.getLogger(LicenseManager.class.getName());

 private LicenseManager() {
 }

 public static LicenseManager getInstance() {
  if (instance == null) {
   instance = new LicenseManager();
  }
  return instance;
 }

 public void loadLicense() throws Exception {
  try {
    IOFileFilter filter = FileFilterUtils.and(FileFilterUtils.fileFileFilter(), FileFilterUtils.suffixFileFilter(".lic"));
    // Only regular files ending in ".lic" in the conf directory count. When several exist, the
    // first in the returned list is installed and the rest are ignored.
    List files = new FileLister().listFiles(EnvironmentPaths.getConfDir(), filter);
    // Without a ".lic" file, the installed license is verified. A missing or invalid license
    // throws, so the caller keeps the engine down.
    if (files.isEmpty())
     this.license = handler.loadDefault();
    else
     installLicenseFile(((File) files.get(0)).getCanonicalPath());

  } catch(Exception ex) {
   // Logged, then rethrown unchanged, so the caller sees the original failure.
   log.warn("unable to verify license presence or validity");

   throw ex;
  }
  // Features are rebuilt from the license just loaded.
  updateFeatures();
 }

 /**
  *  Rebuilds the set of supported features from the license type. 
  */
 private void updateFeatures() {
  // Cleared first so that a license of a lesser type drops features granted by the previous one.
  this.features.clear();

  switch (getLicenseType()) {
  // Developer licenses lack external database, reporting, triggers, security, API user and
  // pairing.
  case developer:
   this.features.add(Feature.DATABASE);
   this.features.add(Feature.MULTIDAY_DATABASE);
   this.features.add(Feature.REMOTING);
   this.features.add(Feature.MULTIUSER);
   break;

  case trial:
  // Only these four types also grant PAIRING.
  case oem:
  case site:
  case globalsite:
   this.features.add(Feature.DATABASE);
   this.features.add(Feature.EXTERNAL_DATABASE);
   this.features.add(Feature.MULTIDAY_DATABASE);
   this.features.add(Feature.REPORTING);
   this.features.add(Feature.TRIGGERS);
   this.features.add(Feature.REMOTING);
   this.features.add(Feature.MULTIUSER);
   this.features.add(Feature.SECURITY);
   this.features.add(Feature.APIUSER);
   this.features.add(Feature.PAIRING);
   break;

  case community:
  case enterprise:
   this.features.add(Feature.DATABASE);
   this.features.add(Feature.EXTERNAL_DATABASE);
   this.features.add(Feature.MULTIDAY_DATABASE);
   this.features.add(Feature.REPORTING);
   this.features.add(Feature.TRIGGERS);
   this.features.add(Feature.REMOTING);
   this.features.add(Feature.MULTIUSER);
   this.features.add(Feature.SECURITY);
   this.features.add(Feature.APIUSER);
   break;

  // Any other type leaves the set empty, so supportsFeature returns false for everything.
  default:
   log.warn("unknown license type, all features disabled");
   break;
  }
 }

 /**
  * Logs the license summary and each granted feature; only installLicenseData calls it.
  */
 private void logFeatures() {
  log.info(String.format("license info: %n%s", getLicenseInfo()));
  Iterator iter = features.iterator();
  while(iter.hasNext()) {
   log.info("supported feature: "+iter.next());
  }
 }

 /**
  * Re-verifies the installed default license and throws if it fails, but leaves the stored content
  * and features untouched; TrialValidatorJob stops the engine on that throw.
  */
 public void validate() throws Exception {
  handler.loadDefault();
 }

 public String installLicense(File licenseFile)
  throws Exception
 {
  return installLicenseFile(licenseFile.getCanonicalPath());
 }

 /**
  * Installs the license from the file at the given path.
  */
 public String installLicenseFile(String licenseFile)
  throws Exception
 {
  try {
   log.info("installing license from " + licenseFile);

   // Verification comes before reading, so a file that fails it throws before the license or
   // features are replaced.
   handler.verifyLicenseFile(licenseFile);

   this.license = handler.readLicenseFile(licenseFile);
   updateFeatures();

   log.info("license is installed");

   return getLicenseInfo();

  } catch(Throwable ex) {
   log.warn("license file '{}' is not valid, error: {}", licenseFile, ex.getMessage());
   throw new Exception(ex);
  }
 }

 public String installLicenseData(byte[] licenseFileContent)
  throws Exception
 {
  // The bytes are verified first and then written to this file in the working directory, because
  // reading goes through a file path; the finally block deletes it whether the install succeeds or
  // not.
  File tempLicFile = new File("templic.elc");

  try {
   handler.verifyLicenseData(licenseFileContent);

   FileOutputStream fos = new FileOutputStream(tempLicFile);
   fos.write(licenseFileContent);
   fos.flush();
   fos.close();

   log.info("installing license");

   this.license = handler.readLicenseFile(tempLicFile.getPath());
   updateFeatures();
   logFeatures();

   log.info("license is installed");

   return getLicenseInfo();

  } catch(Throwable ex) {
   log.warn(ex);
   throw new Exception(ex);

  } finally {
   tempLicFile.delete();
  }
 }

 public String getLicenseInfo() {
  // Builds aligned lines, each label left-justified in 12 columns; for example, nofClients "25"
  // gives "clients     : 25".
  if (this.license == null) return "license not installed";

  // A missing count reads as 0; both 0 and Integer.MAX_VALUE are shown as "unlimited".
  int nofClients = Integer.parseInt(((Properties)this.license.getExtra()).getProperty("nofClients", "0"));
  int nofApps = Integer.parseInt(((Properties)this.license.getExtra()).getProperty("nofApplications", "0"));
  SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
  String format = "%1$-12s: %2$s%n";

  StringBuffer msg = new StringBuffer();
  msg.append(String.format(format, "uid", ((Properties)this.license.getExtra()).getProperty("id")));
  msg.append(String.format(format, "issued on", sdf.format(this.license.getIssued())));
  msg.append(String.format(format, "licensee", this.license.getHolder()));
  msg.append(String.format(format, "license type", ((Properties)this.license.getExtra()).getProperty("licenseType")));
  msg.append(String.format(format, "valid until", this.license.getNotAfter() == null ? "unlimited" : sdf.format(this.license.getNotAfter())));
  msg.append(String.format(format, "maint plan", sdf.format(getMaintenanceDate())));
  msg.append(String.format(format, "clients", nofClients == 0 || nofClients == Integer.MAX_VALUE ? "unlimited" : Integer.valueOf(nofClients)));
  msg.append(String.format(format, "applications", nofApps == 0 || nofApps == Integer.MAX_VALUE ? "unlimited" : Integer.valueOf(nofApps)));
  return msg.toString();
 }

 public Map getLicenseAttributes() throws Exception {
  // Requires a loaded license. Any failure while building the map, such as a null maintenance date
  // reaching format, is logged and becomes an "invalid license" Exception.
  if (this.license == null) throw new Exception("no license");

  try {
   Map attributes = new HashMap();
   SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

   attributes.put("uid", ((Properties)this.license.getExtra()).getProperty("id"));
   attributes.put("expirationDate", this.license.getNotAfter() == null ? "unlimited" : sdf.format(this.license.getNotAfter()));
   attributes.put("issueDate", sdf.format(this.license.getIssued()));
   attributes.put("maint", sdf.format(getMaintenanceDate()));
   attributes.put("licenseType", ((Properties)this.license.getExtra()).getProperty("licenseType"));
   attributes.put("licenseHolder", this.license.getHolder().toString());

   return attributes;

  } catch(Throwable ex) {
   log.warn("", ex);
   throw new Exception("invalid license");
  }
 }

 /**
  * These queries delegate to the handler with the stored content, which may still be null.
  */
 public LicenseType getLicenseType() {
  return handler.getLicenseType(this.license);
 }

 public boolean isValid() {
  return handler.checkValid(this.license);
 }

 /**
  * Answers from the cached set, so the result reflects the last successful load or install.
  */
 public boolean supportsFeature(Feature feature) {
  return this.features.contains(feature);
 }

 public int getMaxClients() {
  return handler.getMaxClients(this.license);
 }

 public int getMaxApplications() {
  return handler.getMaxApplications(this.license);
 }

 public int getMaxUsers() {
  return handler.getMaxUsers(this.license);
 }

 public Date getMaintenanceDate() {
  return handler.getMaintenanceDate(this.license);
 }

 /**
  * 2678400000 ms is 31 days: a maintenance date 10 days ahead gives WARN, one 40 days ahead gives
  * OK, and a null, past or current date gives EXPIRED.
  */
 public LicenseStatus getLicenseStatus() {
  Date maint = getMaintenanceDate();
  long now = System.currentTimeMillis();
  if ((maint == null) || (maint.getTime() - now <= 0L))
    return LicenseStatus.EXPIRED;
  if (maint.getTime() - now <= 2678400000L)
    return LicenseStatus.WARN;
  else {
   return LicenseStatus.OK;
  }
 }

 public LicenseContent getLicenseContent() {
  return this.license;
 }
}

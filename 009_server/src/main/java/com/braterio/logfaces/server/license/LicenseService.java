/*
 * Keeps the server's one current license and the set of features it turns on. load either installs
 * the license file found at the configured path or verifies the license already installed. Both
 * install overloads check the data, install it through LicenseSupport, store the resulting content
 * and rebuild the feature set. Type, limit and expiry queries pass the stored content to
 * LicenseSupport, while hasFeature reads the feature set. The license field and the feature set
 * are shared state that every successful install replaces.
 */
package com.braterio.logfaces.server.license;

import com.braterio.logfaces.server.config.LfsEnvironment;

import de.schlichtherle.license.LicenseContent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class LicenseService {
  private static LicenseService instance;
  private LicenseSupport licenseSupport = new LicenseSupport();
  private LicenseContent license;
  /**
   * Features granted by the current license; updateFeatures clears and refills it after each load
   * or install, so hasFeature reflects only the latest license.
   */
  private Set features = new HashSet();

  private static Logger logger = Logger.getLogger(LicenseService.class.getName());

  private LicenseService() {
  }

  public static LicenseService getInstance() {
    if (instance == null) {
      instance = new LicenseService();
    }
    return instance;
  }

  /**
   * If the license file exists, it is installed from there, which also refreshes the features;
   * otherwise the installed license is verified and kept. A failure is logged and rethrown before
   * updateFeatures runs, so the feature set stays as it was.
   */
  public void load() throws Exception {
    try {
      File f = new File(LfsEnvironment.getLicenseFilePath());
      if (f.exists()) {
        install(f.getPath());
      } else {
        license = licenseSupport.verifyInstalled();
      }
    } catch (Exception e) {
      logger.warn(e.getMessage());
      throw e;
    }
    updateFeatures();
  }

  /**
   * Each listed license type grants the same six features. Any other value from getLicenseType
   * leaves the set empty, so hasFeature then returns false for every feature.
   */
  private void updateFeatures() {
    features.clear();
    switch (getLicenseType()) {
      case trial:
      case enterprise:
      case oem:
      case site:
      case community:
        features.add(Feature.DATABASE);
        features.add(Feature.EXTERNAL_DATABASE);
        features.add(Feature.MULTIDAY_DATABASE);
        features.add(Feature.REPORTING);
        features.add(Feature.REMOTING);
        features.add(Feature.MULTIUSER);
        break;
      default:
        logger.warn("unknown license type, all features disabled");
    }
  }

  private void logLicenseInfo() {
    logger.info(String.format("license info: %n%s", describe()));
    Iterator i = features.iterator();
    while (i.hasNext()) {
      logger.info("supported feature: " + i.next());
    }
  }

  public void verify() throws Exception {
    licenseSupport.verifyInstalled();
  }
  
  /**
   * The file goes through readLicense before installFromFile. If either call throws, the stored
   * license and features are not replaced, and the exception is logged and rethrown.
   */
  public String install(String path) throws Exception {
    try {
      logger.info("installing license from " + path);
      licenseSupport.readLicense(path);
      license = licenseSupport.installFromFile(path);
      updateFeatures();
      logger.info("license is installed");
      return describe();
    } catch (Exception ex) {
      logger.warn(ex);
      throw ex;
    }
  }

  /**
   * The bytes are verified, then written to templic.elc in the working directory, because
   * installation here works from a file path. The finally block deletes that file whether or not
   * the install succeeds.
   */
  public String install(byte[] data) throws Exception {
    File f = new File("templic.elc");
    try {
      licenseSupport.verifyBytes(data);
      FileOutputStream fos = new FileOutputStream(f);
      fos.write(data);
      fos.flush();
      fos.close();
      logger.info("installing license");
      license = licenseSupport.installFromFile(f.getPath());
      updateFeatures();
      logLicenseInfo();
      logger.info("license is installed");
      return describe();
    } catch (Exception ex) {
      logger.warn(ex);
      throw ex;
    } finally {
      f.delete();
    }
  }

  /**
   * Returns text that begins with a line separator, then lists the holder, the type and id from
   * the extra Properties, and the issue and expiry dates; a null notAfter shows as unlimited.
   */
  public String describe() {
    if (license == null) {
      return "license not installed";
    }
    java.text.SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    String s = System.getProperty("line.separator");
    return s + "issued for   : " + license.getHolder() + s
      + "license type : " + ((Properties)license.getExtra()).getProperty("licenseType") + s
      + "license id   : " + ((Properties)license.getExtra()).getProperty("id") + s
      + "issued on    : " + df.format(license.getIssued()) + s
      + "valid until  : " + (license.getNotAfter() == null ? "unlimited" : df.format(license.getNotAfter())) + s;
  }

  /**
   * Unlike describe, this throws when no license is loaded. Any error while reading the content,
   * for example extra not being Properties, is logged and rethrown as invalid license.
   */
  public Map getLicenseProperties() throws Exception {
    if (license == null) {
      throw new Exception("no license");
    }
    try {
      Map result = new HashMap();
      SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
      result.put("expirationDate", license.getNotAfter() == null ? "unlimited" : df.format(license.getNotAfter()));
      result.put("issueDate", df.format(license.getIssued()));
      result.put("licenseType", ((Properties)license.getExtra()).getProperty("licenseType"));
      result.put("licenseHolder", license.getHolder().toString());
      return result;
    } catch (Exception ex) {
      logger.warn("", ex);
      throw new Exception("invalid license");
    }
  }

  public LicenseType getLicenseType() {
    return licenseSupport.getLicenseType(license);
  }

  public boolean isTrial() {
    return licenseSupport.isTrial(license);
  }

  public boolean hasFeature(Feature feature) {
    return features.contains(feature);
  }
  
  public int getMaxClients() {
    return licenseSupport.getMaxClients(license);
  }

  public int getMaxApplications() {
    return licenseSupport.getMaxApplications(license);
  }

  public Date getExpirationDate() {
    return licenseSupport.getExpirationDate(license);
  }

  public LicenseContent getLicense() {
    return license;
  }
}

/*
 * Holds one process-wide LicenseContent, filled by verifyLicense or installLicense through
 * LicenseHandler, and reports it as display text, a map or a LicenseType. Until one of those calls
 * succeeds, readers see no license: the text reads "license not installed", getLicenseInfo throws
 * and getLicenseType returns unknown.
 */
package com.braterio.logfaces.client.embedded;

import com.braterio.logfaces.server.lic.LicenseType;

import de.schlichtherle.license.LicenseContent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LicenseManager
{
  private static LicenseManager instance;
  
  private LicenseHandler licenseHandler = new LicenseHandler(); 
  private LicenseContent  licenseContent;
  
  private LicenseManager()
  {
  }
  
  /**
   * Creates the single instance lazily on first call.
   */
  public static LicenseManager getInstance()
  {
    if (instance == null)
    {
      instance = new LicenseManager();
    }
    return instance;
  }
  
  public void verifyLicense() throws Exception
  {
    // On failure the exception propagates and the previously held content is kept.
    licenseContent = licenseHandler.verifyLicense();
  }
  
  public String installLicense(String fileName) throws Exception
  {
    // raises exception if license is invalid
    licenseHandler.verifyLicense(fileName);
    
    // license is okay, install it
    licenseContent = licenseHandler.installLicense(fileName);
    // Returns the same text as getLicenseContentString, now for the newly installed license.
    return this.getLicenseContentString();
  }
  
  public String getLicenseContentString()
  {
    if (licenseContent == null)
    {
      return "license not installed";
    }
    
    SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    
    // A null expiry date shows as "unlimited"; dates use the pattern dd-MMM-yyyy HH:mm:ss.
    String display =
        "license id   : " + ((Properties)licenseContent.getExtra()).getProperty("id") + "\n" +
        "issued for   : " + licenseContent.getHolder() +  "\n" + 
        "license type : " + ((Properties)licenseContent.getExtra()).getProperty("licenseType") + "\n" + 
        "issued on    : " + formatter.format(licenseContent.getIssued()) + "\n" + 
        "valid until  : " + (licenseContent.getNotAfter() == null ? "unlimited" : formatter.format(licenseContent.getNotAfter())) + "\n";

    return display;
  }
  
  public Map getLicenseInfo() throws Exception
  {
    if (licenseContent == null)
    {
      throw new Exception("no license");
    }
    
    // Keys are expirationDate, issueDate, licenseType and licenseHolder, formatted as in
    // getLicenseContentString.
    Map<String, String> info = new HashMap<String, String>();
    
    SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    info.put("expirationDate", (licenseContent.getNotAfter() == null ? "unlimited" : formatter.format(licenseContent.getNotAfter())));
    info.put("issueDate", formatter.format(licenseContent.getIssued()));
    info.put("licenseType", ((Properties)licenseContent.getExtra()).getProperty("licenseType"));
    info.put("licenseHolder", licenseContent.getHolder().toString());
    return info;
  }
  
  public LicenseType getLicenseType()
  {
    if (licenseContent == null)
    {
      return LicenseType.unknown;
    }
    
    String str = ((Properties)licenseContent.getExtra()).getProperty("licenseType");
    return LicenseType.toLicenseType(str);
  }
  
  public boolean isTrial()
  {
    // True only for a trial license; with no license the type is unknown, so this is false.
    if (getLicenseType() == LicenseType.trial)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}

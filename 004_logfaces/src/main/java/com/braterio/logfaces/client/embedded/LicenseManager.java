/*
 * Holds the license content for the running client behind a lazily created singleton.
 * verifyLicense and installLicense load the content through LicenseHandler, and the other methods
 * format or query it, treating null content as no license. A call that throws leaves the content
 * loaded earlier unchanged.
 */
package com.braterio.logfaces.client.embedded;

import com.braterio.logfaces.server.lic.LicenseType;

import de.schlichtherle.license.LicenseContent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LicenseManager {

    private static LicenseManager instance;
    
    private LicenseHandler licenseHandler = new LicenseHandler();
    
    private LicenseContent licenseContent;

    private LicenseManager() {
    }
    
    public static LicenseManager getInstance() {
        if (instance == null)
            instance = new LicenseManager();
        return instance;
    }
    
    public void verifyLicense() throws Exception {        
        licenseContent = licenseHandler.verifyLicense();        
    }
    
    /**
     * Checks the file first, so a license of a type that is not accepted throws before anything is
     * installed; it then keeps the content returned by the install.
     */
    public String installLicense(String f) throws Exception {
        licenseHandler.verifyLicense(f);
        licenseContent = licenseHandler.installLicense(f);
        return getLicenseContentString();
    }
    
    /**
     * Produces one labelled line per field, for example "license type : trial", and "valid until
     * : unlimited" when the content has no end date.
     */
    public String getLicenseContentString() {
        if (licenseContent == null)
            return "license not installed";
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        StringBuilder sb = new StringBuilder();
        sb.append("license id   : ");
        sb.append(((Properties)licenseContent.getExtra()).getProperty("id"));
        sb.append("\nissued for   : ");
        sb.append(licenseContent.getHolder());
        sb.append("\nlicense type : ");
        sb.append(((Properties)licenseContent.getExtra()).getProperty("licenseType"));
        sb.append("\nissued on    : ");
        sb.append(sdf.format(licenseContent.getIssued()));
        sb.append("\nvalid until  : ");
        sb.append((licenseContent.getNotAfter() == null) ? "unlimited" : sdf.format(licenseContent.getNotAfter()));
        sb.append("\n");
        
        return sb.toString();
    }
    
    /**
     * Gives the same fields as getLicenseContentString, keyed by name for remote callers; without
     * loaded content it throws instead of returning text.
     */
    public Map getLicenseInfo() throws Exception {
        if (licenseContent == null)
            throw new Exception("no license");
        
        Map info = new HashMap();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        
        info.put("expirationDate", (licenseContent.getNotAfter() == null) ? "unlimited" : sdf.format(licenseContent.getNotAfter()));
        info.put("issueDate", sdf.format(licenseContent.getIssued()));
        info.put("licenseType", ((Properties)licenseContent.getExtra()).getProperty("licenseType"));
        info.put("licenseHolder", licenseContent.getHolder().toString());
        
        return info;
    }
    
    /**
     * Returns unknown when nothing is loaded; otherwise the type is parsed from the licenseType
     * extra property.
     */
    public LicenseType getLicenseType() {
        if (licenseContent == null) 
            return LicenseType.unknown;
        return LicenseType.toLicenseType(((Properties)licenseContent.getExtra()).getProperty("licenseType"));
    }
    
    public boolean isTrial() {
        if (getLicenseType() == LicenseType.trial)
            return true;
        return false;
    }
    
}

/*
 * Wraps the licensing library's LicenseManager to install, verify and uninstall a signed license,
 * passing it key stores, a cipher password, a subject and a preference node through the inner
 * parameter classes. Each public operation builds a fresh MyLicenseParam and manager, so no state
 * is kept between calls. Verification runs the library check, then checkExpiration against the
 * running revision, then rejects any license whose licenseType maps to LicenseType.unknown.
 */
package com.braterio.logfaces.client.embedded;

import com.braterio.logfaces.server.lic.LicenseType;
import com.braterio.logfaces.server.util.Revision;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.ftp.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

public class LicenseHandler
{
  /**
   * System-root preference key whose non-empty value marks the FTP license as already used;
   * isFTPEligible reads it and removeFTPEligibility writes it.
   */
  private static final String FTP_ELIGIBILITY_KEY = new ObfuscatedString(new long[] { 7798136176096419223L, -4613713050546158248L }).toString();
  private final int           FTP_DAYS            = 30;

  /**
   * Key store for ordinary license files, read from the classpath resource "/store"; a missing
   * resource raises FileNotFoundException instead of returning null.
   */
  class MyKeyStoreParam implements KeyStoreParam
  {
    public InputStream getStream() throws IOException
    {
      InputStream in = this.getClass().getResourceAsStream("/store");
      if (in == null)
      {
        throw new FileNotFoundException("store");
      }
      return in;
    }

    public String getAlias()
    {
      return new ObfuscatedString(new long[] { -2370429017662704103L, 2290541973263104350L, 333119893702159546L }).toString();
    }

    public String getStorePwd()
    {
      return new ObfuscatedString(new long[] { 3633940410360929165L, -8768471576165587521L }).toString();
    }

    public String getKeyPwd()
    {
      // No key password is given for this store, unlike MyFtpKeyStoreParam, which returns one for
      // both store and key.
      return null;
    }
  }

  class MyFtpKeyStoreParam implements KeyStoreParam
  {
    public InputStream getStream() throws IOException
    {
      InputStream in = this.getClass().getResourceAsStream("/ftp");
      if (in == null)
      {
        throw new FileNotFoundException("ftp");
      }
      return in;
    }

    public String getAlias()
    {
      return new ObfuscatedString(new long[] { 7170291531820358342L, -7250440230225945923L, 4306340651228214429L }).toString();
    }

    public String getStorePwd()
    {
      return new ObfuscatedString(new long[] { 3633940410360929165L, -8768471576165587521L }).toString();
    }

    public String getKeyPwd()
    {
      return new ObfuscatedString(new long[] { 3633940410360929165L, -8768471576165587521L }).toString();
    }
  }

  class MyCipherParam implements CipherParam
  {
    public String getKeyPwd()
    {
      return new ObfuscatedString(new long[] { -5387810761414982367L, 6649496129779446487L }).toString();
    }
  }

  class MyLicenseParam implements LicenseParam
  {
    /**
     * Builds the FTP license content: holder CN=<local host name>, issued now, extra properties
     * licenseType=trial and id=n/a, so later type checks accept it.
     */
    public LicenseContent createFTPLicenseContent()
    {
    	try
    	{
            LicenseContent content = new LicenseContent();
            X500Principal holder = new X500Principal("CN=" + InetAddress.getLocalHost().getHostName());
            content.setHolder(holder);
            content.setIssued(new Date());
            Properties props = new Properties();
            props.setProperty("licenseType", "trial");
            props.setProperty("id", "n/a");
            content.setExtra(props);
            
            return content;
    	}
    	catch (UnknownHostException e)
    	{
    		// If the host name cannot be resolved, the stack trace is printed and null is returned
    		// instead of content.
    		e.printStackTrace();
    	}
    	
		return null;
	}

    public void ftpGranted(LicenseContent content)
    {
    }

    public int getFTPDays()
    {
      return FTP_DAYS;
    }

    public KeyStoreParam getFTPKeyStoreParam()
    {
      return new MyFtpKeyStoreParam();
    }

    public boolean isFTPEligible()
    {
      // Eligible only while the key is absent or empty; once removeFTPEligibility stores a
      // timestamp, this returns false.
      return Preferences.systemRoot().get(FTP_ELIGIBILITY_KEY, "").equals("");
    }

    public void removeFTPEligibility()
    {
      Preferences.systemRoot().put(FTP_ELIGIBILITY_KEY, "" + System.currentTimeMillis());
    }

    public String getSubject()
    {
      return new ObfuscatedString(new long[] { 6291872870570680018L, 1973023251970324176L }).toString();
    }

    public Preferences getPreferences()
    {
      // Installed license state lives in this package's user preference node, apart from the
      // system-root eligibility marker.
      return Preferences.userNodeForPackage(LicenseHandler.class);
    }

    public KeyStoreParam getKeyStoreParam()
    {
      return new MyKeyStoreParam();
    }

    public CipherParam getCipherParam()
    {
      return new MyCipherParam();
    }
  }

  /**
   * Returns the installed content; LicenseManager calls verifyLicense(String) first so a bad file
   * is never installed.
   */
  public LicenseContent installLicense(String fileName) throws Exception
  {
    LicenseParam licenceParam = new MyLicenseParam();
    de.schlichtherle.license.ftp.LicenseManager lm = new de.schlichtherle.license.ftp.LicenseManager(licenceParam);
    File licenseFile = new File(fileName);
    return lm.install(licenseFile);
  }

  public LicenseContent verifyLicense() throws Exception
  {
    LicenseParam licenceParam = new MyLicenseParam();
    de.schlichtherle.license.ftp.LicenseManager lm = new de.schlichtherle.license.ftp.LicenseManager(licenceParam);
    LicenseContent content = lm.verify();
    
    this.checkExpiration(content);
    
    LicenseType type = LicenseType.toLicenseType(((Properties)content.getExtra()).getProperty("licenseType"));
    if (type == LicenseType.unknown)
    {
      throw new Exception("invalid license");
    }
    
    return content;
  }

  /**
   * Checks a license file without installing it: the file is buffered byte by byte into memory,
   * verified as bytes, then given the same expiration and type checks as verifyLicense().
   */
  public LicenseContent verifyLicense(String fileName) throws Exception
  {
    LicenseParam licenceParam = new MyLicenseParam();
    de.schlichtherle.license.ftp.LicenseManager lm = new de.schlichtherle.license.ftp.LicenseManager(licenceParam);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    InputStream is = new FileInputStream(new File(fileName));
    try
    {
      while (true)
      {
        int b = is.read();
        if (b == -1)
        {
          break;
        }
        os.write(b);
      }
    }
    finally
    {
      is.close();
    }

    LicenseContent content = lm.verify(os.toByteArray());
    this.checkExpiration(content);
    
    LicenseType type = LicenseType.toLicenseType(((Properties)content.getExtra()).getProperty("licenseType"));
    if (type == LicenseType.unknown)
    {
      throw new Exception("invalid license");
    }
    return content;
  }

  /**
   * Throws when the maintenance period, counted from the issue date, ends before the running
   * revision's date.
   */
  public void checkExpiration(LicenseContent content) throws Exception
  {
    Date licenseIssueDate = content.getIssued();

    Revision revision = Revision.getRevision();
    // A revision date of 0 or a missing issue date skips the check.
    if (revision.getDate() == 0 || licenseIssueDate == null)
    {
      return; 
    }
    
    // maintPlan is a count of months, 12 by default; a non-numeric value throws
    // NumberFormatException.
    long maint = Long.parseLong(((Properties)content.getExtra()).getProperty("maintPlan", "12"));
    // Each month counts as 31 days and the product stays long because maint is long: 12 months
    // gives 12 * 2,678,400,000 = 32,140,800,000 ms, about 372 days after issue before newer
    // revisions are refused.
    maint = maint * 31*24*3600*1000;
    
    if((licenseIssueDate.getTime() + maint) < revision.getDate())
    {
      throw new Exception("This license maintenance coverage is expired. " +
                          "For using v" + revision  + " or higher please " +
                          "consider upgrading for new maintenance plan or downgrade " +
                          "to the previous version. Go to http://www.product-site.example for the upgrades.");
    }
  }
  
  public void uninstallLicense() throws Exception
  {
    LicenseParam licenceParam = new MyLicenseParam();
    de.schlichtherle.license.ftp.LicenseManager lm = new de.schlichtherle.license.ftp.LicenseManager(licenceParam);
    lm.uninstall();
  }
}

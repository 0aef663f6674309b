/*
 * Wraps the de.schlichtherle free-trial license manager: each public method builds a fresh manager
 * around MyLicenseParam. That parameter object supplies a key store for full licenses, a separate
 * key store for trial licenses, the cipher password, the subject and a user preferences node.
 * verifyLicense() checks the installed license and accepts the trial, personal and oem types.
 * verifyLicense(String) checks a file without installing it and also accepts community. Trial
 * eligibility is tracked through a system preference key that removeFTPEligibility sets.
 */
package com.braterio.logfaces.client.embedded;

import com.braterio.logfaces.server.lic.LicenseType;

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

public class LicenseHandler {

    // system preference key; once set, the free trial period is no longer granted
    private final static String FTP_CHECK_KEY = new ObfuscatedString(new long[] {7798136176096419223L, -4613713050546158248L}).toString();

    /**
     * The length of the free trial period in days, handed to the library through getFTPDays.
     */
    private final int ftpDays = 30;
    
    /**
     * The parameters for every license operation in this class; a new instance is made for each
     * call and keeps no state beyond reading ftpDays.
     */
    class MyLicenseParam implements LicenseParam {

        /**
         * Builds the content for a generated trial license: the holder is CN= followed by the
         * local host name, it is issued now, and its extra properties are licenseType=trial and
         * id=n/a, which LicenseManager reads back later. Returns null when the host name cannot be
         * resolved.
         */
        public LicenseContent createFTPLicenseContent() {
            try {
                LicenseContent lc = new LicenseContent();
                lc.setHolder(new X500Principal("CN=" + InetAddress.getLocalHost().getHostName()));
                lc.setIssued(new Date());
                Properties p = new Properties();
                p.setProperty("licenseType", "trial");
                p.setProperty("id", "n/a");
                lc.setExtra(p);
                return lc;
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void ftpGranted(LicenseContent content) {
        }

        public int getFTPDays() {
            return ftpDays;
        }

        public KeyStoreParam getFTPKeyStoreParam() {
            return new MyFtpKeyStoreParam();
        }

        /**
         * Eligible only while no value has been stored under the system preference key;
         * removeFTPEligibility stores one.
         */
        public boolean isFTPEligible() {
            String s = Preferences.systemRoot().get(FTP_CHECK_KEY, "");
            return s.equals("");
        }

        /**
         * Stores the current time in milliseconds under the key, after which isFTPEligible returns
         * false for this machine's system preferences.
         */
        public void removeFTPEligibility() {
            Preferences.systemRoot().put(FTP_CHECK_KEY, "" + System.currentTimeMillis());            
        }

        public String getSubject() {
            return new ObfuscatedString(new long[] {6291872870570680018L, 1973023251970324176L}).toString();
        }

        public Preferences getPreferences() {
            // License preferences here are per user, unlike the trial key, which sits under the
            // system root.
            return Preferences.userNodeForPackage(LicenseHandler.class);
        }

        public KeyStoreParam getKeyStoreParam() {
            return new MyKeyStoreParam();
        }

        public CipherParam getCipherParam() {
            return new MyCipherParam();
        }
        
    }
    
    class MyCipherParam implements CipherParam {

        public String getKeyPwd() {
            return new ObfuscatedString(new long[] {-5387810761414982367L, 6649496129779446487L}).toString();
        }
        
    }
    
    /**
     * The key store for verifying full licenses, loaded from the /store class-path resource; a
     * missing resource raises FileNotFoundException. getKeyPwd returns null, so only the store
     * password is given.
     */
    class MyKeyStoreParam implements KeyStoreParam {

        public InputStream getStream() throws IOException {
            InputStream is = getClass().getResourceAsStream("/store");
            if (is == null)
                throw new FileNotFoundException("store");
            return is;
        }

        public String getAlias() {
            return new ObfuscatedString(new long[] {-2370429017662704103L, 2290541973263104350L, 333119893702159546L}).toString();
        }

        public String getStorePwd() {
            return new ObfuscatedString(new long[] {3633940410360929165L, -8768471576165587521L}).toString();
        }

        public String getKeyPwd() {
            return null;
        }
        
    }
    
    /**
     * The key store for trial licenses, loaded from the /ftp resource; unlike MyKeyStoreParam it
     * also supplies a key password.
     */
    class MyFtpKeyStoreParam implements KeyStoreParam {

        public InputStream getStream() throws IOException {
            InputStream is = getClass().getResourceAsStream("/ftp");
            if (is == null)
                throw new FileNotFoundException("ftp");
            return is;
        }

        public String getAlias() {
            return new ObfuscatedString(new long[] {7170291531820358342L, -7250440230225945923L, 4306340651228214429L}).toString();
        }

        public String getStorePwd() {
            return new ObfuscatedString(new long[] {3633940410360929165L, -8768471576165587521L}).toString();
        }

        public String getKeyPwd() {
            return new ObfuscatedString(new long[] {3633940410360929165L, -8768471576165587521L}).toString();
        }
        
    }
    
    /**
     * Installs the file through the library and applies no license-type check of its own;
     * LicenseManager.installLicense runs verifyLicense(String) first for that check.
     */
    public LicenseContent installLicense(String licenseFile) throws Exception {
        LicenseParam lp = new MyLicenseParam();
        de.schlichtherle.license.ftp.LicenseManager lm = new de.schlichtherle.license.ftp.LicenseManager(lp);
        LicenseContent lc = lm.install(new File(licenseFile));
        return lc;
    }

    public LicenseContent verifyLicense() throws Exception {
        LicenseParam lp = new MyLicenseParam();
        de.schlichtherle.license.ftp.LicenseManager lm = new de.schlichtherle.license.ftp.LicenseManager(lp);
        LicenseContent lc = lm.verify();
        // The extra data must be a Properties object with a licenseType entry, as
        // createFTPLicenseContent writes it; that type decides whether the license is accepted.
        Properties p = (Properties)lc.getExtra();
        LicenseType lt = LicenseType.toLicenseType(p.getProperty("licenseType"));
        switch(lt) {
        case trial :
        case personal : 
        case oem :
            return lc;
        // Any type other than the three above fails here, whereas verifyLicense(String) also
        // accepts community.
        default:
            throw new Exception("invalid license");
        }
    }
    
    public LicenseContent verifyLicense(String licenseFile) throws Exception {
        LicenseParam lp = new MyLicenseParam();
        de.schlichtherle.license.ftp.LicenseManager lm = new de.schlichtherle.license.ftp.LicenseManager(lp);
        // Reads the whole file into memory one byte at a time and verifies those bytes, so nothing
        // is installed or stored.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream is = new FileInputStream(new File(licenseFile));
        for (;;) {
            int n = is.read();
            if (n == -1)
                break;
            os.write(n);
        }
        LicenseContent lc = lm.verify(os.toByteArray());
        Properties p = (Properties)lc.getExtra();
        LicenseType lt = LicenseType.toLicenseType(p.getProperty("licenseType"));
        switch(lt) {
        case trial :
        case personal : 
        case oem :
        case community :
            return lc;
        default:
            throw new Exception("invalid license");
        }
        
    }
    
    /**
     * Removes the installed license through the library; the system trial key is left as it is.
     */
    public void uninstallLicense() throws Exception {
        LicenseParam lp = new MyLicenseParam();
        de.schlichtherle.license.ftp.LicenseManager lm = new de.schlichtherle.license.ftp.LicenseManager(lp);
        lm.uninstall();
    }
    

}

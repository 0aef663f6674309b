/*
 * Manages the server's key store and trust store files and the SSL state derived from them. Paths
 * and passwords come from system properties, falling back to EnvironmentPaths defaults. Each write
 * operation (importing a key pair, generating a self-signed one, importing a trusted certificate,
 * clearing a store) saves the store file, then calls refreshSslState. That call re-points the
 * javax.net.ssl properties and drops the cached SSLContext, so the next getSslContext call
 * rebuilds it from the trust store on disk. Checked exceptions are rethrown unwrapped through
 * sneakyThrow.
 */
package com.braterio.logfaces.server.util;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.zeroturnaround.zip.commons.IOUtils;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;

public class KeyStoreUtils {

    /**
     * Used to report entry counts on each SSL refresh and to log failures before rethrowing.
     */
    private static Logger log = LogManager.getLogger(KeyStoreUtils.class);

    /**
     * Every private key entry is written, and looked up by hasPrivateKey, under this one alias.
     */
    public static String keyAlias = "lfs";
    /**
     * Volatile so a context built or cleared on one thread is seen by others; null means it must
     * be rebuilt on next use.
     */
    private static volatile SSLContext sslContext;

    /**
     * True only when the key store loads and holds a key entry under keyAlias; a missing file,
     * wrong password or any other failure yields false.
     */
    public static boolean hasPrivateKey() {
        try {
            KeyStore ks = loadKeyStore(true);
            return ks != null ? ks.isKeyEntry(keyAlias) : false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Picks the key store or trust store by the flag; the same password fallback applies to both.
     * Any failure, such as a missing file or a wrong password, returns null rather than throwing,
     * so callers must check for null.
     */
    public static KeyStore loadKeyStore(boolean isKeyStore) {
        String path = System.getProperty(isKeyStore ? "com.braterio.logfaces.security.keyStore" : "com.braterio.logfaces.security.trustStore", isKeyStore ? EnvironmentPaths.getKeyStoreFile() : EnvironmentPaths.getTrustStoreFile());
        String pass = System.getProperty(isKeyStore ? "com.braterio.logfaces.security.keyPass" : "com.braterio.logfaces.security.trustPass", EnvironmentPaths.getObfuscatedSetting());
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream fis = new FileInputStream(path)) {
                ks.load(fis, pass.toCharArray());
            }
            return ks;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Expects the certificate bytes to hold one or more X.509 certificates, which become the chain
     * in file order, and the key bytes to be an unencrypted PKCS#8 RSA private key. The store is
     * rebuilt from scratch, so any previous entries in the target file are replaced.
     */
    public static void importPrivateKey(byte[] cert, byte[] key) {
        if (ConfigManager.isReadOnly()) {
            throw sneakyThrow(new Exception("This server instance is immutable"));
        }

        // First of all determine if we can import. If certificate already exists,
        // re-use path and password.
        String path = System.getProperty("com.braterio.logfaces.security.keyStore", EnvironmentPaths.getKeyStoreFile());
        String pass = System.getProperty("com.braterio.logfaces.security.keyPass", EnvironmentPaths.getObfuscatedSetting());

        // Without an existing key, the system property overrides are ignored and the store goes to
        // the default path with the default password.
        if (!hasPrivateKey()) {
            path = EnvironmentPaths.getKeyStoreFile();
            pass = EnvironmentPaths.getObfuscatedSetting();
        }

        // Load keystore from provided input
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty in-memory store that entries can be
            // added to.
            ks.load(null, null);

            Certificate[] chain = null;
            InputStream is = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            chain = cf.generateCertificates(is).toArray(new Certificate[]{});
            is.close();
            PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));

            // The entry password equals the store password, which is what the store-password-only
            // lookups elsewhere rely on.
            ks.setEntry(keyAlias, new KeyStore.PrivateKeyEntry(pk, chain), new KeyStore.PasswordProtection(pass.toCharArray()));

            // Store security env to visible paths and config.
            try (FileOutputStream fos = new FileOutputStream(path)) {
                ks.store(fos, pass.toCharArray());
            }

            // The chosen path and encrypted password are persisted to the environment file and
            // reloaded before the SSL refresh, so later property lookups see the new values.
            String fname = EnvironmentPaths.getEnvironmentFile();
            PropertiesConfiguration ini = new PropertiesConfiguration();
            try (FileReader reader = new FileReader(fname)) {
                ini.read(reader);
            }
            ini.setProperty("com.braterio.logfaces.security.keyStore", path);
            ini.setProperty("com.braterio.logfaces.security.keyPass", Password.encrypt(new String(pass)));
            try (FileWriter writer = new FileWriter(fname)) {
                ini.write(writer);
            }
            EnvironmentPaths.reload();

            refreshSslState();

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same path and password selection as importPrivateKey, but the key pair is generated here,
     * and the result again replaces the whole store file.
     */
    public static void generateKeyStore() {
        if (ConfigManager.isReadOnly()) {
            throw sneakyThrow(new Exception("This server instance is immutable"));
        }

        // First of all determine if we can import. If certificate already exists,
        // re-use path and password.
        String path = System.getProperty("com.braterio.logfaces.security.keyStore", EnvironmentPaths.getKeyStoreFile());
        String pass = System.getProperty("com.braterio.logfaces.security.keyPass", EnvironmentPaths.getObfuscatedSetting());

        if (!hasPrivateKey()) {
            path = EnvironmentPaths.getKeyStoreFile();
            pass = EnvironmentPaths.getObfuscatedSetting();
        }

        try {

            FileOutputStream fos = new FileOutputStream(path);

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // RSA with a 2048-bit modulus.
            keyPairGenerator.initialize(2048);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            // 365 * 5 gives 1825 days of validity.
            X509Certificate cert = createSelfSignedCertificate(keyPair, 365 * 5);
            Certificate[] chain = {cert};

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // A one-element chain, since the certificate is signed by its own key.
            keyStore.setKeyEntry(keyAlias, keyPair.getPrivate(), pass.toCharArray(), chain);
            keyStore.store(fos, pass.toCharArray());
            // closeQuietly swallows close failures, so a failed close here does not abort the
            // environment update.
            IOUtils.closeQuietly(fos);

            String fname = EnvironmentPaths.getEnvironmentFile();
            PropertiesConfiguration ini = new PropertiesConfiguration();
            try (FileReader reader = new FileReader(fname)) {
                ini.read(reader);
            }
            ini.setProperty("com.braterio.logfaces.security.keyStore", path);
            ini.setProperty("com.braterio.logfaces.security.keyPass", Password.encrypt(new String(pass)));
            try (FileWriter writer = new FileWriter(fname)) {
                ini.write(writer);
            }
            EnvironmentPaths.reload();

            refreshSslState();

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Signs the certificate with the pair's own private key using SHA256withRSA; the serial number
     * is the current time in milliseconds.
     */
    public static X509Certificate createSelfSignedCertificate(KeyPair keyPair, int days) {
        // Just to stay sure
        Security.addProvider(new BouncyCastleProvider());

        // Installing the BouncyCastle provider makes "BC" available to the converter below;
        // re-adding an installed provider is a no-op.
        X500Name issuer = new X500Name("cn=logfaces");
        X500Name subject = new X500Name("cn=localhost");

        KeyPair issuerPair = keyPair;

        Date notBefore = new Date();
        // The long casts keep this from overflowing int: 1825 days is 1825 * 86,400,000 =
        // 157,680,000,000 ms, far beyond Integer.MAX_VALUE.
        Date notAfter = new Date(notBefore.getTime() + (long) days * 1000L * 24L * 60L * 60L);

        // The list of hosts for this certificate to be valid for
        ASN1Encodable[] subjectAlternativeNames = new ASN1Encodable[]{
                new GeneralName(GeneralName.dNSName, "logfaces")
        };

        KeyPurposeId[] keys = new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth};

        JcaX509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(
                subject,
                BigInteger.valueOf(System.currentTimeMillis()),
                new Time(notBefore),
                new Time(notAfter),
                issuer,
                keyPair.getPublic());

        try {
            // Both extensions are marked critical; BasicConstraints(false) marks the certificate
            // as not a CA.
            v3CertGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            v3CertGen.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature));
            // The extended key usage allows both server and client TLS authentication.
            v3CertGen.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(keys));
            v3CertGen.addExtension(Extension.subjectAlternativeName, false, new DERSequence(subjectAlternativeNames));

            X509CertificateHolder certificateHolder = v3CertGen.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(issuerPair.getPrivate()));

            return new JcaX509CertificateConverter().setProvider("BC").getCertificate(certificateHolder);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Adds one certificate under the given alias to the trust store, creating the store when the
     * file does not exist because load accepts a null stream. An alias that already holds a
     * certificate entry is overwritten.
     */
    public static void importTrustedCertificate(String alias, byte[] input) {
        try {
            String path = System.getProperty("com.braterio.logfaces.security.trustStore", EnvironmentPaths.getTrustStoreFile());
            String pass = System.getProperty("com.braterio.logfaces.security.trustPass", EnvironmentPaths.getObfuscatedSetting());

            File file = new File(path);
            FileInputStream fis = file.exists() ? new FileInputStream(path) : null;
            KeyStore ts = null;
            try {
                ts = KeyStore.getInstance(KeyStore.getDefaultType());
                ts.load(fis, pass.toCharArray());
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Only the first certificate in the input is read.
                ts.setCertificateEntry(alias, cf.generateCertificate(new ByteArrayInputStream(input)));
            } finally {
                IOUtils.closeQuietly(fis);
            }

            // Unlike the key store methods, the path and password from the system properties are
            // always kept and written back to the environment file.
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                ts.store(fos, pass.toCharArray());
                String fname = EnvironmentPaths.getEnvironmentFile();
                PropertiesConfiguration ini = new PropertiesConfiguration();
                try (FileReader reader = new FileReader(fname)) {
                    ini.read(reader);
                }
                ini.setProperty("com.braterio.logfaces.security.trustStore", path);
                ini.setProperty("com.braterio.logfaces.security.trustPass", Password.encrypt(new String(pass)));
                try (FileWriter writer = new FileWriter(fname)) {
                    ini.write(writer);
                }
                EnvironmentPaths.reload();
            } finally {
                IOUtils.closeQuietly(fos);
            }

            refreshSslState();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns 0 both when the store cannot be loaded and when it is empty, so the two cases look
     * the same to callers.
     */
    public static int countEntries(boolean isKeyStore) {

        KeyStore ks = loadKeyStore(isKeyStore);

        if (ks == null) {
            return 0;
        }

        try {
            int cnt = 0;
            Enumeration<String> it = ks.aliases();
            while (it.hasMoreElements()) {
                it.nextElement();
                cnt++;
            }
            return cnt;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Path and password are resolved the same way loadKeyStore resolves them, so the emptied store
     * is written back to the file it was read from.
     */
    public static void clearEntries(boolean isKeyStore) {

        String path = System.getProperty(isKeyStore ? "com.braterio.logfaces.security.keyStore" : "com.braterio.logfaces.security.trustStore", isKeyStore ? EnvironmentPaths.getKeyStoreFile() : EnvironmentPaths.getTrustStoreFile());
        String pass = System.getProperty(isKeyStore ? "com.braterio.logfaces.security.keyPass" : "com.braterio.logfaces.security.trustPass", EnvironmentPaths.getObfuscatedSetting());

        KeyStore ks = loadKeyStore(isKeyStore);

        // A store that cannot be loaded is left untouched and no SSL refresh happens.
        if (ks == null) {
            return;
        }

        FileOutputStream fos = null;
        try {

            // Aliases are copied first so entries are not deleted while the store's enumeration is
            // still being walked.
            List<String> aliases = Lists.newArrayList();
            Enumeration<String> it = ks.aliases();
            while (it.hasMoreElements()) {
                aliases.add(it.nextElement());
            }
            for (String alias : aliases) {
                ks.deleteEntry(alias);
            }
            fos = new FileOutputStream(path);
            ks.store(fos, pass.toCharArray());
            refreshSslState();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw sneakyThrow(e);
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * When a private key exists, the JSSE system properties are set from this server's own key
     * store properties; otherwise they are cleared. The logged counts come from reloading both
     * store files.
     */
    public static void refreshSslState() {

        if (hasPrivateKey()) {
            System.setProperty("javax.net.ssl.keyStore", System.getProperty("com.braterio.logfaces.security.keyStore"));
            System.setProperty("javax.net.ssl.keyStorePassword", System.getProperty("com.braterio.logfaces.security.keyPass"));
        } else {
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStorePassword");
        }

        log.info("key store holds {} user imported certificates", countEntries(true));
        log.info("trust store holds {} user imported certificates", countEntries(false));

        // Clearing the cache makes the next getSslContext call rebuild from the current trust
        // store.
        sslContext = null;
    }

    /**
     * Builds the context lazily with trust managers only and no key managers. Two threads arriving
     * together may each build one; the later assignment wins.
     */
    public static SSLContext getSslContext() {
        if (sslContext != null) {
            return sslContext;
        }

        try {
            KeyStore trustStore = loadKeyStore(false);

            // Takes the first protocol in the default context's supported list as the protocol for
            // the new context.
            SSLContext context = SSLContext.getInstance(SSLContext.getDefault().getSupportedSSLParameters().getProtocols()[0]);
            TrustManager[] tms = TrustManagers.createTrustManagers(trustStore);
            context.init(null, tms, null);
            sslContext = context;

        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw sneakyThrow(t);
        }

        return sslContext;
    }

    /**
     * Builds a fresh, uncached context on each call, with no key material and trust decisions
     * delegated to TrustAllStrategy2.
     */
    public static SSLContext createTrustAllContext() {
        try {
            return new SSLContextBuilder().loadTrustMaterial(null, new TrustAllStrategy2()).build();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(t)" so the compiler treats that line as ending the path.
        throw (T) thrown;
    }
}

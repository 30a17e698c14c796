/*
 * Encrypts and decrypts strings with an RSA key pair held in a keystore. Callers get the shared
 * instance from getInstance and must call init with a secret before any other use. init derives
 * the keystore password, then opens either the Windows user store or a JKS file in the conf
 * directory. It picks an alias that has both a certificate and a private key, and generates a
 * self-signed one when none qualifies. encrypt uses the certificate's public key directly and
 * falls back to AES with a key-prefixed output for long values; decrypt checks for that prefix to
 * choose the path. saveKeystore writes the in-memory keystore to the JKS file.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.exceptions.SACertificateException;
import com.branonor.radius.util.DetectOSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use saved certificate to encrypt and decrypt data.
 */

public class ApplianceAuthenticator {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplianceAuthenticator.class);

    private static final String DEFAULT_CERT_ALIAS = "generatedSecureauthRadiusServerCert";

    /**
     * The directory comes from the system property named by RadiusConstant.RADIUS_CONF_PATH, or
     * else from the relative path conf resolved against the working directory. These values are
     * fixed when the class loads, so the property must be set before first use.
     */
    private static String confPath = Optional.ofNullable(System.getProperty(RadiusConstant.RADIUS_CONF_PATH.getName())).orElse("conf");
    private static File confFile = new File(confPath);
    private static File JKS_FILE = new File(confFile, "serverConfigJKS.jks");

    private final static JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
    private String encryptionAlias;
    /**
     * Serves as both the keystore and the key-entry password: the MD2 hex digest of the secret
     * passed to init. The same secret must therefore be supplied on every start to reopen the JKS
     * file and its keys.
     */
    private char[] charHashPassword;
    private KeyStore keyStore;
    private static ApplianceAuthenticator instance = null;

    public static ApplianceAuthenticator getInstance(){
        if (instance == null) {
            instance = new ApplianceAuthenticator();
        }
        return instance;
    }

    public void init(String secret) {
        charHashPassword = DigestUtils.md2Hex(secret).toCharArray();
        Security.addProvider(new BouncyCastleProvider());
        try {
            // On Windows the user's personal certificate store is used and the JKS file is not
            // read; that store is opened by load(null, null), with no stream and no password.
            if (DetectOSUtils.isWindows()) {
                keyStore = KeyStore.getInstance("Windows-MY");
                LOGGER.trace("Windows key store loaded.");
            }
            if (keyStore == null) {
                keyStore = loadJKSKeystore();
            } else {
                keyStore.load(null, null);
            }

            // Ensure encryption alias is valid
            if (encryptionAlias != null && keyStore.getKey(encryptionAlias, charHashPassword) == null) {
                encryptionAlias = null;
            }

            if (encryptionAlias == null) {
                getEncryptionKeyOptions();
                // A null alias here means no entry had both a certificate and a readable key. The
                // generated entry exists only in memory until saveKeystore is called.
                if (encryptionAlias == null) {
                    LOGGER.info("Empty keystore; generating self signed cert");
                    encryptionAlias = DEFAULT_CERT_ALIAS;
                    generateSelfSignCertificate(keyStore, encryptionAlias, encryptionAlias);
                }
            }

            LOGGER.trace("Key Store successfully initialize!");
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException |
                UnrecoverableKeyException | CertificateException
                | NoSuchProviderException | OperatorCreationException e) {
            // Failures are only logged, so init still returns normally and the keystore or alias
            // may be left unset.
            LOGGER.error("Failed initialize appliance authenticator", e);
        }
    }

    private KeyStore loadJKSKeystore() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        // Create JKS key store
        if (JKS_FILE.exists()) {
            // An existing file is opened with the derived password; a wrong secret makes load
            // throw, and init logs that failure.
            try (FileInputStream in = new FileInputStream(JKS_FILE)) {
                keyStore.load(in, charHashPassword);
            }
        } else {
            // With no file yet, an empty keystore is started, and nothing is written until
            // saveKeystore runs.
            keyStore.load(null, charHashPassword);
        }

        return keyStore;
    }

    public void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Overwrites the JKS file with the in-memory keystore under the same derived password;
        // try-with-resources closes the stream even when store fails.
        try(FileOutputStream stream = new FileOutputStream(JKS_FILE)) {
            keyStore.store(stream, charHashPassword);
        }
    }

    /**
     * Sets encryptionAlias only while it is still null. It first prefers an entry whose issuer CN
     * equals the default alias, such as one produced by generateSelfSignCertificate, and otherwise
     * takes the first usable alias in enumeration order.
     */
    private void getEncryptionKeyOptions() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        X509Certificate cert;
        try {
            Enumeration<String> en = keyStore.aliases();
            while (en.hasMoreElements()) {
                String alias = en.nextElement();
                cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert != null && keyStore.getKey(alias, charHashPassword) != null) {
                    String[] subStrs = cert.getSubjectX500Principal().getName().split(",");
                    String[] issuerStrs = cert.getIssuerX500Principal().getName().split(",");

                    // Takes the first comma-separated RDN and strips a leading CN=. For example,
                    // "CN=host,O=Org" gives "host", and an RDN of another type is kept whole.
                    String issuerStr = issuerStrs[0].startsWith("CN=") ? issuerStrs[0].substring(3) : issuerStrs[0];
                    result.put(alias, "Subject: " + (subStrs[0].startsWith("CN=") ? subStrs[0].substring(3) : subStrs[0]) + "; Issuer: " + issuerStr);
                    if (encryptionAlias == null && DEFAULT_CERT_ALIAS.equals(issuerStr)) {
                        encryptionAlias = alias;
                    }
                }
            }
            // Any valid value
            if (encryptionAlias == null && result.size() > 0) {
                // A LinkedHashMap keeps insertion order, so this is the first qualifying alias the
                // keystore enumerated.
                encryptionAlias = result.keySet().iterator().next();
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            LOGGER.error("Failed initialize appliance authenticator", e);
        }
    }

    public X509Certificate getCert(String alias) throws KeyStoreException {
        return (X509Certificate) keyStore.getCertificate(alias);
    }

    private void generateSelfSignCertificate(KeyStore ks, String alias, String dname) throws NoSuchProviderException, NoSuchAlgorithmException, IOException, OperatorCreationException, CertificateException, KeyStoreException
    {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
        keyPairGenerator.initialize(2048, new SecureRandom());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        PrivateKey privKey = keyPair.getPrivate();
        Calendar cal = Calendar.getInstance();
        // Validity runs from one day before now to ten years after that start date, which is
        // slightly under ten years from now.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Date startDate = cal.getTime();
        cal.add(Calendar.YEAR, 10);
        Date endDate = cal.getTime();

        // Accepts a name with or without a leading cn= in any letter case, so "CN=x" and "x" both
        // become the subject cn=x.
        if(dname.toLowerCase().startsWith("cn=")){
            dname = dname.substring(3);
        }
        X500Name x500Name = new X500Name("cn=" + dname );
        // Builds a version 1 certificate whose issuer and subject are the same name, using the
        // current time in milliseconds as the serial number.
        X509v1CertificateBuilder v1CertGen = new X509v1CertificateBuilder(x500Name, BigInteger.valueOf(System.currentTimeMillis()), startDate, endDate, x500Name, SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        X509CertificateHolder certHolder = v1CertGen.build(createContentSigner(privKey));
        X509Certificate[] chain = new X509Certificate[1];
        chain[0] = certConverter.getCertificate(certHolder);
        // Stores the key under the alias with the derived password and a one-certificate chain;
        // only the in-memory keystore changes.
        ks.setKeyEntry(alias, privKey, charHashPassword, chain);
    }

    private ContentSigner createContentSigner(PrivateKey privKey) throws IOException, OperatorCreationException {
        AlgorithmIdentifier signatureAlgorithmId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
        AlgorithmIdentifier digestAlgorithmId = new DefaultDigestAlgorithmIdentifierFinder().find(signatureAlgorithmId);
        AsymmetricKeyParameter privateKey = PrivateKeyFactory.createKey(privKey.getEncoded());
        return new BcRSAContentSignerBuilder(signatureAlgorithmId, digestAlgorithmId).build(privateKey);
    }

    public String encrypt(String value) throws SACertificateException {
        if (value == null) {
            // Null is rejected before the try block, so it surfaces as IllegalArgumentException
            // rather than SACertificateException.
            throw new IllegalArgumentException("Encrypt value can't be empty");
        }
        try {
            try {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(encryptionAlias);
                if (cert == null) {
                    // This exception is caught by the outer handler and rethrown as the cause of a
                    // new exception that names the alias.
                    throw new SACertificateException("Failed to find cert: " + encryptionAlias);
                }

                PublicKey pk = cert.getPublicKey();
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, pk);
                byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeBase64String(cipherText);
            } catch (IllegalBlockSizeException sizeE) {
                // Too big to use asymmetric encryption, do AES and wrap key in cert
                String key = ServerConfig.getServerConfigKey();
                return key + AES.encrypt(decrypt(key).toCharArray(), value);
            }
        } catch (Exception e) {
            // Every failure, including one on the AES path, is reported as SACertificateException
            // naming the alias.
            throw new SACertificateException("Encryption failed with cert: " + encryptionAlias, e);
        }
    }

    public String decrypt(String value) throws SACertificateException {
        if (value == null) {
            throw new IllegalArgumentException("Decrypt value can't be empty");
        }

        // See if Symmetric
        String key = ServerConfig.getServerConfigKey();
        try {
            // Output from encrypt's AES path starts with the server config key, and the part after
            // that prefix is the AES ciphertext; the key alone is RSA ciphertext of the AES password.
            if (value.startsWith(key) && !value.equals(key)) {
                return AES.decrypt(decrypt(key).toCharArray(), value.substring(key.length()));
            }

            // Any other value is treated as Base64 RSA ciphertext: it is decrypted with the chosen
            // alias's private key and then read as UTF-8.
            PrivateKey pk = (PrivateKey) keyStore.getKey(encryptionAlias, charHashPassword);
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, pk);
            byte[] decryptedData = cipher.doFinal(Base64.decodeBase64(value));

            return new String(decryptedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SACertificateException("Decryption failed with cert: " + encryptionAlias, e);
        }
    }

    public static String getDefaultCertAlias() {
        return DEFAULT_CERT_ALIAS;
    }

}

package kd.ebg.aqap.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import kd.ebg.aqap.common.security.manage.AESCipherSecurity;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Key stores and encrypted settings that the tests make for themselves: an RSA key pair with a
 * self-signed certificate made with Bouncy Castle, saved as PKCS12 in a temporary directory, and
 * values encrypted the way the stored settings are.
 */
public final class TestKeyStores {

    public static final String PASSWORD = "changeit";

    private TestKeyStores() {
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @SuppressWarnings("deprecation")
    public static X509Certificate selfSigned(KeyPair keyPair, String commonName) throws Exception {
        X500Principal subject = new X500Principal("CN=" + commonName);
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(subject);
        generator.setSubjectDN(subject);
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(keyPair.getPrivate());
    }

    /**
     * A PKCS12 file in dir holding the private key and certificate under alias.
     */
    public static byte[] keyStore(File dir, String alias, KeyPair keyPair, X509Certificate cert) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(alias, keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {cert});
        return save(store, new File(dir, alias + ".p12"));
    }

    /**
     * A PKCS12 file in dir holding only the trusted certificate under alias.
     */
    public static byte[] trustStore(File dir, String alias, X509Certificate cert) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry(alias, cert);
        return save(store, new File(dir, alias + "-trust.p12"));
    }

    private static byte[] save(KeyStore store, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Encrypted as a stored setting value: Base64(iv + AES/CBC), key from the cipher key that this sets.
     */
    public static String aesSetting(String text) throws Exception {
        System.setProperty(AESCipherSecurity.CIPHER_KEY, "test-cipher-key");
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest("test-cipher-key".getBytes(StandardCharsets.UTF_8)), 16);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(encrypted, 0, all, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /**
     * Encrypted as a stored password: Base64 of DESede/CBC with key and iv from the SHA-256 of
     * tenant:entity:pkId:field.
     */
    public static String desPassword(String password, String tenantId, String entity, String pkId, String field)
            throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((tenantId + ":" + entity + ":" + pkId + ":" + field).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 24), "DESede"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 24, 32)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }
}

/*
 * Loads a PKCS12 key store from a file path or from a caller-supplied stream, then reads the
 * private key, certificate and public key stored under one alias. initKeyStore must run first,
 * because every getter reads the keyStore field it fills. getAlias falls back to the store's first
 * alias when none was given.
 */
package kd.ebg.aqap.common.security.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 证书工具类
 */
public class P12CertReader {

    private KeyStore keyStore;

    private String certPath;

    private String certPwd;

    private String alias;

    /**
     * Set only by the stream constructor. When it is null, initKeyStore opens certPath instead,
     * and the stream is closed once loaded.
     */
    private InputStream stream;

    private static final String KEY_STORE_TYPE = "PKCS12";

    public P12CertReader(String certPath, String certPwd, String alias) {
        this.certPath = certPath;
        this.certPwd = certPwd;
        this.alias = alias;
    }

    public P12CertReader(InputStream stream, String certPwd, String alias) {
        this.stream = stream;
        this.certPwd = certPwd;
        this.alias = alias;
    }

    /**
     * 获取交易的私钥
     */
    public PrivateKey getPrivateKey() throws Exception {
        // The store password is also used as the key password.
        return (PrivateKey) keyStore.getKey(getAlias(), certPwd.toCharArray());
    }

    /**
     * 获取交易的公钥
     */
    public PublicKey getPublicKey() throws Exception {
        return getCertificate().getPublicKey();
    }

    /**
     * 获取证书的别名
     */
    public String getAlias() throws Exception {
        // A null or empty alias means any alias: the first one the store enumerates is used, and
        // null comes back for a store with no entries.
        if (null != alias && !"".equalsIgnoreCase(alias)) {
            return alias;
        }
        Enumeration<String> aliases = keyStore.aliases();
        if (aliases.hasMoreElements()) {
            return aliases.nextElement();
        }
        return null;
    }

    /**
     * 加载密钥库
     */
    public void initKeyStore() throws Exception {

        // Registers the Bouncy Castle provider only if no provider named "BC" is already present,
        // so repeated calls add it at most once.
        if (null == Security.getProvider("BC")) {
            Security.addProvider(new BouncyCastleProvider());
        }
        keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        if (null == stream) {
            stream = new FileInputStream(new File(certPath));
        }
        keyStore.load(stream, certPwd.toCharArray());
        // Closed right after loading, so the same stream cannot be read by a second call.
        stream.close();
    }

    /**
     * 获取证书
     */
    public Certificate getCertificate() throws Exception {
        return keyStore.getCertificate(getAlias());
    }

}

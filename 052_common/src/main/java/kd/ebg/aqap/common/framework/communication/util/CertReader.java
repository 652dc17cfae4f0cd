/*
 * Wraps one Java KeyStore. The constructor captures the stream, password, alias and the current
 * static store type. initKeyStore then loads the store and closes the stream, and the key getters
 * read from the loaded store. The getters must follow initKeyStore, because keyStore is null until
 * then. When an alias is null or empty, the first alias that the store enumerates is used.
 */
package kd.ebg.aqap.common.framework.communication.util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.security.proxy.ProxyException;

/**
 * 密钥库读取
 * 从密钥库中取签名私钥和证书公钥；密钥库密码同时是私钥密码
 */
public class CertReader {

    /**
     * Read when a reader is created, so a change affects only readers created afterwards.
     */
    private static volatile String keyStoreType = "JKS";

    /**
     * Copied from the static keyStoreType at construction, so this reader keeps its type even if
     * the static value changes later.
     */
    private final String type;

    private final InputStream stream;

    private final String password;

    private final String alias;

    /**
     * 名称，用于提示是哪个密钥库，如 PRIVATEKEY
     */
    private String name = "";

    /**
     * Null until initKeyStore succeeds.
     */
    private KeyStore keyStore;

    /**
     * @param alias 别名；为空时取密钥库中的第一个别名
     */
    public CertReader(InputStream stream, String password, String alias) {
        this.type = keyStoreType;
        this.stream = stream;
        this.password = password;
        this.alias = alias;
    }

    /**
     * 设置之后创建的 CertReader 使用的密钥库类型，如 JKS、PKCS12
     */
    public static void setKeyStoreTypr(String type) {
        keyStoreType = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 加载密钥库并关闭输入流
     */
    public void initKeyStore() {
        // The stream is consumed and closed even when loading fails, so a reader can load only
        // once. Any failure, such as a wrong password or store type, becomes a ProxyException that
        // names this store.
        try (InputStream in = stream) {
            KeyStore store = KeyStore.getInstance(type);
            store.load(in, password.toCharArray());
            keyStore = store;
        } catch (Exception e) {
            throw new ProxyException(String.format(ResManager.loadKDString("加载密钥库%1$s失败：%2$s", "CertReader_0",
                    "ebg-aqap-common"), name, e.getMessage()), e);
        }
    }

    public PrivateKey getPrivateKey() throws Exception {
        // The store password is also used as the key password. KeyStore.getKey returns null when
        // the alias does not exist.
        return (PrivateKey) keyStore.getKey(getAlias(alias), password.toCharArray());
    }

    public PublicKey getPublicKey() throws Exception {
        return getPublicKey(alias);
    }

    /**
     * 该别名证书的公钥
     */
    public PublicKey getPublicKey(String certAlias) throws Exception {
        String realAlias = getAlias(certAlias);
        // realAlias is null only when the store has no aliases. Both that case and an alias
        // without a certificate throw ProxyException, quoting the alias as it was requested.
        Certificate certificate = realAlias == null ? null : keyStore.getCertificate(realAlias);
        if (certificate == null) {
            throw new ProxyException(String.format(ResManager.loadKDString("密钥库%1$s中没有别名为%2$s的证书", "CertReader_1",
                    "ebg-aqap-common"), name, certAlias));
        }
        return certificate.getPublicKey();
    }

    private String getAlias(String certAlias) throws Exception {
        if (certAlias != null && !certAlias.isEmpty()) {
            return certAlias;
        }
        Enumeration<String> aliases = keyStore.aliases();
        // "First" follows the KeyStore implementation's enumeration order, not the order in which
        // entries were added.
        return aliases.hasMoreElements() ? aliases.nextElement() : null;
    }
}

/*
 * Thin subclass of the communication CertReader that passes the stream, password and alias to its
 * parent's constructor. It also exposes the key store type setter.
 */
package kd.ebg.aqap.common.security.utils;

import java.io.InputStream;

/**
 * 密钥库读取（付款签名用）
 */
public class CertReader extends kd.ebg.aqap.common.framework.communication.util.CertReader {

    public CertReader(InputStream stream, String password, String alias) {
        super(stream, password, alias);
    }

    /**
     * 设置之后创建的 CertReader 使用的密钥库类型，如 JKS、PKCS12
     */
    public static void setKeyStoreType(String type) {
        // Delegates to the inherited static setKeyStoreTypr.
        setKeyStoreTypr(type);
    }
}

/*
 * Signs outgoing data. It loads the PKCS#12 content with the password, takes the private key of
 * the first key entry found among the aliases, signs the data with SHA1withRSA and returns the
 * Base64 text of the signature. A store with no key entry raises a business exception. Load, key
 * and signing errors propagate as checked exceptions.
 */
package kd.ebg.aqap.banks.pab.opa.sign.util;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Enumeration;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.apache.commons.codec.binary.Base64;

/**
 * 平安银行开放平台报文签名：用企业 PKCS#12 证书的私钥按 RSA-SHA1 签名，签名值 Base64 编码
 */
public class B2BICUtils {

    private static final String ALGORITHM = "SHA1withRSA";

    /**
     * 签名
     *
     * @param data     待签名数据（报文头与报文体）
     * @param charset  报文字符集，签名值按它计算长度
     * @param pfx      PKCS#12 证书文件内容
     * @param password 证书密码
     * @return Base64 签名值
     */
    public static String sign(byte[] data, String charset, byte[] pfx, String password) throws Exception {
        // A null password is treated as empty. The same password unlocks both the store and the
        // key.
        char[] pwd = password == null ? new char[0] : password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(pfx), pwd);
        PrivateKey privateKey = null;
        Enumeration<String> aliases = keyStore.aliases();
        // The loop stops at the first key entry and skips certificate-only entries. Which key wins
        // depends on the alias order the KeyStore returns.
        while (aliases.hasMoreElements() && privateKey == null) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                privateKey = (PrivateKey) keyStore.getKey(alias, pwd);
            }
        }
        if (privateKey == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("证书中没有私钥", "B2BICUtils_0", "ebg-aqap-banks-pab-opa", new Object[0]));
        }
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(privateKey);
        signature.update(data);
        // Base64 output is ASCII, so any ASCII-compatible charset yields the same signature text.
        return new String(Base64.encodeBase64(signature.sign()), charset);
    }
}

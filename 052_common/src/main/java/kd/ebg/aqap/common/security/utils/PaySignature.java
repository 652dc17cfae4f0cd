/*
 * Holds one shared pair of signature helpers, one that signs with a private key and one that
 * verifies with a public key. Each is built lazily from a JKS key store kept in an aqap_bd_cert
 * record. The record's stored tag is decrypted and Base64-decoded into the key store bytes, and
 * its decrypted value is used as the store password. sign and verify call signInit every time, so
 * a helper missing from the singleton is looked up again on each call until one is stored. With no
 * matching record, sign returns null and verify returns false.
 */
package kd.ebg.aqap.common.security.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.aqap.common.security.manage.AESCipherSecurity;
import kd.ebg.aqap.common.security.proxy.ProxyException;
import kd.ebg.aqap.common.security.proxy.ProxySignature;
import kd.ebg.aqap.common.utils.SpringContextUtil;

public class PaySignature {

    private static final PaySignature instance = new PaySignature();

    private ProxySignature signature;

    private ProxySignature verifySignature;

    public static PaySignature getInstance() {
        return instance;
    }

    public void setSignature(ProxySignature signature) {
        this.signature = signature;
    }

    public ProxySignature getSignature() {
        return signature;
    }

    public void setVerifySignature(ProxySignature verifySignature) {
        this.verifySignature = verifySignature;
    }

    public ProxySignature getVerifySignature() {
        return verifySignature;
    }


    /**
     * Returns an empty map when no record matches, which signInit takes to mean skip this helper.
     * Otherwise "cipher" holds the decrypted bank_config_value and "key" holds the decrypted
     * bank_config_value_tag.
     */
    private static Map<String, String> getPaySignKey(boolean isPrivateKey) {
        Map<String, String> result = new HashMap<>(2);
        QFilter filter = null;
        // The private key comes from the record with file name pay_sign.jks and config id
        // private_key. The public key comes from pay_unsign.jks with public_key.
        if (isPrivateKey) {
            filter = QFilter.of("file_name=? and bank_config_id=?",
                    new Object[] {"pay_sign.jks", "private_key"});

        } else {
            filter = QFilter.of("file_name=? and bank_config_id=?",
                    new Object[] {"pay_unsign.jks", "public_key"});
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                "aqap_bd_cert",
                "bank_config_value, bank_config_value_tag", filter.toArray());
        if (dynamicObject != null) {
            AESCipherSecurity aesCipherSecurity = SpringContextUtil
                    .getBean(AESCipherSecurity.class);
            String cipher = aesCipherSecurity
                    .decrypt(dynamicObject.getString("bank_config_value"));
            String key = aesCipherSecurity
                    .decrypt(dynamicObject.getString("bank_config_value_tag"));
            result.put("key", key);
            result.put("cipher", cipher);
        }
        return result;
    }

    public static void signInit() {
        // The database is skipped only once a signing helper has been stored; a failed or missing
        // load leaves it null, so the next call tries again.
        ProxySignature signature = PaySignature.getInstance().getSignature();
        // 获取签名密钥证书
        if (signature == null) {
            Map<String, String> result = getPaySignKey(true);
            if (result.size() > 0) {
                byte[] fileBytes = Base64.getDecoder().decode(result.get("key"));
                java.io.InputStream fileStream = new ByteArrayInputStream(fileBytes);
                // The key store type is set through a static call on CertReader just before each
                // reader is built.
                CertReader.setKeyStoreType("JKS");
                // The signing key store is read under the alias "server", and both its public and
                // private keys go into the helper.
                CertReader creader = new CertReader(fileStream, result.get("cipher"),
                        "server");
                try {
                    creader.initKeyStore();
                    signature = new ProxySignature(creader.getPublicKey(),
                            creader.getPrivateKey());
                    signature.init();
                    // Stored only after init() succeeds, so a failure leaves the singleton empty
                    // and is rethrown as ProxyException with the cause attached.
                    PaySignature.getInstance().setSignature(signature);
                } catch (Exception ex) {
                    throw new ProxyException(ResManager.loadKDString("初始化签名密钥出错：",
                            "PaySignature_2", "ebg-aqap-common", new Object[0]) + "\n",
                            ex);
                }
            }
        }

        // 获取验签密钥证书
        ProxySignature verifySignature = PaySignature.getInstance().getVerifySignature();
        if (verifySignature == null) {
            Map<String, String> result = getPaySignKey(false);
            if (result.size() > 0) {
                byte[] fileBytes = Base64.getDecoder().decode(result.get("key"));
                java.io.InputStream fileStream = new ByteArrayInputStream(fileBytes);
                CertReader.setKeyStoreType("JKS");
                // The verification reader gets an empty alias, and only its public key is used.
                CertReader cer_reader = new CertReader(fileStream, result.get("cipher"),
                        "");
                try {
                    cer_reader.initKeyStore();
                    verifySignature = new ProxySignature(cer_reader.getPublicKey());
                    verifySignature.init();
                    PaySignature.getInstance().setVerifySignature(verifySignature);
                } catch (Exception ex) {
                    throw new ProxyException(ResManager.loadKDString("初始化验签密钥出错：",
                            "PaySignature_3", "ebg-aqap-common", new Object[0]) + "\n",
                            ex);
                }
            }
        }
    }

    public String sign(String source) {
        signInit();
        ProxySignature signature = PaySignature.getInstance().getSignature();
        // The source text is signed as its UTF-8 bytes, and verify encodes its input the same way.
        if (signature != null) {
            return signature.sign(source.getBytes(Charset.forName("UTF-8")));
        }
        return null;
    }

    public boolean verify(String sign, String source) {
        signInit();
        ProxySignature verifySignature = PaySignature.getInstance().getVerifySignature();
        if (verifySignature != null) {
            byte[] content = source.getBytes(Charset.forName("UTF-8"));
            return verifySignature.verify(sign, content);
        }
        return false;
    }
}

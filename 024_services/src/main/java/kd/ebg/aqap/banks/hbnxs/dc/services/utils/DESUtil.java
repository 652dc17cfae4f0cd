/*
 * Reads a bank-issued secret stored in the current bank login's certificate and uses it to decrypt
 * Base64 3DES message bodies. getCA resolves the secret through the user certificate repository
 * and two layers of platform decryption. decode3Des turns a key string into a 24-byte DESede key
 * via toKeyBytes, decrypts with ECB and PKCS5 padding, and decodes the plain text in the request
 * charset. getCA reads the bank login and tenant from the request context, and decode3Des reads
 * the charset from it, so both must run inside a request.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DesUtil;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.security.manage.AESCipherSecurity;
import kd.ebg.aqap.common.security.manage.CipherInfo;
import kd.ebg.aqap.common.utils.SpringContextUtil;

/**
 * 湖北农信社报文体 3DES 解密
 * 银行返回的密文报文体为 Base64 编码的 DESede/ECB/PKCS5Padding 密文，密钥为银行下发、保存在银行登录证书中的私密串。
 */
public class DESUtil {

    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    /**
     * 取当前银行登录下保存的证书/密钥内容
     *
     * @param id 证书配置标识，如 priSecret
     * @return 密钥内容（明文）
     */
    public static String getCA(String id) {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        // The lookup is by config id, bank login and tenant, so each login keeps its own secret.
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(id,
                RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getCustomId());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("获取密钥[%s]失败，请先配置证书与密钥",
                    "DESUtil_0", "ebg-aqap-banks-hbnxs-dc", new Object[0]), id));
        }
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        // The stored content is unwrapped in order. The AES cipher envelope gives the data and its
        // version, MIME Base64 decoding gives bytes, and decryptProxyCert, keyed by tenant, cipher
        // version and cert id, yields the secret. The result is trimmed of surrounding whitespace.
        CipherInfo cipherInfo = security.getCipherInfo(certInfo.getFileContent());
        byte[] fileBytes = Base64.getMimeDecoder().decode(cipherInfo.getCipherData());
        byte[] content = DesUtil.decryptProxyCert(fileBytes, certInfo.getCustomID(), cipherInfo.getCipherVersion(),
                certInfo.getCertID());
        return StringUtils.trim(StringUtils.byteToString(content));
    }

    /**
     * 3DES 解密
     *
     * @param key  密钥串，取其字节的前24位（16位时按 K1K2K1 扩展）
     * @param data Base64 编码的密文
     * @return 按当前字符集解出的明文
     */
    public static String decode3Des(String key, String data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(toKeyBytes(key), ALGORITHM));
            // The MIME decoder skips line breaks inside the ciphertext, and trim drops leading and
            // trailing blanks.
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(data.trim()));
            return new String(plain, RequestContextUtils.getCharset());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("报文3DES解密失败",
                    "DESUtil_1", "ebg-aqap-banks-hbnxs-dc", new Object[0]), e);
        }
    }

    private static byte[] toKeyBytes(String key) {
        if (StringUtils.isEmpty(key)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("3DES密钥为空",
                    "DESUtil_2", "ebg-aqap-banks-hbnxs-dc", new Object[0]));
        }
        byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        // A 16-byte key K1K2 becomes K1K2K1: bytes 0-15 are copied, then bytes 0-7 are repeated at
        // positions 16-23.
        if (raw.length == 16) {
            byte[] key24 = Arrays.copyOf(raw, 24);
            System.arraycopy(raw, 0, key24, 16, 8);
            return key24;
        }
        // Keys of 1 to 15 or 17 to 23 bytes are refused. Length is counted in UTF-8 bytes, not
        // characters.
        if (raw.length < 24) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("3DES密钥长度应为16或24字节",
                    "DESUtil_3", "ebg-aqap-banks-hbnxs-dc", new Object[0]));
        }
        // For keys of 24 bytes or more, only the first 24 are used; e.g. a 32-byte key loses its
        // last 8 bytes.
        return Arrays.copyOf(raw, 24);
    }
}

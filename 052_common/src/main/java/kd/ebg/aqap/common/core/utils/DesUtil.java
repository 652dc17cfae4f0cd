package kd.ebg.aqap.common.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 证书文件、证书密码解密
 * 使用 3DES（DESede/CBC/PKCS5Padding）。密钥与向量取自所属租户及记录的 SHA-256 摘要：
 * 前24字节为密钥，后8字节为向量，因此每个租户、每条记录的密钥都不同。
 */
public class DesUtil {

    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

    /**
     * 解密证书文件
     * Version 0 files were saved before encryption was introduced and are returned as they are;
     * version 1 files are encrypted with the key of tenantId and certId joined by ':'.
     *
     * @param fileBytes     证书文件内容（密文）
     * @param tenantId      所属租户
     * @param cipherVersion 加密版本
     * @param certId        证书ID
     * @return 证书文件内容（明文）
     */
    public static byte[] decryptProxyCert(byte[] fileBytes, String tenantId, int cipherVersion, String certId) {
        // Version 0 is plain data, so the same array is returned unchanged.
        if (cipherVersion == 0) {
            return fileBytes;
        }
        // Any other version is rejected instead of being tried with a guessed key.
        if (cipherVersion != 1) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的证书加密版本：%s",
                    "DesUtil_0", "ebg-aqap-common"), cipherVersion));
        }
        // The key comes from both ids, so a wrong tenant or cert id gives a different key and
        // usually a padding failure.
        return decrypt(fileBytes, tenantId + ":" + certId);
    }

    /**
     * 解密保存在实体字段中的密码
     * The password is stored as Base64 of its UTF-8 bytes encrypted with the key of tenantId,
     * entity, pkId and field joined by ':'. Null or "" is returned unchanged.
     *
     * @param cipherText 密文
     * @param tenantId   所属租户
     * @param entity     实体标识，如 aqap_proxy_config
     * @param pkId       记录主键
     * @param field      字段名，如 private_key_secret
     * @return 密码明文
     */
    public static String decryptPwd(String cipherText, String tenantId, String entity, String pkId, String field) {
        if (StringUtils.isEmpty(cipherText)) {
            return cipherText;
        }
        // Text that is not valid Base64 throws IllegalArgumentException from the decoder, not the
        // business exception.
        byte[] plain = decrypt(Base64.getDecoder().decode(cipherText), tenantId + ":" + entity + ":" + pkId + ":" + field);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] decrypt(byte[] data, String keySource) {
        try {
            // The 32-byte digest is used up exactly by the 24-byte key and the 8-byte IV. Changing
            // the hash or the join order of keySource leaves all stored data undecryptable.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keySource.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 24), ALGORITHM),
                    new IvParameterSpec(Arrays.copyOfRange(digest, 24, 32)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key or damaged data usually ends here as a padding error, which is rethrown
            // as a business exception with the cause kept.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解密失败", "DesUtil_1", "ebg-aqap-common"), e);
        }
    }
}

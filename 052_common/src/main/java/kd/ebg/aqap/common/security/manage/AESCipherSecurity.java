/*
 * Decrypts configuration values and splits saved certificate content by encryption version.
 * decrypt reads the key text on every call, hashes it to get the AES key, takes the IV from the
 * first 16 decoded bytes and decrypts the rest. Any Base64, length or cipher error comes out as
 * one service exception. getCipherInfo parses a version prefix and treats any other content as
 * version 0 with the text unchanged.
 */
package kd.ebg.aqap.common.security.manage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.springframework.stereotype.Component;

/**
 * 配置值解密（AES/CBC/PKCS5Padding）
 * 密钥为系统属性 ebg.aqap.cipher.key 的 SHA-256 摘要的前16字节，未设置时不能解密。
 * 密文为 Base64(16字节向量 + 加密内容)。
 */
@Component
public class AESCipherSecurity {

    public static final String CIPHER_KEY = "ebg.aqap.cipher.key";

    /**
     * 解密为 UTF-8 文本，null 和空串原样返回
     */
    public String decrypt(String cipherText) {
        if (cipherText == null || cipherText.isEmpty()) {
            return cipherText;
        }
        // The property is read on every call, so a change takes effect on the next decrypt.
        String cipherKey = System.getProperty(CIPHER_KEY);
        if (StringUtils.isEmpty(cipherKey)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未设置配置值解密密钥（系统属性%s）",
                    "AESCipherSecurity_1", "ebg-aqap-common"), CIPHER_KEY));
        }
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            // Exactly 16 bytes would hold only the IV with nothing left to decrypt, so at least 17
            // bytes are required.
            if (data.length <= 16) {
                throw new IllegalArgumentException("cipher text too short");
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cipherKey.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("配置值解密失败", "AESCipherSecurity_0",
                    "ebg-aqap-common"), e);
        }
    }

    /**
     * 拆分保存的证书文件内容
     * Content saved with encryption version n reads "v" + n + ":" + data, e.g. "v1:MIIK...";
     * content without that prefix was saved before encryption and is version 0.
     */
    public CipherInfo getCipherInfo(String data) {
        // For example, v1:MIIK... gives version 1 and the data MIIK..., while v:abc (colon at
        // index 1) and vx:abc (version not numeric) both stay version 0 with the whole string.
        int colon = data.indexOf(':');
        if (data.startsWith("v") && colon > 1) {
            String version = data.substring(1, colon);
            if (StringUtils.isNumeric(version)) {
                return new CipherInfo(Integer.parseInt(version), data.substring(colon + 1));
            }
        }
        return new CipherInfo(0, data);
    }
}

/*
 * Hashes a byte array with SHA-1 and writes the 20-byte digest as 40 uppercase hex characters,
 * high nibble first, one pair per byte.
 */
package kd.ebg.aqap.banks.crcb.dc.helper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * SHA-1 摘要，登录时用于客户号与密码的摘要（不发送明文密码）。
 */
public class SHA1Encrypt {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节的 SHA-1 摘要，40位大写十六进制
     */
    public String getDigestOfString(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking after the shift drops sign extension, so byte 0xAF gives index 10 ('A')
                // then 15 ('F').
                sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}

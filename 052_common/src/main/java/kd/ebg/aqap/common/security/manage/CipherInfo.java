/*
 * Pairs a certificate file's Base64 text with its cipher version, both fixed at construction. It
 * also holds the decoded bytes once a caller sets them.
 */
package kd.ebg.aqap.common.security.manage;

/**
 * 加密保存的证书文件
 * cipherData 是证书文件的 Base64 文本，cipherVersion 是文件的加密版本（0 为未加密），
 * fileBytes 由调用方解码 cipherData 后填入
 */
public class CipherInfo {

    private final int cipherVersion;

    private final String cipherData;

    /**
     * The only mutable field. It is null until setFileBytes is called, and the array is stored
     * without copying.
     */
    private byte[] fileBytes;

    public CipherInfo(int cipherVersion, String cipherData) {
        this.cipherVersion = cipherVersion;
        this.cipherData = cipherData;
    }

    public int getCipherVersion() {
        return cipherVersion;
    }

    public String getCipherData() {
        return cipherData;
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }
}

/*
 * Four independent string fields with no checks. Taking fileContent from one record and customID
 * or certID from another leaves a mismatched set for decryption.
 */
package kd.ebg.aqap.common.model;

/**
 * 证书：保存的证书文件内容及其密码
 * 文件内容为保存时的原文（可带加密版本前缀，见 AESCipherSecurity.getCipherInfo），
 * 解密文件时用所属客户和证书ID
 */
public class CertInfo {
    private String certID;
    private String customID;
    private String fileContent;
    /**
     * Kept in the form it was stored in; nothing here decrypts it.
     */
    private String certPassword;

    public String getCertID() {
        return certID;
    }

    public void setCertID(String certID) {
        this.certID = certID;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }
}

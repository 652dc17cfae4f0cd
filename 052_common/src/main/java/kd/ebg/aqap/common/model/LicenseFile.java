/*
 * Holds what is stored for one uploaded license file: the owning custom ID, the file name, and the
 * license count and expiry parsed from it, all as plain mutable properties.
 */
package kd.ebg.aqap.common.model;

/**
 * 计费4.0上传的许可文件（aqap_license_file）
 * 上传时解析出的许可数量和到期时间与文件一起保存
 */
public class LicenseFile {

    private String customId;

    private String fileName;

    /**
     * 许可分组数量
     */
    private int licenseCount;

    /**
     * 到期时间，ISO 本地日期时间文本，如 2025-12-31T23:59:59
     */
    private String expiredDate;

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLicenseCount() {
        return licenseCount;
    }

    /**
     * A primitive int, so a count that was never set reads as 0.
     */
    public void setLicenseCount(int licenseCount) {
        this.licenseCount = licenseCount;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    /**
     * Stored as text and not parsed here, so a value that is not ISO date-time text is accepted
     * unchanged.
     */
    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }
}

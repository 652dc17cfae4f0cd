/*
 * A mutable holder for one tenant's licence state, filled by caches such as OldLicenseCache and
 * read by callers that check capacity and expiry. The total and used counts are set separately,
 * and the unused count is recomputed from them on each call, so it reflects whatever was set last.
 * deadline and expiredDate are independent fields, and OldLicenseCache fills only expiredDate.
 */
package kd.ebg.aqap.common.license;

import java.time.LocalDate;

/**
 * 租户的银企许可
 * 许可总数、已占用数（每个银行版本的每个功能模块占用一个），以及到期日
 */
public class TenantInfo {

    private String tenantId;

    private int totalLicenseCount;

    private int usedLicenseCount;

    /**
     * 许可到期日（当天仍有效）
     */
    private LocalDate deadline;

    /**
     * 计费4.0许可的到期时间，ISO 本地日期时间文本
     */
    private String expiredDate;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public int getTotalLicenseCount() {
        return totalLicenseCount;
    }

    public void setTotalLicenseCount(int totalLicenseCount) {
        this.totalLicenseCount = totalLicenseCount;
    }

    public int getUsedLicenseCount() {
        return usedLicenseCount;
    }

    public void setUsedLicenseCount(int usedLicenseCount) {
        this.usedLicenseCount = usedLicenseCount;
    }

    /**
     * Total minus used; negative when more is occupied than licensed.
     */
    public int getUnusedLicenseCount() {
        // With a total of 5 and 7 used, this returns -2. It is plain int subtraction with no
        // clamping.
        return totalLicenseCount - usedLicenseCount;
    }

    public LocalDate getDeadline() {
        return deadline;
    }

    public void setDeadline(LocalDate deadline) {
        this.deadline = deadline;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }
}

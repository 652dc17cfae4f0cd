/*
 * Mutable holder for one license-occupation record, linking a customer, a module by name and code,
 * a bank login and a bank version, plus a creator id. It only stores values and checks nothing, so
 * any field may be null until it is set.
 */
package kd.ebg.aqap.common.model.entity.license;

/**
 * 许可占用明细（aqap_license_detail）
 * 一个客户的一个银行版本的一个功能模块占用一个许可
 */
public class LicenseDetail {

    private String customId;

    private String moduleName;

    private String moduleCode;

    private String bankLoginId;

    private String bankVersion;

    /**
     * The field and its accessors spell creatorid in lower case, unlike the other fields, so
     * callers must use getCreatorid and setCreatorid.
     */
    private String creatorid;

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public String getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(String creatorid) {
        this.creatorid = creatorid;
    }
}

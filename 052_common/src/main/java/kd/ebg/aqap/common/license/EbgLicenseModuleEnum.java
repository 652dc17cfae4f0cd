/*
 * Lists the licensable functional modules, each with a localized name, a module code, a localized
 * business-scope description and a sort number. Names and scopes are resolved through
 * MultiLangEnumBridge.loadKDString on every getter call, so they follow the current language.
 * getBusinessScopeWithModuleCode looks a constant up by its code.
 */
package kd.ebg.aqap.common.license;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 功能模块枚举定义
 */
public enum EbgLicenseModuleEnum {
    PAY(new MultiLangEnumBridge("查询与支付","EbgLicenseModuleEnum_0","ebg-aqap-common"), "EBG_QUERY_PAY", new MultiLangEnumBridge("查询余额&明细、普通付款、代发、上划下拨","EbgLicenseModuleEnum_1","ebg-aqap-common"), 1),
    RECEIPT(new MultiLangEnumBridge("电子回单","EbgLicenseModuleEnum_2","ebg-aqap-common"), "EBG_RECEIPT", new MultiLangEnumBridge("电子回单业务","EbgLicenseModuleEnum_3","ebg-aqap-common"),2),
    NOTE(new MultiLangEnumBridge("电子商业汇票","EbgLicenseModuleEnum_4","ebg-aqap-common"), "EBG_NOTE", new MultiLangEnumBridge("电票业务","EbgLicenseModuleEnum_5","ebg-aqap-common"),3);

    /**
     * These fields are not final and have setters, so a change replaces the value on the shared
     * enum constant and is seen by every user of that constant for the rest of the JVM's life.
     */
    private MultiLangEnumBridge moduleName;
    private String moduleCode;
    private MultiLangEnumBridge businessScope;
    private int sort;

    EbgLicenseModuleEnum(MultiLangEnumBridge moduleName, String moduleCode,MultiLangEnumBridge businessScope,int sort){
        this.moduleName = moduleName;
        this.moduleCode = moduleCode;
        this.businessScope = businessScope;
        this.sort = sort;
    }

    public int getSort() {
        return sort;
    }

    public String getModuleName() {
        return moduleName.loadKDString();
    }

    public void setModuleName(MultiLangEnumBridge moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getBusinessScope() {
        return businessScope.loadKDString();
    }

    /**
     * Scans constants in declaration order and returns the first whose code equals the argument,
     * e.g. "EBG_RECEIPT" gives RECEIPT's scope; no match, or a null argument, yields an empty
     * string.
     */
    public static String getBusinessScopeWithModuleCode(String moduleCode){
        EbgLicenseModuleEnum [] values = EbgLicenseModuleEnum.values();
        String result = "";
        for (EbgLicenseModuleEnum ebgLicenseModuleEnum : values) {
            if (ebgLicenseModuleEnum.getModuleCode().equals(moduleCode)) {
                result = ebgLicenseModuleEnum.getBusinessScope();
                break;
            }
        }
        return result;
    }

    public void setBusinessScope(MultiLangEnumBridge businessScope) {
        this.businessScope = businessScope;
    }
}

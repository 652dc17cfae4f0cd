/*
 * Records and counts license usage rows per customer in the license detail entity. isModuleExist
 * and getUsedLicenseCount query that entity by customer and other columns, and saveLicenseInfo
 * inserts new rows. The service holds no state besides the shared instance.
 */
package kd.ebg.aqap.common.framework.services;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.model.constant.EntityKey;
import kd.ebg.aqap.common.model.entity.license.LicenseDetail;

/**
 * 许可占用明细（aqap_license_detail）
 */
public class LicenseDetailService {

    private static final String ENTITY = EntityKey.ENTITY_KEY_LICENSE_DETAIL;

    private static final LicenseDetailService instance = new LicenseDetailService();

    public static LicenseDetailService getInstance() {
        return instance;
    }

    /**
     * 该客户的该银行版本是否已占用该模块的许可
     */
    public boolean isModuleExist(String moduleCode, String bankVersion, String customId) {
        // Returns true as soon as any matching row exists, whatever its bank login.
        return !QueryServiceHelper.query(ENTITY, "module_code",
                QFilter.of("module_code=? and bank_version=? and custom_id=?", moduleCode, bankVersion, customId)
                        .toArray()).isEmpty();
    }

    /**
     * 保存一条许可占用
     */
    public void saveLicenseInfo(LicenseDetail licenseDetail) {
        // Each call inserts a new row without looking for an existing one, so two calls for the
        // same module give two rows.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("custom_id", licenseDetail.getCustomId());
        row.set("module_name", licenseDetail.getModuleName());
        row.set("module_code", licenseDetail.getModuleCode());
        row.set("bank_login_id", licenseDetail.getBankLoginId());
        row.set("bank_version", licenseDetail.getBankVersion());
        row.set("creatorid", licenseDetail.getCreatorid());
        // The creation time comes from the server clock at save time, not from licenseDetail.
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * 客户已占用的许可数
     */
    public int getUsedLicenseCount(String customId) {
        // Counts rows, so a module saved twice counts twice.
        return QueryServiceHelper.query(ENTITY, "module_code", QFilter.of("custom_id=?", customId).toArray()).size();
    }
}

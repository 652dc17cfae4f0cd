/*
 * Fetches a customer's license file summary (file name, license count and expiry) and maps the
 * first matching row to a LicenseFile.
 */
package kd.ebg.aqap.common.model.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.model.LicenseFile;
import kd.ebg.aqap.common.model.constant.EntityKey;

import org.springframework.stereotype.Repository;

/**
 * 计费4.0许可文件表（aqap_license_file）
 */
@Repository
public class LicenseFileRepository {

    /**
     * 客户上传的许可文件，没有上传过时为 null
     */
    public LicenseFile findByCustomId(String customId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_AQAP_LICENSE_FILE,
                "custom_id,file_name,license_count,expired_date", QFilter.of("custom_id=?", customId).toArray());
        // An empty result means no file was uploaded, and callers must handle the null.
        if (rows.isEmpty()) {
            return null;
        }
        // Only the first row is used; any further rows for the same customer are ignored.
        DynamicObject row = rows.get(0);
        LicenseFile licenseFile = new LicenseFile();
        licenseFile.setCustomId(row.getString("custom_id"));
        licenseFile.setFileName(row.getString("file_name"));
        // Read as an int. The expiry date is read as text and is not parsed here.
        licenseFile.setLicenseCount(row.getInt("license_count"));
        licenseFile.setExpiredDate(row.getString("expired_date"));
        return licenseFile;
    }
}

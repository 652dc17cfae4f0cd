/*
 * Reads a bank version's platform certificate. It queries by bank version and config item and
 * takes the first row, and toCertInfo maps that row to a CertInfo, decrypting the stored password
 * through the AESCipherSecurity bean. UserCertRepository, in the same package, reuses toCertInfo.
 */
package kd.ebg.aqap.common.model.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.constant.EntityKey;
import kd.ebg.aqap.common.security.manage.AESCipherSecurity;
import kd.ebg.aqap.common.utils.SpringContextUtil;

import org.springframework.stereotype.Repository;

/**
 * 银行证书表（aqap_platform_cert）：按银行版本保存的平台证书
 * bank_version 银行版本，bank_config_id 证书配置项，custom_id 上传的客户，
 * file_content 证书文件内容，cert_password 证书密码（密文）
 */
@Repository
public class CertRepository {

    /**
     * 银行版本下该配置项的平台证书，密码已解密；没有时为 null
     */
    public CertInfo findPlateFormCertByBankVersionIDAndBankConfigID(String bankVersionID, String bankConfigID) {
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_PLATEFORM_CERT,
                "id,custom_id,file_content,cert_password",
                QFilter.of("bank_version=? and bank_config_id=?", bankVersionID, bankConfigID).toArray());
        // No order is given, so when several rows match, the query decides which one comes first.
        return rows.isEmpty() ? null : toCertInfo(rows.get(0));
    }

    /**
     * 证书ID取记录主键
     */
    static CertInfo toCertInfo(DynamicObject row) {
        CertInfo certInfo = new CertInfo();
        certInfo.setCertID(row.getString("id"));
        certInfo.setCustomID(row.getString("custom_id"));
        certInfo.setFileContent(row.getString("file_content"));
        // The AESCipherSecurity bean is looked up through SpringContextUtil on every call instead
        // of being injected.
        certInfo.setCertPassword(SpringContextUtil.getBean(AESCipherSecurity.class).decrypt(row.getString("cert_password")));
        return certInfo;
    }
}

/*
 * Looks up the certificate a customer stored for one bank login and config item. It maps the first
 * match with CertRepository.toCertInfo, which decrypts the password.
 */
package kd.ebg.aqap.common.model.repository;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.constant.EntityKey;

import org.springframework.stereotype.Repository;

/**
 * 用户证书表（aqap_user_cert）：客户为前置机保存的证书与秘钥
 * bank_login 前置机，bank_config_id 证书配置项，custom_id 客户，
 * file_content 证书文件内容，cert_password 证书密码（密文）
 */
@Repository
public class UserCertRepository {

    /**
     * 客户的前置机下该配置项的证书，密码已解密；没有时为 null
     * 参数次序为调用方传入的次序：证书配置项、前置机、客户
     */
    public CertInfo findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(String bankConfigID, String bankLoginID, String customID) {
        // The filter binds bankLoginID, bankConfigID and customID in that order, following the
        // placeholders rather than the parameter list.
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_USER_CERT,
                "id,custom_id,file_content,cert_password",
                QFilter.of("bank_login=? and bank_config_id=? and custom_id=?", bankLoginID, bankConfigID, customID).toArray());
        // No ordering is given, so when several rows match, the query decides which one comes
        // first.
        return rows.isEmpty() ? null : CertRepository.toCertInfo(rows.get(0));
    }
}

/*
 * Looks up one configuration row for a customer's bank login by exact match on login, customer and
 * config id. It returns the platform DynamicObject itself, so the caller reads bank_config_value
 * from it.
 */
package kd.ebg.aqap.common.model.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.aqap.common.model.constant.EntityKey;

import org.springframework.stereotype.Repository;

/**
 * 银行配置记录表（aqap_bank_login_config）
 * 一行是某客户某前置机的一个参数：bank_login、custom_id、bank_config_id，值在 bank_config_value
 */
@Repository
public class BankLoginConfigRepository {

    /**
     * Columns requested from loadSingle; the parameter's value is in bank_config_value.
     */
    private static final String FIELDS = "bank_login,custom_id,bank_config_id,bank_config_value";

    /**
     * 前置机的一个参数行，没有时为null
     */
    public DynamicObject findByBankLoginIDAndCustomIDAndBankConfigID(String bankLoginID, String customID, String bankConfigID) {
        // All three arguments are bound to ? placeholders, so none of them is spliced into the
        // filter text.
        return BusinessDataServiceHelper.loadSingle(EntityKey.ENTITY_KEY_BANKLOGIN_CONFIG, FIELDS,
                QFilter.of("bank_login=? and custom_id=? and bank_config_id=?", bankLoginID, customID, bankConfigID).toArray());
    }
}

/*
 * Builds the full set of connection parameters for one bank login. getParameter finds the bank
 * version, either from the key or by querying the login record. It fills a map with that version's
 * default values and lays the saved rows for the login and customer over them. The map's get is
 * returned as the IParameter, and each call runs these queries anew.
 */
package kd.ebg.aqap.common.framework.services;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.model.BankLoginConfig;
import kd.ebg.aqap.common.model.BankLoginConfigKey;
import kd.ebg.aqap.common.model.constant.EntityKey;

/**
 * 前置机的银企连接参数
 * 保存的值在平台的银行配置记录表中（前置机 + 参数ID -> 值），未保存的取银行版本元数据的默认值
 */
public class BankLoginConfigService {
    private static final BankLoginConfigService INSTANCE = new BankLoginConfigService();

    public static BankLoginConfigService getInstance() {
        return INSTANCE;
    }

    /**
     * 单个参数的值，未保存时取默认值
     */
    public String getBankLoginConfigValue(BankLoginConfigKey key) {
        // Passing the key's bank version skips the query that would look it up from the login.
        return getParameter(key.getCustomID(), key.getBankLoginId(), key.getBankVersionId()).getBankParameter(key.getBankConfigId());
    }

    /**
     * 前置机的全部参数
     */
    public IParameter getParameter(String customID, String bankLoginID) {
        return getParameter(customID, bankLoginID, null);
    }

    private IParameter getParameter(String customID, String bankLoginID, String bankVersionID) {
        if (bankVersionID == null) {
            DynamicObjectCollection logins = QueryServiceHelper.query(EntityKey.ENTITY_KEY_BANKLOGIN, "bank_version",
                    new QFilter[]{QFilter.of("number=? and custom_id=?", bankLoginID, customID)});
            // If the login is not found, the version stays null and only saved values are
            // returned.
            bankVersionID = logins.isEmpty() ? null : logins.get(0).getString("bank_version");
        }
        Map<String, String> values = new HashMap<>(32);
        BankVersion bankVersion = bankVersionID == null ? null : BankBundleManager.getInstance().getBankVersionInfo(bankVersionID);
        if (bankVersion != null) {
            for (BankLoginConfig config : bankVersion.getBankLoginConfigs()) {
                values.put(config.getKey().getBankConfigId(), config.getDefaultValue());
            }
        }
        // Saved rows are applied after the defaults, so they replace them key by key, even when
        // the saved value is null.
        DynamicObjectCollection saved = QueryServiceHelper.query(EntityKey.ENTITY_KEY_BANKLOGIN_CONFIG, "bank_config_id,bank_config_value",
                new QFilter[]{QFilter.of("bank_login=? and custom_id=?", bankLoginID, customID)});
        for (DynamicObject row : saved) {
            values.put(row.getString("bank_config_id"), row.getString("bank_config_value"));
        }
        // Keys with neither a default nor a saved row read as null.
        return values::get;
    }
}

/*
 * Registers this bank's business parameters under the version ID from CzccbDcMetaDataImpl. The
 * list is the framework's additional items with both flags passed as true.
 */
package kd.ebg.aqap.banks.czccb.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * 沧州银行业务参数：只有框架提供的代发工资开关和交易明细查询日期，没有本行自己的配置项。
 * 代发工资按单笔对私转账发出（见 PretreatmentImpl），所以开关保留。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return CzccbDcMetaDataImpl.BANK_VERSION_ID;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems(true, true);
    }
}

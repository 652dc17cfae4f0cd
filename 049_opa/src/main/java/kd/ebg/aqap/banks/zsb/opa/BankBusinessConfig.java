/*
 * Supplies the business parameter configuration for the ZSB_OPA bank version: the version id and
 * the framework's additional property items, with nothing bank-specific added.
 */
package kd.ebg.aqap.banks.zsb.opa;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * 浙商银行开放平台版业务参数配置
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * 与 ZsbOpaMetaDataImpl.metaDataInit 中的银行版本一致
     */
    @Override
    public String getBankVersionID() {
        return "ZSB_OPA";
    }

    /**
     * 只有框架提供的附加配置项：不开放代发工资（未对接代发接口），提供交易明细查询日期
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems(false, true);
    }
}

/*
 * Registers the business parameters under the fixed version ID "GLB_DC", returning the framework's
 * additional items with both flags true.
 */
package kd.ebg.aqap.banks.glb.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * 桂林银行业务参数：框架提供的代发工资开关（本行有工资发放 CBE070710）和交易明细查询日期。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "GLB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems(true, true);
    }
}

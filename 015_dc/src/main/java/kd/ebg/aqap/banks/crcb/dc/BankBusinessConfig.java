/*
 * Declares the property set of version CRCB_DC, whose list holds only the framework's additional
 * items, obtained with both flags false.
 */
package kd.ebg.aqap.banks.crcb.dc;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;

/**
 * 重庆农商银行直联版的业务参数：只有框架提供的通用附加参数，本行没有自己的参数。
 */
public class BankBusinessConfig extends BankPropertyConfig {

    @Override
    public String getBankVersionID() {
        return "CRCB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        return getBankAddtionalPropertyConfigItems(false, false);
    }
}

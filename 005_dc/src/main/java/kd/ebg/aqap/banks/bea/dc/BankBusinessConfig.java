/*
 * Declares one bank-specific switch for this connector: whether payment summaries carry a KD mark.
 * It is exposed both as a static boolean reader and as an entry in the list of configurable
 * properties for this bank.
 */
package kd.ebg.aqap.banks.bea.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * The default is false. The value choices are the framework's shared false/true pair with
     * Chinese display names, so the switch stays off until someone sets it.
     */
    public static final PropertyConfigItem bea_dc_isAddKDFlagToPay = PropertyConfigItem
            .builder()
            .key("bea_dc_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_0",
                    "ebg-aqap-banks-bea-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款,影响:电子回单摘要会附带KD标记,付款摘要长度增加)",
                            "BankBusinessConfig_4",
                            "ebg-aqap-banks-bea-dc"),
                    new MultiLangEnumBridge("1)否 ：摘要不加入KD标记，默认方式;", "BankBusinessConfig_5",
                            "ebg-aqap-banks-bea-dc"),
                    new MultiLangEnumBridge("2)是 ：摘要加入KD标记.", "BankBusinessConfig_6",
                            "ebg-aqap-banks-bea-dc")))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultFalse)
            .build();


    /**
     * Static, so payment code can check the switch without holding a config instance.
     */
    public static boolean isAddKDFlagToPay() {
        return bea_dc_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the framework's shared additional items, requested with both flags false,
        // and appends this bank's own item last.
        List<PropertyConfigItem> configItemList = getBankAddtionalPropertyConfigItems(false, false);
        configItemList.addAll(
                Lists.newArrayList(bea_dc_isAddKDFlagToPay));
        return configItemList;
    }
}

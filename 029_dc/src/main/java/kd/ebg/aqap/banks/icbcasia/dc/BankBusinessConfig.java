/*
 * Defines one extra per-account setting for this bank, the paying bank's BIC SWIFT code. It adds
 * that setting to the inherited additional property items and reads its value back by account
 * number.
 */
package kd.ebg.aqap.banks.icbcasia.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> bankProps = super.getBankAddtionalPropertyConfigItems(false, false);
        // The BIC item is added after the inherited items, so it is listed last.
        bankProps.addAll(Lists.newArrayList(ICBC_ASIA_BICCODE));
        return bankProps;
    }

    /**
     * 付款银行BICSWIFTCODE
     */
    public static final PropertyConfigItem ICBC_ASIA_BICCODE = PropertyConfigItem.builder()
            .key("ICBC_ASIA_BICCODE")
            .mlName(new MultiLangEnumBridge("付款银行BIC SWIFT CODE", "BankBusinessConfig_0", "ebg-aqap-banks-icbcasia-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款银行BIC SWIFT CODE", "BankBusinessConfig_0", "ebg-aqap-banks-icbcasia-dc")))
            .isAccNo(true)
            .build();

    /**
     * The item is built with isAccNo(true), and the account number is passed as the object ID to
     * look up the value stored for that account.
     */
    public static String getBicCode(String accNo) {
        return ICBC_ASIA_BICCODE.getCurrentValueWithObjectID(accNo);
    }

}

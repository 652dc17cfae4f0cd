/*
 * Declares the four per-account settings the Citi direct-connect channel uses for payments: the
 * paying bank's BIC SWIFT code, the bank's city, and the paying company's English name and street.
 * Each is exposed through a static getter. Every item is built with isAccNo(true). Each getter
 * passes an account number as the object ID to the item's current-value lookup, so the value is
 * read for that one account. getAllPropertyConfigItems gives the framework these items plus the
 * inherited additional items.
 */
package kd.ebg.aqap.banks.citi.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Returns a constant true, so every instance reports itself as a foreign bank.
     */
    @Override
    public boolean isForeignBank() {
        return true;
    }

    public static final PropertyConfigItem CITI_DC_BICCODE = PropertyConfigItem.builder()
            .key("CITI_DC_BICCODE")
            .mlName(new MultiLangEnumBridge("付款银行BIC SWIFT CODE", "BankBusinessConfig_0", "ebg-aqap-banks-citi-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款银行BIC SWIFT CODE", "BankBusinessConfig_0", "ebg-aqap-banks-citi-dc")))
            .isAccNo(true)
            .build();

    public static final PropertyConfigItem CITI_DC_BANKCITY = PropertyConfigItem.builder()
            .key("CITI_DC_BANKCITY")
            .mlName(new MultiLangEnumBridge("付款银行城市（英文）", "BankBusinessConfig_1", "ebg-aqap-banks-citi-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款银行城市（英文）", "BankBusinessConfig_1", "ebg-aqap-banks-citi-dc")))
            .isAccNo(true)
            .build();

    public static final PropertyConfigItem CITI_DC_PAY_COMPANY_ACNT = PropertyConfigItem.builder()
            .key("CITI_DC_PAY_COMPANY_ACNT")
            .mlName(new MultiLangEnumBridge("付款公司名称（英文）", "BankBusinessConfig_2", "ebg-aqap-banks-citi-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款公司名称（英文）", "BankBusinessConfig_2", "ebg-aqap-banks-citi-dc")))
            .isAccNo(true)
            .build();

    public static final PropertyConfigItem CITI_DC_PAY_COMPANY_STREET_ACNT = PropertyConfigItem.builder()
            .key("CITI_DC_PAY_COMPANY_STREET_ACNT")
            .mlName(new MultiLangEnumBridge("付款公司街道名称（英文）", "BankBusinessConfig_3", "ebg-aqap-banks-citi-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款公司街道名称（英文）", "BankBusinessConfig_3", "ebg-aqap-banks-citi-dc")))
            .isAccNo(true)
            .build();


    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Guava's Lists.newArrayList returns a mutable ArrayList, which is why addAll can append
        // the inherited additional items. The four Citi items keep the first four positions.
        List<PropertyConfigItem> propertyConfigItems = Lists.newArrayList(CITI_DC_BICCODE, CITI_DC_BANKCITY,
                CITI_DC_PAY_COMPANY_ACNT, CITI_DC_PAY_COMPANY_STREET_ACNT);
        propertyConfigItems.addAll(getBankAddtionalPropertyConfigItems());
        return propertyConfigItems;
    }

    /**
     * Each getter returns whatever the lookup yields for accNo; no default or null check is
     * applied here.
     */
    public static String getBicCode(String accNo) {
        return CITI_DC_BICCODE.getCurrentValueWithObjectID(accNo);
    }

    public static String getBankCity(String accNo) {
        return CITI_DC_BANKCITY.getCurrentValueWithObjectID(accNo);
    }

    public static String getPayCompany(String accNo) {
        return CITI_DC_PAY_COMPANY_ACNT.getCurrentValueWithObjectID(accNo);
    }

    public static String getPayCompanyStreet(String accNo) {
        return CITI_DC_PAY_COMPANY_STREET_ACNT.getCurrentValueWithObjectID(accNo);
    }

}

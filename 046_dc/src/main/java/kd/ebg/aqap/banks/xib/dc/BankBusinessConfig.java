/*
 * Declares the bank-specific settings offered for the XIB_DC connection: mostly payroll
 * (pay-for-salary) options, plus one setting for transaction-detail notes. Each setting is built
 * once as a static PropertyConfigItem through the builder. It carries a key, a multilingual name
 * and description, the options to choose from, defaults and edit flags. getAllPropertyConfigItems
 * takes the generic items from the inherited getBankAddtionalPropertyConfigItems, appends a chosen
 * set of these items, and returns the combined list.
 */
package kd.ebg.aqap.banks.xib.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Returns the same "XIB_DC" id that XibDcMetaImpl sets through its BANK_VERSION_ID constant;
     * the two strings are equal.
     */
    public String getBankVersionID() {
        return "XIB_DC";
    }

    /**
     * Payroll interface selector. The only option is the salary-payment instruction IESI109010,
     * and it is also the default. The option name, stored value and default all come from resource
     * key BankBusinessConfig_3, so the stored value is the localized text rather than a
     * language-neutral code. It is the only payroll item here declared with mustInput and without
     * readonly.
     */
    private static final PropertyConfigItem XIB_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_0", "ebg-aqap-banks-xib-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_1", "ebg-aqap-banks-xib-dc"),
                    new MultiLangEnumBridge("1)代发工资交易指令(IESI109010);", "BankBusinessConfig_18", "ebg-aqap-banks-xib-dc")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("代发工资交易指令(IESI109010)", "BankBusinessConfig_3", "ebg-aqap-banks-xib-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("代发工资交易指令(IESI109010)", "BankBusinessConfig_3", "ebg-aqap-banks-xib-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("代发工资交易指令(IESI109010)", "BankBusinessConfig_3", "ebg-aqap-banks-xib-dc")))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Same-bank payroll flag. It offers the shared yes/no lists reached through this class, with
     * display names from mlTrueFalseCN and stored values from trueFalseEN. It defaults to
     * defaultTrue and is marked read-only, so the value is shown but not meant to be edited.
     */
    private static final PropertyConfigItem XIB_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_4", "ebg-aqap-banks-xib-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_5", "ebg-aqap-banks-xib-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-xib-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-xib-dc")))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Cross-bank counterpart of the flag above, built the same way but defaulting to defaultFalse.
     * Its yes/no description lines reuse resource keys BankBusinessConfig_19 and _20 from the
     * same-bank item.
     */
    private static final PropertyConfigItem XIB_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-xib-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_9", "ebg-aqap-banks-xib-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-xib-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-xib-dc")))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(BankBusinessConfig.defaultFalse)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Batch size fixed at 50 records per payroll batch: names, values and default each hold the
     * single string "50", and readonly keeps it from being edited. It uses plain sourceNames
     * rather than mlSourceNames, so the option label is the same "50" in every language.
     */
    private static final PropertyConfigItem XIB_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_10", "ebg-aqap-banks-xib-dc"))
            .mlDesc(new MultiLangEnumBridge("代发接口每个批次支持的笔数:", "BankBusinessConfig_11", "ebg-aqap-banks-xib-dc"))
            .sourceNames(Lists.newArrayList("50"))
            .sourceValues(Lists.newArrayList("50"))
            .defaultValues(Lists.newArrayList("50"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    private static final PropertyConfigItem XIB_DC_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_12", "ebg-aqap-banks-xib-dc"))
            .mlDesc(new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_13", "ebg-aqap-banks-xib-dc"))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc")))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    private static final PropertyConfigItem XIB_DC_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_15", "ebg-aqap-banks-xib-dc"))
            .mlDesc(new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_16", "ebg-aqap-banks-xib-dc"))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-xib-dc")))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Transaction-detail note setting, entered through a click-text input rather than picked from
     * a list. It sets no source values, defaults or type, so unlike the payroll items it is not
     * tagged PAY_FOR_SALARY_PARAM. Its name and description share resource key
     * BankBusinessConfig_17.
     */
    private static final PropertyConfigItem XIB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_17", "ebg-aqap-banks-xib-dc"))
            .mlDesc(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_17", "ebg-aqap-banks-xib-dc"))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();


    /**
     * Builds the result by taking the inherited generic item list and appending five of this
     * class's items in a fixed order: payroll interface, same-bank flag, cross-bank flag, batch
     * size, then the detail-note setting.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems();
        // addAll appends to whatever list the inherited call returned, so the bank-specific items
        // always come after the generic ones.
        bankProp.addAll(
                Lists.newArrayList(
                        XIB_DC_SALARY_SELECT,
                        XIB_DC_SALARY_SAME_BANK,
                        XIB_DC_SALARY_OTHER_BANK,
                        XIB_DC_SALARY_BATCH_SIZE,
                        XIB_DC_DetailDesc
                ));
        return bankProp;
    }
}

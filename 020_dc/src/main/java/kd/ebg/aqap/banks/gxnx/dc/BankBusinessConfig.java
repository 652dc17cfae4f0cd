/*
 * Declares the configuration items this bank connector offers, mostly pay-for-salary parameters,
 * and hands them to the framework through getAllPropertyConfigItems. Each item is a static
 * PropertyConfigItem built once at class load. Each has a key, a localized name and description,
 * selectable names and values, and defaults, and the salary ones carry the PAY_FOR_SALARY_PARAM
 * type. The final list starts from the items the base class supplies and then appends this class's
 * items in a fixed order.
 */
package kd.ebg.aqap.banks.gxnx.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Returns a constant literal, so every instance reports the same version ID whatever its
     * state.
     */
    @Override
    public String getBankVersionID() {
        return "YNHTB_DC";
    }

    /**
     * 工资代发参数配置
     */
    private final static PropertyConfigItem GXNX_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_0", "ebg-aqap-banks-gxnx-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_1", "ebg-aqap-banks-gxnx-dc"),
                    new MultiLangEnumBridge("1)工资代发(3003S/R);", "BankBusinessConfig_18", "ebg-aqap-banks-gxnx-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("工资代发(3003S/R)", "BankBusinessConfig_3", "ebg-aqap-banks-gxnx-dc")))
            .sourceValues(Lists.newArrayList("3003S/R"))
            .defaultValues(Lists.newArrayList("3003S/R"))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Same-bank salary flag. Its display names, stored values and default come from the yes/no
     * lists inherited from the base configuration class. These are not declared or imported here,
     * so they must be visible through inheritance. The item is readonly, so it presents the
     * inherited true default.
     */
    private final static PropertyConfigItem GXNX_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_4", "ebg-aqap-banks-gxnx-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_5", "ebg-aqap-banks-gxnx-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-gxnx-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-gxnx-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue).readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Cross-bank salary flag, built exactly like the same-bank flag: the same inherited yes/no
     * lists, the same description options, a true default and readonly.
     */
    private final static PropertyConfigItem GXNX_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-gxnx-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_9", "ebg-aqap-banks-gxnx-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19", "ebg-aqap-banks-gxnx-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20", "ebg-aqap-banks-gxnx-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue).readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Batch size offers a single choice, "1000", used as the display name, stored value and
     * default. It uses plain sourceNames instead of localized ones because the number needs no
     * translation, and readonly keeps it fixed at that value.
     */
    private final static PropertyConfigItem GXNX_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_10", "ebg-aqap-banks-gxnx-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发接口每个批次支持的笔数:", "BankBusinessConfig_11", "ebg-aqap-banks-gxnx-dc")))
            .sourceNames(Lists.newArrayList("1000"))
            .sourceValues(Lists.newArrayList("1000"))
            .defaultValues(Lists.newArrayList("1000")).readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    private final static PropertyConfigItem GXNX_DC_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_12", "ebg-aqap-banks-gxnx-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_13", "ebg-aqap-banks-gxnx-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-gxnx-dc")))
            .sourceValues(Lists.newArrayList("toBeAdd"))
            .defaultValues(Lists.newArrayList("toBeAdd")).readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    private final static PropertyConfigItem GXNX_DC_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_15", "ebg-aqap-banks-gxnx-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_16", "ebg-aqap-banks-gxnx-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_14", "ebg-aqap-banks-gxnx-dc")))
            .sourceValues(Lists.newArrayList("toBeAdd"))
            .defaultValues(Lists.newArrayList("toBeAdd")).readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Detail-note selection differs from the salary items. It sets no source values, defaults or
     * PAY_FOR_SALARY_PARAM type, only a CLICK_TEXT input type, and its key is lower-case, unlike
     * the others.
     */
    private final static PropertyConfigItem GXNX_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_17", "ebg-aqap-banks-gxnx-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_17", "ebg-aqap-banks-gxnx-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();

    /**
     * Combines the base class's additional items with this connector's own items into the one list
     * the framework reads.
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The list returned here is extended in place by addAll on the next line, so the base
        // method must return a modifiable list. The two false arguments are passed through
        // unchanged.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems(false, false);
        // Appends after the base items in this order: interface select, same-bank flag, cross-bank
        // flag, batch size, detail note. That order is the order of the returned list.
        bankProp.addAll(Lists.newArrayList(GXNX_DC_SALARY_SELECT, GXNX_DC_SALARY_SAME_BANK, GXNX_DC_SALARY_OTHER_BANK, GXNX_DC_SALARY_BATCH_SIZE, GXNX_DC_DetailDesc));
        return bankProp;
    }

}

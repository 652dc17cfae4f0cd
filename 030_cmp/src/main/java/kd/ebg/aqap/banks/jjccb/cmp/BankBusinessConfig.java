/*
 * Declares this bank's business parameters as static PropertyConfigItem entries, each built
 * through a fluent builder with a key, a localized name and description, allowed values, defaults
 * and a config type. The salary items share the PAY_FOR_SALARY_PARAM type so they are grouped
 * together, and the yes/no items reuse the inherited mlTrueFalseCN, trueFalseEN and defaultTrue
 * lists. getAllPropertyConfigItems appends five of these items to the inherited additional items
 * to form the list this adapter exposes. isPostscript2Exp reads the detail-note item's current
 * value statically, so it can be called without an instance. getBankVersionID must return the same
 * "JJCCB_CMP" that the metadata class sets.
 */
package kd.ebg.aqap.banks.jjccb.cmp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 九江银行业务参数配置类
 *
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Detail-note item: unlike the others it has no allowed or default values and uses the
     * CLICK_TEXT input type, so its current value is whatever was entered; isPostscript2Exp
     * compares that value with "postscript".
     */
    private static final PropertyConfigItem JJCCB_DC_DETAIL_EXP = PropertyConfigItem
            .builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0",
                    "ebg-aqap-banks-jjccb-cmp"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0",
                            "ebg-aqap-banks-jjccb-cmp")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();


    /**
     * Salary interface choice: "300002" is both the only allowed value and the default, and
     * mustInput(true) makes it mandatory.
     */
    private static final PropertyConfigItem JJCCB_DC_SALARY_SELECT = PropertyConfigItem
            .builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_1",
                    "ebg-aqap-banks-jjccb-cmp"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_2",
                            "ebg-aqap-banks-jjccb-cmp"),
                    new MultiLangEnumBridge("1)代发工资 (300002交易);", "BankBusinessConfig_3",
                            "ebg-aqap-banks-jjccb-cmp")))
            .mlSourceNames(
                    Lists.newArrayList(
                            new MultiLangEnumBridge("代发工资 (300002交易)", "BankBusinessConfig_4",
                                    "ebg-aqap-banks-jjccb-cmp")))
            .sourceValues(Lists.newArrayList("300002"))
            .defaultValues(Lists.newArrayList("300002"))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();


    /**
     * Same-bank salary switch: its labels, values and default come from the inherited yes/no
     * lists, and because it is read-only the default is what takes effect.
     */
    private static final PropertyConfigItem JJCCB_DC_SALARY_SAME_BANK = PropertyConfigItem
            .builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_5",
                    "ebg-aqap-banks-jjccb-cmp"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_6",
                            "ebg-aqap-banks-jjccb-cmp"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_7",
                            "ebg-aqap-banks-jjccb-cmp"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_8",
                            "ebg-aqap-banks-jjccb-cmp")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();


    /**
     * Cross-bank switch built like the same-bank one; its description reuses the resource keys
     * BankBusinessConfig_7 and _8, so editing those texts changes both items.
     */
    private static final PropertyConfigItem JJCCB_DC_SALARY_OTHER_BANK = PropertyConfigItem
            .builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_9",
                    "ebg-aqap-banks-jjccb-cmp"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_10",
                            "ebg-aqap-banks-jjccb-cmp"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_7",
                            "ebg-aqap-banks-jjccb-cmp"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_8",
                            "ebg-aqap-banks-jjccb-cmp")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();


    /**
     * Batch size: "200" is the only allowed value and the default, and it is read-only; it uses
     * plain sourceNames because the label is just the number.
     */
    private static final PropertyConfigItem JJCCB_DC_SALARY_BATCH_SIZE = PropertyConfigItem
            .builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_11",
                    "ebg-aqap-banks-jjccb-cmp"))
            .mlDesc(Lists.newArrayList(

                    new MultiLangEnumBridge("代发接口每个批次支持的笔数:", "BankBusinessConfig_12",
                            "ebg-aqap-banks-jjccb-cmp")))
            .sourceNames(Lists.newArrayList("200"))
            .sourceValues(Lists.newArrayList("200"))
            .defaultValues(Lists.newArrayList("200"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();


    /**
     * Read-only item whose single allowed value and default is "toBeAdd".
     */
    private static final PropertyConfigItem JJCCB_DC_SALARY_DETAIL = PropertyConfigItem
            .builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_13", "ebg-aqap-banks-jjccb-cmp"))
            .mlDesc(Lists.newArrayList(

                    new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_14",
                            "ebg-aqap-banks-jjccb-cmp")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_15",
                    "ebg-aqap-banks-jjccb-cmp")))
            .sourceValues(Lists.newArrayList("toBeAdd"))
            .defaultValues(Lists.newArrayList("toBeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();


    /**
     * Same shape as the previous item, and it reuses the BankBusinessConfig_15 label key.
     */
    private static final PropertyConfigItem JJCCB_DC_SALARY_DETAIL_BANK = PropertyConfigItem
            .builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_16", "ebg-aqap-banks-jjccb-cmp"))
            .mlDesc(Lists.newArrayList(

                    new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_17",
                            "ebg-aqap-banks-jjccb-cmp")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_15",
                    "ebg-aqap-banks-jjccb-cmp")))
            .sourceValues(Lists.newArrayList("toBeAdd"))
            .defaultValues(Lists.newArrayList("toBeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Builds the exposed parameter list: the inherited items come first and these five follow in
     * the listed order.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // addAll on the next line changes this list in place, so it needs
        // getBankAddtionalPropertyConfigItems to return a modifiable list.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems(false, false);
        bankProp.addAll(Lists.newArrayList(
                JJCCB_DC_DETAIL_EXP,
                JJCCB_DC_SALARY_SELECT,
                JJCCB_DC_SALARY_SAME_BANK,
                JJCCB_DC_SALARY_OTHER_BANK,
                JJCCB_DC_SALARY_BATCH_SIZE
        ));
        return bankProp;
    }

    public static boolean isPostscript2Exp() {
        // Calling equalsIgnoreCase on the literal means a null current value gives false rather
        // than an exception, and "POSTSCRIPT" or "PostScript" also gives true.
        return "postscript".equalsIgnoreCase(JJCCB_DC_DETAIL_EXP.getCurrentValue());
    }

    /**
     * Must match the version ID set in JJccbMetaDataImpl.metaDataInit, which uses the same
     * literal.
     */
    public String getBankVersionID() {
        return "JJCCB_CMP";
    }
}

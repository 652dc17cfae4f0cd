/*
 * Declares the configurable properties for the ZZB_DC bank version and exposes a few response-code
 * constants. Each property is built once as a static PropertyConfigItem through the builder, with
 * multilingual names and descriptions, choice values and defaults. Most of them are grouped under
 * the salary-payment parameter type. getAllPropertyConfigItems appends all eight items to the
 * inherited additional items. isSupportVoucherInfosInPayment reads the current value of the
 * voucher item each time it is called. ZzbMetaDataImpl hands out a fresh instance of this class
 * from getPropertyConfig, and the version ID returned here matches the one that class sets.
 */
package kd.ebg.aqap.banks.zzb.dc;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.LinkPayConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Instance field returned by getBankVersionID; it holds the same "ZZB_DC" string that
     * ZzbMetaDataImpl passes to setBankVersionID.
     */
    String BANKVERSIONID = "ZZB_DC";

    /**
     * Public constants for other classes of this bank version; nothing in this class reads them.
     */
    public final static String SUCCESS_CODE = "000000";
    public final static String TIMEOUT_CODE = "000001";
    public final static int DELAYBATCHQUERYTIME = 2;
    /**
     * Same string as the only source and default value of the SALARY_SELECT item below, so a
     * comparison against this constant matches that item's value.
     */
    public final static String SALARY_TRANSCODE = "B2EAgentPayeeSalary";
    //平台错误
    public final static String FAIL_CODE = "999999";
    //默认的请求超时的code，用于判断请求超时的场景
    public final static String OUT_TIME_CODE = "validation.errormsg";

    /**
     * A true/false choice that defaults to false. Per its description, true makes payments carry
     * voucher type 102 with the purpose as voucher number, while false leaves both empty. It is
     * read through isSupportVoucherInfosInPayment.
     */
    private static final PropertyConfigItem SZSRCB_ISSUPPORTVOUCHERINFOSINPAYMENT =
            PropertyConfigItem.builder()
                    .key("SZSRCB_ISSUPPORTVOUCHERINFOSINPAYMENT")
                    .mlName(new MultiLangEnumBridge("是否支持支付信息中的凭证号码、凭证类型", "BankBusinessConfig_0",
                            "ebg-aqap-banks-zzb-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("是否支持支付(50003支付接口)信息中的凭证号码(VoucherNo)、"
                                    + "凭证类型(VoucherType)：", "BankBusinessConfig_22", "ebg-aqap-banks-zzb-dc"),
                            new MultiLangEnumBridge("1)是：凭证类型为102，凭证号码为用途",
                                    "BankBusinessConfig_23", "ebg-aqap-banks-zzb-dc"),
                            new MultiLangEnumBridge("2)否：凭证类型和凭证号码为空，默认方式",
                                    "BankBusinessConfig_3", "ebg-aqap-banks-zzb-dc")))
                    .mlSourceNames(mlTrueFalseCN).sourceValues(trueFalseEN)
                    .defaultValues(defaultFalse)
                    .build();
    /**
     * The only selectable interface is B2EAgentPayeeSalary, which is also the default, and
     * mustInput makes the item required, so exactly one choice is offered.
     */
    private static final PropertyConfigItem ZZB_DC_SALARY_SELECT =
            PropertyConfigItem.builder().key("SALARY_SELECT")
                    .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_4",
                            "ebg-aqap-banks-zzb-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("已对接的代发业务接口:",
                                    "BankBusinessConfig_5", "ebg-aqap-banks-zzb-dc"),
                            new MultiLangEnumBridge("1)代发工资(B2EAgentPayeeSalary);",
                                    "BankBusinessConfig_24", "ebg-aqap-banks-zzb-dc")))
                    .mlSourceNames(
                            Lists.newArrayList(new MultiLangEnumBridge("代发工资(B2EAgentPayeeSalary)",
                                    "BankBusinessConfig_7", "ebg-aqap-banks-zzb-dc")))
                    .sourceValues(Lists.newArrayList("B2EAgentPayeeSalary"))
                    .defaultValues(Lists.newArrayList("B2EAgentPayeeSalary"))
                    .mustInput(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();
    /**
     * Read-only and defaulting to true, so same-bank salary payment is shown as supported and
     * cannot be switched off through this item; the cross-bank item below is set up the same way.
     */
    private static final PropertyConfigItem ZZB_DC_SALARY_SAME_BANK =
            PropertyConfigItem.builder().key("SALARY_SAME_BANK")
                    .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_8",
                            "ebg-aqap-banks-zzb-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("是否支持同行代发工资:",
                                    "BankBusinessConfig_9", "ebg-aqap-banks-zzb-dc"),
                            new MultiLangEnumBridge("1)是;",
                                    "BankBusinessConfig_25", "ebg-aqap-banks-zzb-dc"),
                            new MultiLangEnumBridge("2)否;",
                                    "BankBusinessConfig_26", "ebg-aqap-banks-zzb-dc")))
                    .mlSourceNames(mlTrueFalseCN).sourceValues(trueFalseEN)
                    .defaultValues(defaultTrue)
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();

    private static final PropertyConfigItem ZZB_DC_SALARY_OTHER_BANK =
            PropertyConfigItem.builder().key("SALARY_OTHER_BANK")
                    .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_12",
                            "ebg-aqap-banks-zzb-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("是否支持跨行代发工资:",
                                    "BankBusinessConfig_13", "ebg-aqap-banks-zzb-dc"),
                            new MultiLangEnumBridge("1)是;",
                                    "BankBusinessConfig_25", "ebg-aqap-banks-zzb-dc"),
                            new MultiLangEnumBridge("2)否;",
                                    "BankBusinessConfig_26", "ebg-aqap-banks-zzb-dc")))
                    .mlSourceNames(mlTrueFalseCN).sourceValues(trueFalseEN)
                    .defaultValues(defaultTrue)
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();


    /**
     * Batch size is a single fixed choice of 2000, used as displayed name, stored value and
     * default, and the item is read-only.
     */
    private static final PropertyConfigItem ZZB_DC_SALARY_BATCH_SIZE =
            PropertyConfigItem.builder().key("SALARY_BATCH_SIZE")
                    .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_14",
                            "ebg-aqap-banks-zzb-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发接口每个批次支持的笔数:",
                            "BankBusinessConfig_15", "ebg-aqap-banks-zzb-dc")))
                    .sourceNames(Lists.newArrayList("2000"))
                    .sourceValues(Lists.newArrayList("2000"))
                    .defaultValues(Lists.newArrayList("2000"))
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();
    /**
     * Placeholder item whose only value is "tobeAdd", shown under the to-be-supplemented label and
     * read-only. ZZB_DC_SALARY_DETAIL_BANK below repeats this setup for the online-banking side
     * and reuses label key BankBusinessConfig_18.
     */
    private static final PropertyConfigItem ZZB_DC_SALARY_DETAIL =
            PropertyConfigItem.builder().key("SALARY_DETAIL")
                    .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_16",
                            "ebg-aqap-banks-zzb-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("银企交易明细是否汇总一条明细:",
                                    "BankBusinessConfig_17", "ebg-aqap-banks-zzb-dc")))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("待补充",
                                    "BankBusinessConfig_18", "ebg-aqap-banks-zzb-dc")))
                    .sourceValues(Lists.newArrayList("tobeAdd"))
                    .defaultValues(Lists.newArrayList("tobeAdd"))
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();

    private static final PropertyConfigItem ZZB_DC_SALARY_DETAIL_BANK =
            PropertyConfigItem.builder().key("SALARY_DETAIL_BANK")
                    .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_19",
                            "ebg-aqap-banks-zzb-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("网银交易明细是否汇总一条明细:",
                                    "BankBusinessConfig_20", "ebg-aqap-banks-zzb-dc")))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("待补充",
                                    "BankBusinessConfig_18", "ebg-aqap-banks-zzb-dc")))
                    .sourceValues(Lists.newArrayList("tobeAdd"))
                    .defaultValues(Lists.newArrayList("tobeAdd"))
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();

    /**
     * Free text entered through a CLICK_TEXT input. Unlike the other items it sets no source or
     * default values, and it reuses BankBusinessConfig_21 for both name and description.
     */
    private static final PropertyConfigItem ZZB_DC_DetailDesc =
            PropertyConfigItem.builder().key("detail_note_select")
                    .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_21",
                            "ebg-aqap-banks-zzb-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("交易明细摘要取值",
                                    "BankBusinessConfig_21", "ebg-aqap-banks-zzb-dc")))
                    .inputType(ConfigInputType.CLICK_TEXT.getInputType()).build();

    /**
     * Putting the literal first in Objects.equals gives false when the current value is null or
     * anything other than the exact lowercase "true"; for example "TRUE" yields false. Because the
     * item is a static field, every call reads the one shared item.
     */
    public static boolean isSupportVoucherInfosInPayment() {
        return Objects.equals("true", SZSRCB_ISSUPPORTVOUCHERINFOSINPAYMENT.getCurrentValue());
    }

    public String getBankVersionID() {
        return BANKVERSIONID;
    }

    /**
     * Takes the list returned by the inherited getBankAddtionalPropertyConfigItems, appends the
     * eight items of this class after its entries, and returns that same list. The appended items
     * keep the order written here.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems();
        bankProp.addAll(Lists.newArrayList(SZSRCB_ISSUPPORTVOUCHERINFOSINPAYMENT,
                ZZB_DC_SALARY_SELECT,ZZB_DC_SALARY_SAME_BANK,ZZB_DC_SALARY_OTHER_BANK,
                ZZB_DC_SALARY_BATCH_SIZE,ZZB_DC_SALARY_DETAIL,ZZB_DC_SALARY_DETAIL_BANK,
                ZZB_DC_DetailDesc));
        return bankProp;
    }

    /**
     * Only the allocation-and-pay link mode is declared for this bank version.
     */
    @Override
    public List<LinkPayConfig> getLinkPayConfigs() {
        return Lists.newArrayList(LinkPayConfig.ALLOCATION_AND_PAY);
    }
}

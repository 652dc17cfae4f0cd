/*
 * Defines the configurable properties of the "PAB_DC" bank version as static PropertyConfigItem
 * constants built through the framework builder, and offers static helpers that read their current
 * values. getAllPropertyConfigItems starts from the list supplied by the base class, appends this
 * version's items and then adds an account-type choice of "normal" or "fixed". The static helpers
 * read the items' values back through getCurrentValue, getCurrentValueAsBoolean or
 * getCurrentValueWithObjectID. Those three read a global setting, and the per-account ones look
 * the value up by payment account number. All state lives in the static items, so every instance
 * and every helper sees the same definitions.
 */
package kd.ebg.aqap.banks.pab.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Returns the fixed identifier "PAB_DC", the same string PabDcMetaDateImpl passes to
     * setBankVersionID, which links these properties to that bank version.
     */
    public String getBankVersionID() {
        return "PAB_DC";
    }

    /**
     * Free-text item (CLICK_TEXT input) with no source values and no default; isPurposeAsAbstract
     * and isMergeAsAbstract compare its current value case-insensitively with "purpose" and
     * "merge", so any other text makes both of them return false.
     */
    private static final PropertyConfigItem PAB_DC_DetailDesc =
            PropertyConfigItem.builder()
                    .key("detail_note_select")
                    .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0", "ebg-aqap-banks-pab-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_0", "ebg-aqap-banks-pab-dc")))
                    .inputType(ConfigInputType.CLICK_TEXT.getInputType())
                    .build();


    /**
     * Required choice between the values "XML" and "FILE", defaulting to "XML"; the display names
     * "报文" and "文件" are listed in the same order as those two values, so the two lists have to be
     * edited together.
     */
    private static final PropertyConfigItem PAB_DC_RECEIPT_FORMAT =
            PropertyConfigItem.builder()
                    .key("PAB_DC_RECEIPT_FORMAT")
                    .mlName(new MultiLangEnumBridge("平安银行电子回单格式", "BankBusinessConfig_1", "ebg-aqap-banks-pab-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("获取回单选用的方式：", "BankBusinessConfig_34", "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("1)报文：通过XML报文获取回单信息通过套打模板生成，默认方式; ", "BankBusinessConfig_35", "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("2)文件：通过获取银行推送的回单zip文件包获取，需要部署【电子回单】应用配置。", "BankBusinessConfig_36", "ebg-aqap-banks-pab-dc")
                    ))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("报文", "BankBusinessConfig_5", "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("文件", "BankBusinessConfig_6", "ebg-aqap-banks-pab-dc")
                    ))
                    .sourceValues(Lists.newArrayList("XML",
                            "FILE"))
                    .defaultValues(Lists.newArrayList("XML"))
                    .mustInput(Boolean.TRUE)
                    .build();


    /**
     * Required yes/no item that reuses the inherited mlFalseTrueCN, falseTrueEN and defaultFalse
     * lists, so it starts out false; isAddKDFlagToPay reads it back as a boolean.
     */
    private static final PropertyConfigItem PAB_DC_isAddKDFlagToPay =
            PropertyConfigItem.builder()
                    .key("PAB_DC_isAddKDFlagToPay")
                    .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_7", "ebg-aqap-banks-pab-dc"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款，影响:电子回单摘要会附带KD标记，付款摘要长度增加):",
                                    "BankBusinessConfig_37", "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("1)否 ：摘要不加入KD标记.默认方式;", "BankBusinessConfig_38", "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("2)是 ：摘要加入KD标记.", "BankBusinessConfig_39", "ebg-aqap-banks-pab-dc")
                    ))
                    .mlSourceNames(mlFalseTrueCN)
                    .sourceValues(falseTrueEN)
                    .defaultValues(defaultFalse)
                    .mustInput(Boolean.TRUE)
                    .build();

    //代收付-费项代码
    private static final PropertyConfigItem pab_dc_SalaryBusiType =
            PropertyConfigItem.builder()
                    .key("pab_dc_SalaryBusiType")
                    .mlName(new MultiLangEnumBridge("代收付的费项代码",
                            "BankBusinessConfig_11", "ebg-aqap-banks-pab-dc"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("平安银行代收付的费项代码配置",
                            "BankBusinessConfig_12", "ebg-aqap-banks-pab-dc")))
                    .isAccNo(true)
                    .build();
    //代发代扣-委托单位协议号
    private static final PropertyConfigItem pab_dc_SalaryAgreeNo = PropertyConfigItem.builder()
            .key("pab_dc_SalaryAgreeNo")
            .mlName(new MultiLangEnumBridge("委托单位协议号",
                    "BankBusinessConfig_13", "ebg-aqap-banks-pab-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("平安银行委托单位协议号配置",
                    "BankBusinessConfig_14", "ebg-aqap-banks-pab-dc")))
            .isAccNo(true)
            .build();
    //关联接口 - 代发代扣配置
    private static final PropertyConfigItem pab_dc_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口",
                    "BankBusinessConfig_15", "ebg-aqap-banks-pab-dc"))
            .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("已对接的代发业务接口:",
                                    "BankBusinessConfig_16",
                                    "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("1)代发代扣申请XML接口[4047];",
                                    "BankBusinessConfig_40",
                                    "ebg-aqap-banks-pab-dc")
                    )
            )
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("代发代扣申请XML接口[4047]",
                    "BankBusinessConfig_18", "ebg-aqap-banks-pab-dc"))
            )
            .sourceValues(Lists.newArrayList("4047"))
            .defaultValues(Lists.newArrayList("4047"))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    //是否支持同行代发工资
    private static final PropertyConfigItem pab_dc_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资",
                    "BankBusinessConfig_19", "ebg-aqap-banks-pab-dc"))
            .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("是否支持同行代发工资:",
                                    "BankBusinessConfig_20",
                                    "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("1)是;",
                                    "BankBusinessConfig_41",
                                    "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("2)否;",
                                    "BankBusinessConfig_42",
                                    "ebg-aqap-banks-pab-dc")
                    )
            )
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    //是否支持跨行代发工资
    private static final PropertyConfigItem pab_dc_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资",
                    "BankBusinessConfig_23", "ebg-aqap-banks-pab-dc"))
            .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("是否支持跨行代发工资:",
                                    "BankBusinessConfig_24",
                                    "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("1)是;",
                                    "BankBusinessConfig_41",
                                    "ebg-aqap-banks-pab-dc"),
                            new MultiLangEnumBridge("2)否;",
                                    "BankBusinessConfig_42",
                                    "ebg-aqap-banks-pab-dc")
                    )
            )
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    //每批支持笔数
    private static final PropertyConfigItem pab_dc_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数",
                    "BankBusinessConfig_25", "ebg-aqap-banks-pab-dc"))
            .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("代发接口每个批次支持的笔数:",
                                    "BankBusinessConfig_26",
                                    "ebg-aqap-banks-pab-dc")
                    )
            )
            .sourceNames(Lists.newArrayList("1000"))
            .sourceValues(Lists.newArrayList("1000"))
            .defaultValues(Lists.newArrayList("1000"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    //银企交易明细是否汇总一条明细
    private static final PropertyConfigItem pab_dc_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细",
                    "BankBusinessConfig_27", "ebg-aqap-banks-pab-dc"))
            .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("银企交易明细是否汇总一条明细:",
                                    "BankBusinessConfig_28",
                                    "ebg-aqap-banks-pab-dc")
                    )
            )
            .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("待补充",
                                    "BankBusinessConfig_29",
                                    "ebg-aqap-banks-pab-dc")
                    )
            )
            .sourceValues(Lists.newArrayList("toBeAdd"))
            .defaultValues(Lists.newArrayList("toBeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    //网银交易明细是否汇总一条明细
    private static final PropertyConfigItem pab_dc_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细",
                    "BankBusinessConfig_30", "ebg-aqap-banks-pab-dc"))
            .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("网银交易明细是否汇总一条明细:",
                                    "BankBusinessConfig_31",
                                    "ebg-aqap-banks-pab-dc")
                    )
            )
            .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("待补充",
                                    "BankBusinessConfig_29",
                                    "ebg-aqap-banks-pab-dc")
                    )
            )
            .sourceValues(Lists.newArrayList("toBeAdd"))
            .defaultValues(Lists.newArrayList("toBeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();


    /**
     * Builds the full item list for this bank version: base items first, then this version's items
     * in the order listed, then the account-type choice added by specialAccNoTypeMl.
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The list returned here is extended in place with addAll, so it has to be a list that
        // accepts additions.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems();

        // Mixes general items with those typed PAY_FOR_SALARY_PARAM; the two isAccNo items hold
        // one value per account, which the salary getters below read by account number.
        bankProp.addAll(Lists.newArrayList(
                PAB_DC_DetailDesc,
                PAB_DC_isAddKDFlagToPay,

                pab_dc_SalaryBusiType, //平安银行代收付的费项代码

                pab_dc_SalaryAgreeNo, //平安银行委托单位协议号

                pab_dc_SALARY_SELECT, // 关联接口

                pab_dc_SALARY_SAME_BANK, //是否支持同行代发工资

                pab_dc_SALARY_OTHER_BANK, //是否支持跨行代发工资

                pab_dc_SALARY_BATCH_SIZE //每批笔数
        ));

        // Adds the per-account type choice; the names "普通类" and "定期户" line up by position with the
        // values "normal" and "fixed", and "fixed" is the value isFixedAcnt checks for.
        specialAccNoTypeMl(bankProp,
                Lists.newArrayList(
                        new MultiLangEnumBridge("普通类", "BankBusinessConfig_32", "ebg-aqap-banks-pab-dc"),
                        new MultiLangEnumBridge("定期户", "BankBusinessConfig_33", "ebg-aqap-banks-pab-dc")
                ),
                Lists.newArrayList("normal", "fixed")
        );
        // The same list object obtained from the base class is returned, now holding the base
        // items plus everything added above.
        return bankProp;
    }

    /**
     * Reports whether the account's configured type is the "fixed" choice declared in
     * getAllPropertyConfigItems.
     */
    public static boolean isFixedAcnt(String accNo) {
        // Looks up the account type stored for accNo and compares it ignoring case: "fixed" or
        // "FIXED" gives true, while "normal" or a missing type gives false, because
        // equalsIgnoreCase returns false for a null argument.
        return "fixed".equalsIgnoreCase(BankAcntPropertyConfig.getAccType(accNo));
    }

    /**
     * True only when the detail-summary setting is "purpose" in any letter case.
     */
    public static boolean isPurposeAsAbstract() {
        // Literal first, so a null current value yields false rather than an exception.
        return "purpose".equalsIgnoreCase(PAB_DC_DetailDesc.getCurrentValue());
    }

    /**
     * True only when the detail-summary setting is "merge"; it can never be true together with
     * isPurposeAsAbstract, since one value cannot equal both strings.
     */
    public static boolean isMergeAsAbstract() {
        // Like the check above, a null or empty setting yields false.
        return "merge".equalsIgnoreCase(PAB_DC_DetailDesc.getCurrentValue());
    }

    /*
     * 代收付-费项代码
     */
    public static String getSalaryBusiType(String payAccNo) {
        // Because the item was built with isAccNo(true), the value is read per account, keyed by
        // the paying account number, so different accounts can carry different fee codes.
        return pab_dc_SalaryBusiType.getCurrentValueWithObjectID(payAccNo);
    }

    /*
     * 代发代扣-委托单位协议号配置
     */
    public static String getSalaryAgreeNo(String payAccNo) {
        // Per-account lookup, the same as the fee code: the agreement number configured for
        // payAccNo is returned.
        return pab_dc_SalaryAgreeNo.getCurrentValueWithObjectID(payAccNo);
    }

    /**
     * 支付时是否需要进行KD标记
     */
    public static boolean isAddKDFlagToPay() {
        // Converts the stored "true"/"false" choice to a boolean; with the default value it
        // returns false.
        return PAB_DC_isAddKDFlagToPay.getCurrentValueAsBoolean();
    }


}

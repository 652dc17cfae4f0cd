/*
 * Declares this CCB channel's configurable options as static items and exposes static accessors
 * that the channel code calls to read their current values. getAllPropertyConfigItems takes the
 * inherited additional items, appends this channel's items in a fixed order, and registers a
 * special account-type choice. The accessors read the same static item objects that the list
 * publishes, so those items are state shared across the class. Most yes/no options store the
 * strings "true" and "false", and the accessors turn them into booleans.
 */
package kd.ebg.aqap.banks.ccb.ccip;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * Channel-specific property configuration. Each option is a static PropertyConfigItem built once,
 * and the option list and the static getters share those items.
 */
public class BankBusinessConfig extends BankPropertyConfig {


    /**
     * Fixed identifier "CCB_CCIP", which ties these properties to this bank version.
     */
    public String getBankVersionID() {
        return "CCB_CCIP";
    }

    /**
     * Starts from the inherited additional items and appends this channel's items in the order
     * written, then adds the special account-type option. A new option must go into this list as
     * well as into a field, or it is never returned with the other items.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems();
        list.addAll(Lists.newArrayList(
                CCB_CCIP_CURRENT_BALANCE,
                PAYMENT_FIX_SERIAL_NUM,
                CCB_CCIP_ENTRST_PRJ_ID,
                CCB_CCIP_ISLINKPAYTOCOMPANY,
                CCB_CCIP_IS_AUTHORITY,
                CCB_CCIP_IndividualToCompany,
                CCB_CCIP_IS_USER_NEW_API,
                CCB_CCIP_RECEIPT_PUSH_WAY,
                UP_ACCOUNT,
                ccb_ccip_detail_choose));
        // Labels and values pair by index: the first label ("ordinary type") maps to "normal" and
        // the second ("treasury type") maps to "caizi". Both lists must keep the same length and
        // order.
        specialAccNoTypeMl(list,Lists.newArrayList(new MultiLangEnumBridge("普通类", "BankBusinessConfig_0", "ebg-aqap-banks-ccb-ccip"),
                new MultiLangEnumBridge("财资类", "BankBusinessConfig_1", "ebg-aqap-banks-ccb-ccip")),
                Lists.newArrayList("normal", "caizi"));

        return list;
    }

    /**
     * Per-account yes/no flag (isAccNo) marking a cash-pool parent account, so that bank-generated
     * sweep-up and allocate-down entries can be recognised in transaction details. No default is
     * set, and no getter in this class reads it.
     */
    private static final PropertyConfigItem UP_ACCOUNT = PropertyConfigItem.<Boolean>builder()
            .key("UP_ACCOUNT")
            .mlName(new MultiLangEnumBridge("是否为现金池母账户", "BankBusinessConfig_2", "ebg-aqap-banks-ccb-ccip"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否为母账户用于识别交易明细银行自动产生的上划下拨", "BankBusinessConfig_3", "ebg-aqap-banks-ccb-ccip")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .isAccNo(true)
            .build();

    /**
     * Per-account payroll entrustment project number supplied by the bank. getPrjofCode reads it
     * with the paying account number as the object ID.
     */
    private static final PropertyConfigItem CCB_CCIP_ENTRST_PRJ_ID = PropertyConfigItem.<String>builder()
            .key("CCB_CCIP_ENTRST_PRJ_ID")
            .mlName(new MultiLangEnumBridge("代发委托项目编号", "BankBusinessConfig_4", "ebg-aqap-banks-ccb-ccip"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("银行提供", "BankBusinessConfig_5", "ebg-aqap-banks-ccb-ccip")))
            .isAccNo(true)
            .build();

    /**
     * Stores "linkpayToCompany" (route linked payment through ordinary payment P1CMSET35) or
     * "linkpay" (split into allocation plus external payment). It defaults to "linkpay", is
     * required, and is hidden from the input form.
     */
    private static final PropertyConfigItem CCB_CCIP_ISLINKPAYTOCOMPANY = PropertyConfigItem.<String>builder()
            .key("CCB_CCIP_ISLINKPAYTOCOMPANY")
            .mlName(new MultiLangEnumBridge("联动支付是否需要走普通支付", "BankBusinessConfig_6", "ebg-aqap-banks-ccb-ccip"))
            .mlDesc(
                    Lists.newArrayList(
                            new MultiLangEnumBridge("联动支付是否需要走普通支付:", "BankBusinessConfig_36", "ebg-aqap-banks-ccb-ccip"),
                            new MultiLangEnumBridge("1)是 ：联动支付走普通支付(P1CMSET35)，客户和银行之间有联动支付协议的", "BankBusinessConfig_37", "ebg-aqap-banks-ccb-ccip"),
                            new MultiLangEnumBridge("2)否 ：联动支付不走普通支付，分为下拨和对外支付两笔支付，默认方式", "BankBusinessConfig_38", "ebg-aqap-banks-ccb-ccip")
                    )
            )
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("是", "BankBusinessConfig_10", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("否", "BankBusinessConfig_11", "ebg-aqap-banks-ccb-ccip")))
            .sourceValues(Lists.newArrayList("linkpayToCompany", "linkpay"))
            .defaultValues(Lists.newArrayList("linkpay"))
            .mustInput(Boolean.TRUE)
            .isHide(true)
            .build();

    /**
     * "true" selects the second-review payment interface P1CMSETB0; the default "false" keeps
     * ordinary payments on P1CMSET35.
     */
    private static final PropertyConfigItem CCB_CCIP_IS_AUTHORITY = PropertyConfigItem.<String>builder()
            .key("CCB_CCIP_IS_AUTHORITY")
            .mlName(new MultiLangEnumBridge("普通付款是否选择二次审核支付", "BankBusinessConfig_12", "ebg-aqap-banks-ccb-ccip"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("普通付款是否选择二次审核支付：", "BankBusinessConfig_39", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("1)是：使用二次审核支付接口（P1CMSETB0）", "BankBusinessConfig_40", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("2)否：不使用二次审核，使用普通付款接口（P1CMSET35），默认方式", "BankBusinessConfig_41", "ebg-aqap-banks-ccb-ccip")
            ))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("是", "BankBusinessConfig_10", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("否", "BankBusinessConfig_11", "ebg-aqap-banks-ccb-ccip")))
            .sourceValues(Lists.newArrayList("true", "false"))
            .defaultValues(Lists.newArrayList("false"))
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * "true" sends private payments that would go through payroll P1CLP1051 through ordinary
     * transfer P1CMSET35 instead. The default is "false".
     */
    private static final PropertyConfigItem CCB_CCIP_IndividualToCompany = PropertyConfigItem.<String>builder()
            .key("CCB_CCIP_IndividualToCompany")
            .mlName(new MultiLangEnumBridge("代发转普通转账接口付款", "BankBusinessConfig_16", "ebg-aqap-banks-ccb-ccip"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否采用代发转普通转账接口付款方式：", "BankBusinessConfig_42", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("1)是：代发(P1CLP1051)转为普通转账付款(即对私付款将走普通转账接口(P1CMSET35)进行付款)", "BankBusinessConfig_43", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("2)否：代发不转普通转账付款，默认方式", "BankBusinessConfig_44", "ebg-aqap-banks-ccb-ccip")
            ))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("是", "BankBusinessConfig_10", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("否", "BankBusinessConfig_11", "ebg-aqap-banks-ccb-ccip"))).sourceValues(Lists.newArrayList("true", "false"))
            .defaultValues(Lists.newArrayList("false"))
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * Public, unlike the other items. Its key is "RECEIPT_PUSH_WAY" without the channel prefix,
     * and its type puts it among receipt parameters. "true" means the bank pushes receipts; the
     * default "false" downloads them as a file stream on request.
     */
    public static final PropertyConfigItem CCB_CCIP_RECEIPT_PUSH_WAY = PropertyConfigItem.<String>builder()
            .mlName(new MultiLangEnumBridge("回单是否主动推送模式", "BankBusinessConfig_20", "ebg-aqap-banks-ccb-ccip"))
            .key("RECEIPT_PUSH_WAY")
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("回单是否主动推送模式：", "BankBusinessConfig_45", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("1)是：银行开设主动推送回单通通道，一般用于大客户", "BankBusinessConfig_46", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("2)否：发送请求到银行，使用文件流下载回单，默认方式", "BankBusinessConfig_47", "ebg-aqap-banks-ccb-ccip")
            ))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("是", "BankBusinessConfig_10", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("否", "BankBusinessConfig_11", "ebg-aqap-banks-ccb-ccip"))).sourceValues(Lists.newArrayList("true", "false"))
            .defaultValues(Lists.newArrayList("false"))
            .type(BankPropertyConfigType.RECEIPT_PARAM.getName())
            .build();

    /**
     * "true" fetches electronic receipts through P1CCMW001; the default "false" uses P1CCMS001.
     */
    private static final PropertyConfigItem CCB_CCIP_IS_USER_NEW_API = PropertyConfigItem.<String>builder()
            .key("CCB_CCIP_IS_USER_NEW_API")
            .mlName(new MultiLangEnumBridge("回单下载是否使用P1CCMW001接口", "BankBusinessConfig_24", "ebg-aqap-banks-ccb-ccip"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("1)是：使用新接口P1CCMW001获取电子回单", "BankBusinessConfig_48", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("2)否：使用P1CCMS001获取电子回单，默认方式", "BankBusinessConfig_49", "ebg-aqap-banks-ccb-ccip")
            ))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("是", "BankBusinessConfig_10", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("否", "BankBusinessConfig_11", "ebg-aqap-banks-ccb-ccip")))
            .sourceValues(Lists.newArrayList("true", "false"))
            .defaultValues(Lists.newArrayList("false"))
            .build();

    /**
     * Chooses which field fills the current balance of ordinary accounts. "true" takes
     * InfRpt_AcBa, and the default "false" takes the available balance.
     */
    private static final PropertyConfigItem CCB_CCIP_CURRENT_BALANCE = PropertyConfigItem.<String>builder()
            .key("CCB_CCIP_CURRENT_BALANCE")
            .mlName(new MultiLangEnumBridge("当前余额取值选择", "BankBusinessConfig_27","ebg-aqap-banks-ccb-ccip"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("普通帐号的当前余额 是否使用 信息报告账户余额字段（InfRpt_AcBa）的值:", "BankBusinessConfig_50", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("1)当前余额=信息报告账户余额", "BankBusinessConfig_51", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("2)当前余额=可用余额，默认方式", "BankBusinessConfig_52", "ebg-aqap-banks-ccb-ccip")
            ))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("信息报告账户余额", "BankBusinessConfig_31", "ebg-aqap-banks-ccb-ccip"),
                    new MultiLangEnumBridge("可用余额", "BankBusinessConfig_32", "ebg-aqap-banks-ccb-ccip")))
            .sourceValues(Lists.newArrayList("true", "false"))
            .defaultValues(Lists.newArrayList("false"))
            .build();
    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. A null or any other
     * stored value yields false, which selects the available balance.
     */
    public static boolean currentBalanceChoose() {
        return Boolean.parseBoolean(CCB_CCIP_CURRENT_BALANCE.getCurrentValue());
    }

    /**
     * The key "detail_note_select" differs from the field name. It is entered as click-text and
     * has no source values, and no getter here reads it.
     */
    private static final PropertyConfigItem ccb_ccip_detail_choose = PropertyConfigItem.<String>builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_33", "ebg-aqap-banks-ccb-ccip"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值",
                    "BankBusinessConfig_33", "ebg-aqap-banks-ccb-ccip")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();

    /**
     * When true, every payment instruction submitted for the same payment document reuses one bank
     * serial number, so retries after a failure can be checked against the bank for duplicates. It
     * uses the inherited yes/no labels, values and false default, and input is required.
     */
    private static final PropertyConfigItem PAYMENT_FIX_SERIAL_NUM = PropertyConfigItem.<Boolean>builder()
            .key("payment_fix_serial_num")
            .mlName(new MultiLangEnumBridge("同笔付款单是否使用相同银行流水号", "BankBusinessConfig_34", "ebg-aqap-banks-ccb-ccip"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("为了使用银行流水号加强重复付款检验，对于失败重新支付的场景，对于同一笔付款单提交给银行的多次付款指令使用相同流水号.", "BankBusinessConfig_35", "ebg-aqap-banks-ccb-ccip")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .mustInput(true)
            .build();

    /**
     * Reads CCB_CCIP_IndividualToCompany's current value as a boolean, so callers can decide
     * whether private payments leave the payroll interface.
     */
    public static boolean isIndividualToCompany() {
        return CCB_CCIP_IndividualToCompany.getCurrentValueAsBoolean();
    }

    /**
     * Reads CCB_CCIP_IS_AUTHORITY as a boolean to choose between the second-review and ordinary
     * payment interfaces.
     */
    public static boolean isAuthority() {
        return CCB_CCIP_IS_AUTHORITY.getCurrentValueAsBoolean();
    }


    /**
     * The comparison ignores letter case and is made on the constant, so a null or "linkpay" value
     * returns false, which is the split-payment path.
     */
    public static boolean islinkpayToCompanyPay() {
        return "linkpayToCompany".equalsIgnoreCase(CCB_CCIP_ISLINKPAYTOCOMPANY.getCurrentValue());
    }

    /**
     * The item is per account, so the lookup is scoped by payAccNo. Each paying account can carry
     * its own project number.
     */
    public static String getPrjofCode(String payAccNo) {
        return CCB_CCIP_ENTRST_PRJ_ID.getCurrentValueWithObjectID(payAccNo);
    }

    /**
     * Reads the receipt push option as a boolean. Callers use it to choose between pushed receipts
     * and download on request.
     */
    public static boolean isPushWay() {
        return CCB_CCIP_RECEIPT_PUSH_WAY.getCurrentValueAsBoolean();
    }

    /**
     * Reads CCB_CCIP_IS_USER_NEW_API as a boolean to choose the receipt interface, P1CCMW001 or
     * P1CCMS001.
     */
    public static boolean isUserNewApi() {
        return CCB_CCIP_IS_USER_NEW_API.getCurrentValueAsBoolean();
    }
}

/*
 * Declares the configurable options for the HXB_DC bank version and reads their current values for
 * payment, detail-query and salary logic. Each option is a static PropertyConfigItem built once
 * when the class loads. It carries a key, multilingual labels, allowed stored values, a default
 * and input rules. getAllPropertyConfigItems appends most of these items to the base class's
 * additional items, so they can be listed and edited. The static getters then turn each item's
 * current value into a boolean or string for callers. isUseNewMatchRule instead reads a per-login,
 * per-customer setting straight from the BankLoginConfigRepository bean.
 */
package kd.ebg.aqap.banks.hxb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.LinkPayConfig;
import kd.ebg.aqap.common.framework.properties.PropertyChecker;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.repository.BankLoginConfigRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;

/**
 * The static items below use notNull, mlTrueFalseCN, mlFalseTrueCN, trueFalseEN and defaultTrue
 * from BankPropertyConfig. Those are inherited, so this class declares none of them itself.
 */
public class BankBusinessConfig extends BankPropertyConfig {
    @Override
    public String getBankVersionID() {
        // Returns the same constant on every call, identifying which bank version these settings
        // belong to.
        return "HXB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the base class's list and appends to it, so the result holds the base items
        // first and then this bank's items in the order written below.
        List<PropertyConfigItem> propertyConfigItems = getBankAddtionalPropertyConfigItems();
        // Only the items named here are returned, which includes the private salary items and the
        // detail-summary item. Changing the order here changes the order of the items in the
        // returned list.
        propertyConfigItems.addAll(Lists.newArrayList(
                TRANSFERTOCOMPANY,
                HXB_MN_PayBranchNo,
                useOnlineBankPayment,
                hxb_dc_isAddKDFlagToPay,
                hxb_dc_CompanySelect,
                hxb_mn_acno_PaymentCode,
                HXB_DC_PAYMENT_MODEL,
                HXB_DC_OTHER_BANK_CHANNAL,
                HXB_DC_DETAIL_INTERFAZE,
                HXB_DC_SALARY_SELECT,

                HXB_DC_SALARY_SAME_BANK,

                HXB_DC_SALARY_OTHER_BANK,

                HXB_DC_SALARY_BATCH_SIZE,
                HXB_DC_DetailDesc
        ));
        // Adds an account-type choice with two display labels and the stored values "normal" and
        // "vcp", given in matching order. Label and value lists must stay the same length and
        // order when either is edited.
        specialAccNoTypeMl(propertyConfigItems,
                Lists.newArrayList(new MultiLangEnumBridge("普通类", "BankBusinessConfig_0", "ebg-aqap-banks-hxb-dc"),
                       new MultiLangEnumBridge("虚拟现金池", "BankBusinessConfig_1", "ebg-aqap-banks-hxb-dc")),
                Lists.newArrayList("normal", "vcp"));
        // The list now holds the base items, the fifteen items above, and whatever
        // specialAccNoTypeMl added.
        return propertyConfigItems;
    }

    @Override
    public List<LinkPayConfig> getLinkPayConfigs() {
        // Returns a new one-element list, so ALLOCATION_AND_PAY is the only link-pay mode offered
        // for this bank version.
        return Lists.newArrayList(LinkPayConfig.ALLOCATION_AND_PAY);
    }

    /*划拨转对公支付*/
    public static final PropertyConfigItem TRANSFERTOCOMPANY = PropertyConfigItem.builder()
            .key("transferToCompany")
            .mlName(new MultiLangEnumBridge("划拨转对公支付", "BankBusinessConfig_2", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("将划拨操作转换为对公支付", "BankBusinessConfig_3", "ebg-aqap-banks-hxb-dc")))
            .checkers(Lists.newArrayList(BankBusinessConfig.notNull))
            .mlSourceNames(BankBusinessConfig.mlTrueFalseCN)
            .sourceValues(BankBusinessConfig.trueFalseEN)
            .defaultValues(Lists.newArrayList("false"))
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * True only when the stored value is "true", ignoring case. The item offers trueFalseEN with
     * default "false", so a fresh setup yields false.
     */
    public static boolean isTransferToCompany() {
        return TRANSFERTOCOMPANY.getCurrentValue().equalsIgnoreCase("true");
    }

    /*付款清算行行号*/
    public static final PropertyConfigItem HXB_MN_PayBranchNo = PropertyConfigItem.builder()
            .mlName(new MultiLangEnumBridge("付款清算行行号", "BankBusinessConfig_4", "ebg-aqap-banks-hxb-dc"))
            .key("hxb_mn_PayBranchNo")
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款清算行行号", "BankBusinessConfig_4", "ebg-aqap-banks-hxb-dc")))
            .minValueNum(0)
            .maxValueNum(1)
            .defaultValues(Lists.newArrayList("304100040000"))
            .build();

    /**
     * Falls back to the same constant as the item's default whenever the configured value is
     * empty. Example: "" gives "304100040000", and " 123 " gives "123" after trimming.
     */
    public static String getPayBranchNo() {
        String config = HXB_MN_PayBranchNo.getCurrentValue();
        // Returning here keeps callers from receiving an empty branch number, because the item
        // allows zero values (minValueNum 0).
        if (StringUtils.isEmpty(config)) {
            return "304100040000";
        }
        // Trimming strips spaces typed around the number in the configuration screen.
        return config.trim();
     
    }

    /**
     * 小额跨行转账是否走网银付款
     */
    public static final PropertyConfigItem useOnlineBankPayment = PropertyConfigItem.builder()
            .key("useonlinebankpayment")
            .mlName(new MultiLangEnumBridge("普通转账是否走网银付款", "BankBusinessConfig_5", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("小额（小于50000）跨行转账是否走网银付款", "BankBusinessConfig_6", "ebg-aqap-banks-hxb-dc")))
            .checkers(Lists.newArrayList(notNull))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(Lists.newArrayList("false"))
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * Compares without regard to case, so "TRUE" or "True" also counts as enabled. The item
     * defaults to "false".
     */
    public static boolean isUseOnlineBank() {
        return useOnlineBankPayment.getCurrentValue().equalsIgnoreCase("true");
    }


    /**
     * 付款方式：普通支付或网银授权付款
     */
    public static final PropertyConfigItem HXB_DC_PAYMENT_MODEL = PropertyConfigItem.builder()
            .mlName(new MultiLangEnumBridge("付款方式", "BankBusinessConfig_7", "ebg-aqap-banks-hxb-dc"))
            .key("HXB_DC_PAYMENT_MODEL")
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款方式分为两类:", "BankBusinessConfig_59", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("1)普通的对公对私支付，默认方式。", "BankBusinessConfig_60", "ebg-aqap-banks-hxb-dc"),
                     new MultiLangEnumBridge("2)网银授权付款:修改后，支付都会使用[xhj8004]接口，并且需要在网银端进行授权支付。", "BankBusinessConfig_61", "ebg-aqap-banks-hxb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("转账（不需要网银审核）", "BankBusinessConfig_11", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("网银授权付款（需要在网银进行授权）", "BankBusinessConfig_12", "ebg-aqap-banks-hxb-dc")))
            .sourceValues(Lists.newArrayList("payment_normal", "payment_authorized"))
            .defaultValues(Lists.newArrayList("payment_normal"))
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * Compares the constant against the value rather than the other way round. Only the stored
     * value "payment_authorized" gives true; the default "payment_normal", or any other value,
     * gives false.
     */
    public static boolean isPaymentByAuthorized() {
        return "payment_authorized".equalsIgnoreCase(HXB_DC_PAYMENT_MODEL.getCurrentValue());
    }

    /*支付是否需要在摘要中增加KD标记*/
    public static final PropertyConfigItem hxb_dc_isAddKDFlagToPay = PropertyConfigItem.builder().key("hxb_dc_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记", "BankBusinessConfig_13", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要进行KD标记(摘要中加入KD标记,为了区分付款):", "BankBusinessConfig_62", "ebg-aqap-banks-hxb-dc"),

                    new MultiLangEnumBridge("1)否 ：摘要不加入KD标记.默认方式;", "BankBusinessConfig_63", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("2)是 ：摘要加入KD标记.", "BankBusinessConfig_64", "ebg-aqap-banks-hxb-dc")))
            .mlSourceNames(mlFalseTrueCN)
            .checkers(Lists.newArrayList(notNull))
            .sourceValues(Lists.newArrayList("normal", "addKDFlag"))
            .defaultValues(Lists.newArrayList("normal"))
            .mustInput(Boolean.TRUE).build();

    /**
     * The stored values are "normal" (default) and "addKDFlag". Only the latter, compared without
     * case, makes callers add the flag to the payment summary.
     */
    public static boolean isAddKDFlagToPay() {
        return "addKDFlag".equalsIgnoreCase(hxb_dc_isAddKDFlagToPay.getCurrentValue());
    }


    /**
     * Chooses the corporate-payment interface. The stored value "1" (default) separates same-bank
     * from cross-bank per the description, and "2" uses a single interface for both.
     */
    public static final PropertyConfigItem hxb_dc_CompanySelect = PropertyConfigItem.builder().key("hxb_dc_CompanySelect")
            .mlName(new MultiLangEnumBridge("对公支付接口选择", "BankBusinessConfig_17", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("对公支付接口选择，1.区分同行（0016）跨行（1007） 2.使用（0016）:", "BankBusinessConfig_65", "ebg-aqap-banks-hxb-dc"), new MultiLangEnumBridge("1)方案1 ：区分同行跨行.默认方式;", "BankBusinessConfig_66", "ebg-aqap-banks-hxb-dc"), new MultiLangEnumBridge("2)方案2： 使用0016接口.", "BankBusinessConfig_67", "ebg-aqap-banks-hxb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("方案1", "BankBusinessConfig_21", "ebg-aqap-banks-hxb-dc"), new MultiLangEnumBridge("方案2", "BankBusinessConfig_22", "ebg-aqap-banks-hxb-dc")))
            .sourceValues(Lists.newArrayList("1", "2"))
            .defaultValues(Lists.newArrayList("1"))
            .mustInput(Boolean.TRUE).build();

    /**
     * Example: stored "2" gives true and stored "1" gives false, so callers see false under the
     * default.
     */
    public static boolean isCompany2use0016() {
        return hxb_dc_CompanySelect.getCurrentValue().equalsIgnoreCase("2");
    }

    /**
     * 按账号配置的支付转账交易码
     */
    public static final PropertyConfigItem hxb_mn_acno_PaymentCode = PropertyConfigItem.builder().key("payoent_code")
            .mlName(new MultiLangEnumBridge("支付转账交易码", "BankBusinessConfig_23", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("网银跨行转账（xhj2008）（跨行实时转账，目前单笔5万）,直通转账（xhj3016），行内、跨行大额、票交转账", "BankBusinessConfig_24", "ebg-aqap-banks-hxb-dc")))
            .defaultValues(Lists.newArrayList("xhj2008"))
            .isAccNo(true).build();


    /**
     * Looks up the payment code configured for one account number, since the item was built with
     * isAccNo(true). Its default is "xhj2008".
     */
    public static String getAcntPaymentCode(String accNo) {
        // The value comes from getCurrentValueWithObjectID keyed by accNo, so different accounts
        // can carry different codes.
        return hxb_mn_acno_PaymentCode.getCurrentValueWithObjectID(accNo);
    }


    /**
     * 跨行支付转账类型
     */
    public static final PropertyConfigItem HXB_DC_OTHER_BANK_CHANNAL = PropertyConfigItem.builder()
            .mlName(new MultiLangEnumBridge("跨行支付转账类型", "BankBusinessConfig_25", "ebg-aqap-banks-hxb-dc"))
            .key("HXB_DC_OTHER_BANK_CHANNAL")
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("跨行支付转账类型（目前仅影响8004接口）:", "BankBusinessConfig_68", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("1)大额支付系统，默认方式。", "BankBusinessConfig_69", "ebg-aqap-banks-hxb-dc"),

                    new MultiLangEnumBridge("2)同城票交。 ", "BankBusinessConfig_70", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("3)跨行清算。 ", "BankBusinessConfig_29", "ebg-aqap-banks-hxb-dc")))

            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("大额支付系统", "BankBusinessConfig_30", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("同城票交", "BankBusinessConfig_31", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("跨行清算", "BankBusinessConfig_32", "ebg-aqap-banks-hxb-dc")))
            .sourceValues(Lists.newArrayList("big", "same", "other"))
            .defaultValues(Lists.newArrayList("big"))
            .mustInput(Boolean.TRUE).build();

    /**
     * Returns the raw stored value, one of "big" (default), "same" or "other". Callers compare
     * against these strings, and per the item's description the choice affects only the 8004
     * interface.
     */
    public static String getTransChannal() {
        // No trimming or fallback is applied here, unlike getPayBranchNo.
        return HXB_DC_OTHER_BANK_CHANNAL.getCurrentValue();
    }

    /**
     * 银企直联接口回单格式
     */
    public static boolean isReceiptMethod() {
        // getReceiptFormat always returns "XML", so this method always returns true.
        return getReceiptFormat().equalsIgnoreCase("XML");
    }

    /**
     * The format is a constant, not a configuration item, so it cannot be changed without editing
     * this method.
     */
    public static String getReceiptFormat() {
        // Changing this literal also changes isReceiptMethod, which compares against "XML"
        // ignoring case.
        return "XML";
    }

    /**
     * 交易明细查询接口选择
     */
    public static final PropertyConfigItem HXB_DC_DETAIL_INTERFAZE = PropertyConfigItem.builder()
            .mlName(new MultiLangEnumBridge("交易明细查询接口选择", "BankBusinessConfig_33", "ebg-aqap-banks-hxb-dc"))
            .key("HXB_DC_DETAIL_INTERFAZE")
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细查询接口选择：", "BankBusinessConfig_71", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("1）账户明细查询（xhj8012），支持查询当日及历史的多日明细，默认选项。", "BankBusinessConfig_72", "ebg-aqap-banks-hxb-dc"),

                    new MultiLangEnumBridge("2）单账户多日明细查询（xhj0009）及当日来往账信息查询（xhj5006）", "BankBusinessConfig_36", "ebg-aqap-banks-hxb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("账户明细查询（xhj8012）", "BankBusinessConfig_37", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("单账户多日明细查询（xhj0009）及当日来往账信息查询（xhj5006）", "BankBusinessConfig_38", "ebg-aqap-banks-hxb-dc")))
            .sourceValues(Lists.newArrayList("true", "false"))
            .defaultValues(Lists.newArrayList("true"))
            .mustInput(Boolean.TRUE).build();

    /**
     * The first option (xhj8012 detail query) is stored as "true" and is the default, and the
     * second option is stored as "false". The result comes from getCurrentValueAsBoolean.
     */
    public static boolean is8012Ifaze() {
        // Reordering or renaming the source values in the item would flip which interface this
        // getter selects.
        return HXB_DC_DETAIL_INTERFAZE.getCurrentValueAsBoolean();
    }

    /**
     * 代发工资关联接口
     */
    private static final PropertyConfigItem HXB_DC_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_39", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_40", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("1)代发工资(xhj3001);", "BankBusinessConfig_73", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("2)跨行代发工资(xhj2003);", "BankBusinessConfig_74", "ebg-aqap-banks-hxb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("代发工资(xhj3001)", "BankBusinessConfig_43", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("跨行代发工资(xhj2003)", "BankBusinessConfig_44", "ebg-aqap-banks-hxb-dc")))
            .sourceValues(Lists.newArrayList("xhj3001", "xhj2003"))
            .defaultValues(Lists.newArrayList("xhj3001", "xhj2003"))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * 是否支持同行代发工资
     */
    private static final PropertyConfigItem HXB_DC_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_45", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_46", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_75", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_76", "ebg-aqap-banks-hxb-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * 是否支持跨行代发工资
     */
    private static final PropertyConfigItem HXB_DC_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_49", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_50", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("1)是;", "BankBusinessConfig_75", "ebg-aqap-banks-hxb-dc"),
                    new MultiLangEnumBridge("2)否;", "BankBusinessConfig_76", "ebg-aqap-banks-hxb-dc")))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * 代发接口每个批次支持的笔数
     */
    private static final PropertyConfigItem HXB_DC_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_51", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发接口每个批次支持的笔数:", "BankBusinessConfig_52", "ebg-aqap-banks-hxb-dc")))
            .sourceNames(Lists.newArrayList("50", "1000"))
            .sourceValues(Lists.newArrayList("50", "1000"))
            .defaultValues(Lists.newArrayList("50", "1000"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * 银企交易明细是否汇总一条明细
     */
    private static final PropertyConfigItem HXB_DC_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_53", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_54", "ebg-aqap-banks-hxb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_55", "ebg-aqap-banks-hxb-dc")))
            .sourceValues(Lists.newArrayList("tobeAdd"))
            .defaultValues(Lists.newArrayList("tobeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * 网银交易明细是否汇总一条明细
     */
    private static final PropertyConfigItem HXB_DC_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_56", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_57", "ebg-aqap-banks-hxb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_55", "ebg-aqap-banks-hxb-dc")))
            .sourceValues(Lists.newArrayList("tobeAdd"))
            .defaultValues(Lists.newArrayList("tobeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Uses the CLICK_TEXT input type and sets no source values, default or checkers. No getter in
     * this class reads it, but it is registered in getAllPropertyConfigItems.
     */
    private static final PropertyConfigItem HXB_DC_DetailDesc = PropertyConfigItem.builder().key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_58", "ebg-aqap-banks-hxb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值",
                    "BankBusinessConfig_58", "ebg-aqap-banks-hxb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType()).build();

    /**
     * 是否使用新的匹配规则
     * @param bankLoginID
     *            银行登录id
     * @param customId
     *            客户id
     */
    public static boolean isUseNewMatchRule(String bankLoginID, String customId) {
        // Fetches the repository bean from the Spring context on every call, so this method only
        // works once that context is available.
        BankLoginConfigRepository bo = SpringContextUtil.getBean(BankLoginConfigRepository.class);
        // The setting is found by login ID, customer ID and the config ID "isUseNewRule". It is
        // stored per login and customer, not as one of the static items above.
        DynamicObject result = bo.findByBankLoginIDAndCustomIDAndBankConfigID(bankLoginID, customId,"isUseNewRule");
        // A missing row means the rule was never configured, and this is treated as false.
        if(result==null){
            return false;
        }else if("true".equals(result.getString("bank_config_value"))){
            return true;
        }else {
            // Any stored value other than exactly "true" ends here.
            return false;
        }
    }
}

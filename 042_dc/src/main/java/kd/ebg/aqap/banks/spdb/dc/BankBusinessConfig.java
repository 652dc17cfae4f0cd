/*
 * Declares this bank version's configuration items and the static readers that return their
 * current values. Each item is a static PropertyConfigItem built once when the class is
 * initialised. Account-level items, built with isAccNo(true), are read per account through
 * getCurrentValueWithObjectID with the account number as the key; the other items are read as one
 * global value. getAllPropertyConfigItems merges the inherited additional items with this class's
 * items and attaches an account-type choice list. The static getters let other code read values
 * without an instance. Choices are stored as short string codes, not display labels, so
 * comparisons must use those codes.
 */
package kd.ebg.aqap.banks.spdb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.LinkPayConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * Ties this bank version's item definitions to the BankPropertyConfig base. Shared lists used
 * below, such as mlFalseTrueCN, mlTrueFalseCN, falseTrueEN, trueFalseEN, defaultTrue and
 * defaultFalse, are not declared here and are inherited. Their contents and order decide which
 * label pairs with which stored value.
 */
public class BankBusinessConfig extends BankPropertyConfig {
    public BankBusinessConfig() {
    }

    /**
     * Returns a fixed literal naming the bank version these items belong to; it is the same on
     * every call and does not depend on any configured value.
     */
    public String getBankVersionID() {
        return "SPDB_DC";
    }
    // 账户级
    private final static PropertyConfigItem spdb_dc_unitNo = PropertyConfigItem.builder()
            .key("spdb_dc_unitNo")
            .mlName(new MultiLangEnumBridge("5652代发工资'单位编号'", "BankBusinessConfig_0", "ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("5652代发工资'单位编号'配置","BankBusinessConfig_1","ebg-aqap-banks-spdb-dc"))
            )
            .isAccNo(true)
            .build();

    // 账户级
    private final static PropertyConfigItem spdb_dc_unitNo_other = PropertyConfigItem.builder()
            .key("spdb_dc_unitNo_other")
            .mlName(new MultiLangEnumBridge("5652代发其他'单位编号'", "BankBusinessConfig_2","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("5652代发其他'单位编号'配置","BankBusinessConfig_3","ebg-aqap-banks-spdb-dc")
            ))
            .isAccNo(true)
            .build();

    // 账户级
    private final static PropertyConfigItem INTER_BANPAYCODE01 = PropertyConfigItem.builder()
            .key("INTER_BANPAYCODE01")
            .mlName(new MultiLangEnumBridge("国际收支编码1", "BankBusinessConfig_4","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("国际收支编码1配置","BankBusinessConfig_5","ebg-aqap-banks-spdb-dc")
            ))
            .isAccNo(true)
            .build();


    // 账户级
    private final static PropertyConfigItem SPDB_DC_CONTACTNO = PropertyConfigItem.builder()
            .key("SPDB_DC_CONTACTNO")
            .mlName(new MultiLangEnumBridge("浦发境内外币汇款联系方式", "BankBusinessConfig_6", "ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("浦发境内外币汇款联系方式配置","BankBusinessConfig_7","ebg-aqap-banks-spdb-dc")
            ))
            .isAccNo(true)
            .build();

    // 账户级
    private final static PropertyConfigItem SPDB_DC_REGISTRATIONNNO = PropertyConfigItem.builder()
            .key("SPDB_DC_REGISTRATIONNNO")
            .mlName(new MultiLangEnumBridge("外管局批件/备案表号", "BankBusinessConfig_8", "ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("外管局批件/备案表号配置","BankBusinessConfig_9","ebg-aqap-banks-spdb-dc")
            ))
            .isAccNo(true)
            .build();

    // 账户级
    private final static PropertyConfigItem SPDB_DC_UNIQUE_CHANNELNO = PropertyConfigItem.builder()
            .key("SPDB_DC_UNIQUE_CHANNELNO")
            .mlName(new MultiLangEnumBridge("是否指定唯一渠道","BankBusinessConfig_10","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否指定唯一渠道(代发使用)","BankBusinessConfig_11","ebg-aqap-banks-spdb-dc")
            ))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(Lists.newArrayList("0","1"))
            .defaultValues(Lists.newArrayList("0"))
            .isAccNo(true)
            .build();

    // 账户级
    private final static PropertyConfigItem SPDB_DC_PAYCHANNELNO = PropertyConfigItem.builder()
            .key("SPDB_DC_PAYCHANNELNO")
            .mlName(new MultiLangEnumBridge("支付渠道编号", "BankBusinessConfig_12","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付渠道编号(代发使用)","BankBusinessConfig_13","ebg-aqap-banks-spdb-dc")
            ))
            .isAccNo(true)
            .build();

    // 账户级
    private final static PropertyConfigItem SPDB_DC_TRANSMASTERID = PropertyConfigItem.builder()
            .key("SPDB_DC_TRANSMASTERID")
            .mlName(new MultiLangEnumBridge("企业客户号", "BankBusinessConfig_14", "ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("银行提供，取值优先级高于银企连接通道配置","BankBusinessConfig_15","ebg-aqap-banks-spdb-dc")
            ))
            .isAccNo(true)
            .build();

    // 账户级
    private final static PropertyConfigItem SPDB_DC_PROJECTNUMBER = PropertyConfigItem.builder()
            .key("SPDB_DC_PROJECTNUMBER")
            .mlName(new MultiLangEnumBridge("项目编号","BankBusinessConfig_16","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("项目编号(代发使用,签约时确定)","BankBusinessConfig_17","ebg-aqap-banks-spdb-dc")
            ))
            .isAccNo(true)
            .build();

    // 账户级
    private final static PropertyConfigItem SPDB_DC_FEENO = PropertyConfigItem.builder()
            .key("SPDB_DC_FEENO")
            .mlName(new MultiLangEnumBridge("费项代码", "BankBusinessConfig_18","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("费项代码(代发使用,签约时确定)","BankBusinessConfig_19","ebg-aqap-banks-spdb-dc")
            ))
            .isAccNo(true)
            .build();

    // 账户级
    private final static PropertyConfigItem SPDB_DC_PROJECTNAME = PropertyConfigItem.builder()
            .key("SPDB_DC_PROJECTNAME")
            .mlName(new MultiLangEnumBridge("项目名称", "BankBusinessConfig_20", "ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("项目名称(代发使用,签约时确定)","BankBusinessConfig_21","ebg-aqap-banks-spdb-dc")
            ))
            .isAccNo(true)
            .build();

    /**
     * Chooses between the single and batch payment interfaces (8801 and 8802) and the allocation
     * interface 4605 for allocation payments. Its values are the inherited trueFalseEN list with
     * defaultFalse, and the two labels pair with those values by position. isTransferToCompany
     * reads it with Boolean.parseBoolean, so only a stored "true", in any letter case, yields
     * true; any other value, including null, yields false.
     */
    private final static PropertyConfigItem TRANSFERTOCOMPANY = PropertyConfigItem.builder()
            .key("transferToCompany")
            .type(BankPropertyConfigType.ALLOCATION_PAY_PARAM.getName())
            .mlName(new MultiLangEnumBridge("划拨接口选择", "BankBusinessConfig_22", "ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("划拨接口选择：","BankBusinessConfig_84","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("1)支付接口：划拨接口选择单笔接口8801，批量接口8802 ","BankBusinessConfig_85","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("2)划拨接口：划拨接口选择划拨接口4605，默认方式","BankBusinessConfig_25","ebg-aqap-banks-spdb-dc")

            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("单笔接口8801，批量接口8802","BankBusinessConfig_26","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("划拨接口4605","BankBusinessConfig_27","ebg-aqap-banks-spdb-dc")
            ))
            .sourceValues(trueFalseEN)
            .defaultValues(defaultFalse)
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * Foreign-currency remittance fee bearer, stored as code "1" (payee bears, BEN), "2" (sending
     * bank bears, OUR) or "3" (both sides share, SHA), with "2" as the default. The item is marked
     * mustInput and is not account-level, so getCostBurden returns one code that applies to every
     * account.
     */
    private final static PropertyConfigItem ForeignCurrencyPaymentCostBurden = PropertyConfigItem.builder()
            .key("ForeignCurrencyPaymentCostBurden")
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .mlName(new MultiLangEnumBridge("外币汇款费用承担者", "BankBusinessConfig_28", "ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("外币汇款费用承担者:","BankBusinessConfig_86","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("1)收款人承担：costBurden字段为1-BEN费用，由收款人承担","BankBusinessConfig_87","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("2)发报行承担：costBurden字段为2-OUR费用，由发报行承担，默认方式","BankBusinessConfig_88","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("3)双方各自承担：costBurden字段为3-SHA费用，由双方各自承担","BankBusinessConfig_32","ebg-aqap-banks-spdb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("收款人承担","BankBusinessConfig_33","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("发报行承担","BankBusinessConfig_34","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("双方各自承担","BankBusinessConfig_35","ebg-aqap-banks-spdb-dc")
            ))
            .sourceValues(Lists.newArrayList("1", "2", "3"))
            .defaultValues(Lists.newArrayList("2"))
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * Route choice for interbank payments sent through 8801 and 8802, stored as a code. "1" is the
     * default: same-city before 14:00 and remote after. "2" picks same-city or remote by location
     * regardless of the time, and "3" uses the modern payment route, always remote. The last
     * description line states that one value is configured. isSameCityTimeLimitOn returns the code
     * as a raw string.
     */
    private final static PropertyConfigItem SPDB_DC_TIMES_LIMITED = PropertyConfigItem.builder()
            .key("SPDB_DC_TIMES_LIMITED")
            .mlName(new MultiLangEnumBridge("对公对私付款同城异地汇路配置", "BankBusinessConfig_36", "ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("普通付款（8801）、批量付款（8802）"
                            + " 当跨行付款时，汇路选择方式（remitLocation字段）:","BankBusinessConfig_89","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("1)14点后走异地：付款14点前走同城，14点后走异地(部分浦发银行14点后不受理同城交易)，默认方式","BankBusinessConfig_90","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("2)14点后走同城：同城就走同城，异地就走异地，和时间点无关","BankBusinessConfig_91","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("3)人行现代支付汇路：现代支付汇路选项，无论同城异地都固定走异地","BankBusinessConfig_92","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("(配置值：1 个)","BankBusinessConfig_41","ebg-aqap-banks-spdb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("14点后走异地","BankBusinessConfig_42","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("14点后走同城","BankBusinessConfig_43","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("人行现代支付汇路","BankBusinessConfig_44","ebg-aqap-banks-spdb-dc")
            ))
            .sourceValues(Lists.newArrayList("1", "2", "3"))
            .defaultValues(Lists.newArrayList("1"))
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * Decides whether payments add a KD marker to the summary. Labels come from mlFalseTrueCN and
     * values from falseTrueEN, paired by position, with defaultTrue as the default. Because the
     * item is not account-level, isAddKDFlagToPay reads one global value through
     * getCurrentValueAsBoolean.
     */
    private final static PropertyConfigItem SPDB_DC_IS_ADDKDFLAG = PropertyConfigItem.builder()
            .key("SPDB_DC_IS_ADDKDFLAG")
            .mlName(new MultiLangEnumBridge("支付是否需要KD标记", "BankBusinessConfig_45","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款):","BankBusinessConfig_93","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("1)否 ：摘要不加入KD标记.默认方式;","BankBusinessConfig_94","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("2)是 ：摘要加入KD标记.","BankBusinessConfig_95","ebg-aqap-banks-spdb-dc")

            ))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultTrue)
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * Selects the query used for fixed-term details: "FB21" for notice-deposit queries or "FT20"
     * for ordinary fixed deposits, which is the default. getFixDetailModel returns the code
     * unchanged, so any comparison must use these exact strings.
     */
    private final static PropertyConfigItem SPDB_DC_FIX_DETAIL = PropertyConfigItem.builder()
            .key("SPDB_DC_FIX_DETAIL")
            .mlName(new MultiLangEnumBridge("定期明细查询方式", "BankBusinessConfig_49","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("查询定期明细方式","BankBusinessConfig_96","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("1)FB21利多多通知存款查询","BankBusinessConfig_97","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("2)FT20普通定期存款查询;默认方式","BankBusinessConfig_52","ebg-aqap-banks-spdb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("FB21利多多通知存款查询","BankBusinessConfig_53","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("FT20普通定期存款查询","BankBusinessConfig_54","ebg-aqap-banks-spdb-dc")
            ))
            .sourceValues(Lists.newArrayList("FB21", "FT20"))
            .defaultValues(Lists.newArrayList("FT20"))
            .mustInput(Boolean.TRUE)
            .build();

    /**
     * Lists the salary interfaces in the salary parameter group under key "SALARY_SELECT". Both
     * "5652" and "8802" are given as defaults, so this item holds a set of codes rather than one
     * choice. It is separate from spdb_dc_salary_select, which is the item isUse8802ForSalary
     * reads.
     */
    private final static PropertyConfigItem spdb_dc_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_55","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("已对接的代发业务接口:","BankBusinessConfig_56","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("1)5652代发工资文件提交/预校验;","BankBusinessConfig_98","ebg-aqap-banks-spdb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("5652代发工资文件提交/预校验","BankBusinessConfig_58","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("8802大批量支付","BankBusinessConfig_59","ebg-aqap-banks-spdb-dc")
            ))
            .sourceValues(Lists.newArrayList("5652", "8802"))
            .defaultValues(Lists.newArrayList("5652", "8802"))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Read-only flag in the salary group for same-bank salary payment, defaulting to defaultTrue.
     * Labels from mlTrueFalseCN pair with values from trueFalseEN by position, so these two
     * inherited lists must keep matching order.
     */
    private final static PropertyConfigItem spdb_dc_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_60","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持同行代发工资:","BankBusinessConfig_61","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("1)是;","BankBusinessConfig_99","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("2)否;","BankBusinessConfig_100","ebg-aqap-banks-spdb-dc")
            ))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Same shape as the same-bank item but for cross-bank salary payment. It is also read-only,
     * also sits in the salary group and also defaults to defaultTrue.
     */
    private final static PropertyConfigItem spdb_dc_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_64","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持跨行代发工资:","BankBusinessConfig_65","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("1)是;","BankBusinessConfig_99","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("2)否;","BankBusinessConfig_100","ebg-aqap-banks-spdb-dc")
            ))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Fixed salary batch size. The only name, the only value and the default are all "20", and the
     * item is read-only, so the setting stays at 20 records per batch.
     */
    private final static PropertyConfigItem spdb_dc_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_66","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("代发接口每个批次支持的笔数:","BankBusinessConfig_67","ebg-aqap-banks-spdb-dc")
            ))
            .sourceNames(Lists.newArrayList("20"))
            .sourceValues(Lists.newArrayList("20"))
            .defaultValues(Lists.newArrayList("20"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    private final static PropertyConfigItem spdb_dc_SALARY_DETAIL = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_68","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("银企交易明细是否汇总一条明细:","BankBusinessConfig_69","ebg-aqap-banks-spdb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("待补充","BankBusinessConfig_70","ebg-aqap-banks-spdb-dc")
            ))
            .sourceValues(Lists.newArrayList("tobeAdd"))
            .defaultValues(Lists.newArrayList("tobeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    private final static PropertyConfigItem spdb_dc_SALARY_DETAIL_BANK = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_71","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("网银交易明细是否汇总一条明细:","BankBusinessConfig_72","ebg-aqap-banks-spdb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("待补充","BankBusinessConfig_70","ebg-aqap-banks-spdb-dc")
            ))
            .sourceValues(Lists.newArrayList("tobeAdd"))
            .defaultValues(Lists.newArrayList("tobeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Per its description, retries of the same payment order reuse one bank serial number, so the
     * bank's serial-number check can catch repeated payments. Values come from falseTrueEN paired
     * with mlFalseTrueCN, the default is defaultFalse, and the item is marked mustInput.
     */
    private final static PropertyConfigItem PAYMENT_FIX_SERIAL_NUM = PropertyConfigItem.builder()
            .key("payment_fix_serial_num")
            .mlName(new MultiLangEnumBridge("同笔付款单是否使用相同银行流水号","BankBusinessConfig_73","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("为了使用银行流水号加强重复付款检验，对于失败重新支付的场景，对于同一笔付款单提交给银行的多次付款指令使用相同流水号.","BankBusinessConfig_74","ebg-aqap-banks-spdb-dc")))
            .mlSourceNames(mlFalseTrueCN)
            .sourceValues(falseTrueEN)
            .defaultValues(defaultFalse)
            .mustInput(true)
            .build();

    /**
     * Item for choosing where the transaction-detail summary value comes from. It uses the
     * CLICK_TEXT input type and, unlike the other items, declares no source, name or default
     * values.
     */
    private final static PropertyConfigItem spdb_dc_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值", "BankBusinessConfig_75","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_75","ebg-aqap-banks-spdb-dc")
            ))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();

    // 代发选择接口
    private final static PropertyConfigItem spdb_dc_salary_select = PropertyConfigItem.builder()
            .key("spdb_dc_salary_select")
            .mlName(new MultiLangEnumBridge("代发接口选择", "BankBusinessConfig_76","ebg-aqap-banks-spdb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("代发接口选择：","BankBusinessConfig_101","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("1)8802：大批量支付","BankBusinessConfig_102","ebg-aqap-banks-spdb-dc"),
                    new MultiLangEnumBridge("2)5652：代发工资，默认方式","BankBusinessConfig_79","ebg-aqap-banks-spdb-dc")
            ))
            .sourceNames(Lists.newArrayList("8802","5652"))
            .sourceValues(Lists.newArrayList("8802","5652"))
            .defaultValues(Lists.newArrayList("5652"))
            .type(BankPropertyConfigType.PAY_BIZ_PARAM.getName())
            .mustInput(true)
            .build();

    /**
     * Builds the item list for this bank version: inherited additional items first, then the 23
     * items listed below in their listed order, then the account-type choices.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Order here is the order in which these items follow the inherited ones.
        // spdb_dc_SALARY_SELECT (key "SALARY_SELECT") and spdb_dc_salary_select (key
        // "spdb_dc_salary_select") are separate items, and both are included.
        List<PropertyConfigItem> propertyConfigItems = Lists.newArrayList(
                PAYMENT_FIX_SERIAL_NUM,
                spdb_dc_unitNo,
                spdb_dc_unitNo_other,
                INTER_BANPAYCODE01,
                SPDB_DC_CONTACTNO,
                SPDB_DC_REGISTRATIONNNO,
                SPDB_DC_PAYCHANNELNO,
                SPDB_DC_TRANSMASTERID,
                SPDB_DC_FEENO,
                SPDB_DC_PROJECTNAME,
                TRANSFERTOCOMPANY,
                ForeignCurrencyPaymentCostBurden,
                SPDB_DC_TIMES_LIMITED,
                SPDB_DC_IS_ADDKDFLAG,
                SPDB_DC_FIX_DETAIL,
                SPDB_DC_UNIQUE_CHANNELNO,
                SPDB_DC_PROJECTNUMBER,
                spdb_dc_SALARY_SELECT,
                spdb_dc_SALARY_SAME_BANK,
                spdb_dc_SALARY_OTHER_BANK,
                spdb_dc_SALARY_BATCH_SIZE,
                spdb_dc_DetailDesc,
                spdb_dc_salary_select);
        // Starts from the inherited items so they come ahead of this bank's own items in the
        // result.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems();
        // addAll changes the list returned by the base class in place, so that list must accept
        // additions. The same list object is what this method returns.
        bankProp.addAll(propertyConfigItems);
        // Passes four account-type labels and the codes "normal", "vcp", "notice" and "fixed". The
        // two lists pair by index: the first label goes with "normal" and the fourth with "fixed".
        // Adding a type means adding to both lists at the same position.
        specialAccNoTypeMl(bankProp,
                Lists.newArrayList(
                        new MultiLangEnumBridge("普通类","BankBusinessConfig_80","ebg-aqap-banks-spdb-dc"),
                        new MultiLangEnumBridge("虚拟现金池", "BankBusinessConfig_81","ebg-aqap-banks-spdb-dc"),
                        new MultiLangEnumBridge("通知存款户","BankBusinessConfig_82","ebg-aqap-banks-spdb-dc"),
                        new MultiLangEnumBridge("定期户","BankBusinessConfig_83","ebg-aqap-banks-spdb-dc")
                ),
                Lists.newArrayList("normal", "vcp", "notice", "fixed")
        );
        return bankProp;
    }

    /**
     * Global switch rather than a per-account one. getCurrentValueAsBoolean turns the stored value
     * into a boolean, so the result depends on how that method reads the falseTrueEN codes.
     */
    public static boolean isAddKDFlagToPay() {
        return SPDB_DC_IS_ADDKDFLAG.getCurrentValueAsBoolean();
    }

    /**
     * Per-account lookup: getCurrentValueWithObjectID keys the account-level item by the given
     * account number, so each account can hold its own unit number. The item label ties this
     * number to 5652 salary payments.
     */
    public static String getUnitNo(String accNo) {
        return spdb_dc_unitNo.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Same per-account lookup as getUnitNo, but for the unit number the label ties to 5652
     * payments other than salary.
     */
    public static String getUnitNoOther(String accNo) {
        return spdb_dc_unitNo_other.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Despite the "is" prefix, this returns the raw route code "1", "2" or "3" rather than a
     * boolean. It must be compared against those codes, and the value is global, not per account.
     */
    public static String isSameCityTimeLimitOn() {
        return SPDB_DC_TIMES_LIMITED.getCurrentValue();
    }


    /**
     * Per-account contact detail for domestic foreign-currency remittances, read with the account
     * number as the object ID.
     */
    public static String getContactNo(String accNo) {
        return SPDB_DC_CONTACTNO.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Returns the fee-bearer code "1", "2" or "3" as stored. One value covers all accounts because
     * the item is not account-level.
     */
    public static String getCostBurden() {
        return ForeignCurrencyPaymentCostBurden.getCurrentValue();
    }


    /**
     * Per-account first international balance-of-payments code, read with the account number as
     * the object ID.
     */
    public static String getInterBanPayCode01(String accNo) {
        return INTER_BANPAYCODE01.getCurrentValueWithObjectID(accNo);
    }


    /**
     * Per-account approval or filing number issued by the foreign exchange administration, read
     * with the account number as the object ID.
     */
    public static String getRegistrationnNo(String accNo) {
        return SPDB_DC_REGISTRATIONNNO.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Per-account payment channel number labelled for salary payments. The flag read by
     * isUniqueChannelno is also per account and carries the same salary-use label.
     */
    public static String getPayChannelNo(String accNo) {
        return SPDB_DC_PAYCHANNELNO.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Per-account enterprise customer number. Its description says this bank-provided value has
     * priority over the value in the bank connection channel configuration.
     */
    public static String getPayMasterID(String accNo) {
        return SPDB_DC_TRANSMASTERID.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Per-account project number; its label says it is used for salary payments and fixed when the
     * agreement is signed.
     */
    public static String getProjectNumber(String accNo) {
        return SPDB_DC_PROJECTNUMBER.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Per-account project name, labelled like the project number as used for salary payments and
     * fixed at signing.
     */
    public static String getProjectName(String accNo) {
        return SPDB_DC_PROJECTNAME.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Per-account fee item code, also labelled as used for salary payments and fixed at signing.
     */
    public static String getFeeNo(String accNo) {
        return SPDB_DC_FEENO.getCurrentValueWithObjectID(accNo);
    }

    /**
     * Returns the global fixed-detail query code, "FB21" or "FT20", with "FT20" as the item's
     * default.
     */
    public static String getFixDetailModel() {
        return SPDB_DC_FIX_DETAIL.getCurrentValue();
    }

    /**
     * Boolean.parseBoolean gives "true" -> true and "TRUE" -> true, but "1" -> false and null ->
     * false. The boxed result is therefore never null.
     */
    public static Boolean isTransferToCompany() {
        return Boolean.parseBoolean(TRANSFERTOCOMPANY.getCurrentValue());
    }

    /**
     * Accepts two encodings of yes: the item's own code "1" and boolean text.
     */
    public static boolean isUniqueChannelno(String accNo) {
        // Reads the flag for this account only; other accounts can hold a different setting.
        String value = SPDB_DC_UNIQUE_CHANNELNO.getCurrentValueWithObjectID(accNo);
        // Traced: "1" -> true; "true" or "True" -> true through parseBoolean; "0", null or "" ->
        // false. The item's declared values are "0" and "1", so the parseBoolean branch only
        // matters when boolean text is stored.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    /**
     * Reads spdb_dc_salary_select, whose values are "8802" or "5652" with "5652" as default, not
     * the multi-valued SALARY_SELECT item. The check ignores case, and
     * "8802".equalsIgnoreCase(null) is false, so an unset value returns false. The value is
     * global.
     */
    public static boolean isUse8802ForSalary() {
        return "8802".equalsIgnoreCase(spdb_dc_salary_select.getCurrentValue());
    }

    /**
     * Declares one link-pay mode, ALLOCATION_AND_PAY, and builds a new list on each call.
     */
    public List<LinkPayConfig> getLinkPayConfigs() {
        return Lists.newArrayList(LinkPayConfig.ALLOCATION_AND_PAY);
    }
}

/*
 * Defines the connection settings for one bank integration as static PropertyConfigItem objects.
 * Each object has a key and a multilingual name and description, and where it applies, a fixed
 * list of option values with a default. getAllPropertyConfigItems appends these items after the
 * inherited ones and returns the list to the BankPropertyConfig framework. getBankVersionID and
 * getLinkPayConfigs further describe the integration. The static getters read the configured
 * values back from the same item objects, so those instances are the shared state that links
 * registration and lookup. Items built with isAccNo(true) are read per account through
 * getCurrentValueWithObjectID. The flag getters turn a stored option string into a boolean by
 * comparing it, ignoring case, with one of that item's own source values.
 */
package kd.ebg.aqap.banks.cmb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.LinkPayConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.front.api.boot.utils.StringUtils;

/**
 * @description: 银行连接项
 */

public class BankBusinessConfig extends BankPropertyConfig {

    //账户类别
    private static final PropertyConfigItem BANK_ACC_TYPE = PropertyConfigItem.builder()
            .key("bank_accType")
            .mlName(new MultiLangEnumBridge("账户类别" , "BankBusinessConfig_0" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("银行账户类别" , "BankBusinessConfig_1" , "ebg-aqap-banks-cmb-dc")))
            // 来源名称采用多语
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("普通类" , "BankBusinessConfig_2" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("实体现金池" , "BankBusinessConfig_3" , "ebg-aqap-banks-cmb-dc" )))
            .sourceValues(Lists.newArrayList(
                    "normal",
                    "cashpool" ))
            .defaultValues(Lists.newArrayList(
                    "normal"
            ))
            .isAccNo(true)//是否需要按照AccNo设置
            .mustInput(true)
            .build();
    //招行授权付款[N02030]'业务模式编号'
    private static final PropertyConfigItem cmb_dc_N02030_busmod = PropertyConfigItem.builder()
            .key("cmb_dc_N02030_busmod")
            .mlName(new MultiLangEnumBridge("招行授权付款[N02030]'业务模式编号'" , "BankBusinessConfig_4" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("招行授权付款[N02030]'业务模式编号':" , "BankBusinessConfig_5" , "ebg-aqap-banks-cmb-dc")))
            .isAccNo(true)//是否需要按照AccNo设置
            .build();
    //招行授权付款[N02030]'业务模式名称'
    private static final PropertyConfigItem cmb_dc_N02030_modals = PropertyConfigItem.builder()
            .key("cmb_dc_N02030_modals")
            .mlName(new MultiLangEnumBridge("招行授权付款[N02030]'业务模式名称'" , "BankBusinessConfig_6" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("招行授权付款[N02030]'业务模式名称':" , "BankBusinessConfig_7" , "ebg-aqap-banks-cmb-dc")))
            .isAccNo(true)//是否需要按照AccNo设置
            .build();
    //招行代发代扣'交易代码名称'
    private static final PropertyConfigItem cmb_dc_C_TRSTYP = PropertyConfigItem.builder()
            .key("cmb_dc_C_TRSTYP")
            .mlName(new MultiLangEnumBridge("招行代发代扣'交易代码名称'" , "BankBusinessConfig_8" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("招行代发代扣'交易代码名称':" , "BankBusinessConfig_9" , "ebg-aqap-banks-cmb-dc")))
            .isAccNo(true)//是否需要按照AccNo设置
            .build();
    // 付款方式
    private static final PropertyConfigItem cmb_dc_payment_model = PropertyConfigItem.builder()
            .key("cmb_dc_payment_model")
            .mlName(new MultiLangEnumBridge("付款方式" , "BankBusinessConfig_10" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("付款方式分为两类:" , "BankBusinessConfig_111", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)对公对私支付[N02031/N03020交易]:普通的对公对私支付;" , "BankBusinessConfig_112", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)网银授权付款[N02030交易]:支付后,需要在网银端进行授权支付.[只针对划拨,对公,对私业务]" , "BankBusinessConfig_113", "ebg-aqap-banks-cmb-dc" )
            , new MultiLangEnumBridge("对私支付还有其他配置能够影响支付接口选择，本配置优先级最高","BankBusinessConfig_14","ebg-aqap-banks-cmb-dc")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("对公对私支付[N02031/N03020交易]" , "BankBusinessConfig_15" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("网银授权付款[N02030交易]" , "BankBusinessConfig_16" , "ebg-aqap-banks-cmb-dc" )))
            .sourceValues(Lists.newArrayList(
                    "payment_normal",
                    "payment_authorized" ))
            .defaultValues(Lists.newArrayList(
                    "payment_normal"
            ))
            .mustInput(true)
            .build();
    //对私支付是否需要走普通支付
    private static final PropertyConfigItem isDividualToDirectPay = PropertyConfigItem.builder()
            .key("isDividualToDirectPay")
            .mlName(new MultiLangEnumBridge("对私支付是否需要走普通支付" , "BankBusinessConfig_17" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("1)是 [对公Payment]：对私付款走银行的普通支付接口。一般5万以下可以使用，默认方式（兼容原有实现）" , "BankBusinessConfig_114", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)否 [对私AgentRequest]：对私付款走银行的代发代扣接口" , "BankBusinessConfig_115", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc" )))
            .sourceValues(Lists.newArrayList(
                    "dividual_to_directpay",
                    "dividual_to_agentrequest" ))
            .defaultValues(Lists.newArrayList(
                    "dividual_to_directpay"
            ))
            .mustInput(true)
            .build();
    //工资代发是否需要走直接支付
    private static final PropertyConfigItem cmb_dc_isDividualToDirectPay = PropertyConfigItem.builder()
            .key("cmb_dc_isDividualToDirectPay")
            .mlName(new MultiLangEnumBridge("工资代发是否需要走直接支付" , "BankBusinessConfig_22" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("工资代发是否需要走直接支付:" , "BankBusinessConfig_116", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)是 [对公DCPayment]：对私付款走银行的直接支付接口。默认方式（兼容原有实现）" , "BankBusinessConfig_117", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)否 [对私AgentRequest]：对私付款走银行的代发代扣接口" , "BankBusinessConfig_115", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc" )))
            .sourceValues(Lists.newArrayList(
                    "true",
                    "false" ))
            .defaultValues(Lists.newArrayList(
                    "false"
            ))
            .mustInput(true)
            .build();
    //代发代扣业务是否使用单笔付款
    private static final PropertyConfigItem cmb_dc_isSinglePay = PropertyConfigItem.builder()
            .key("cmb_dc_isSinglePay")
            .mlName(new MultiLangEnumBridge("代发代扣业务是否使用单笔付款" , "BankBusinessConfig_25" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发代扣业务(N03010代发工资，N03020代发，N03030代扣)采用批量还是单笔支付方式:" , "BankBusinessConfig_118", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)否:采用系统批量打包方式;默认采用." , "BankBusinessConfig_119", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)是:采用单笔提交银行方式." , "BankBusinessConfig_120", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc")
                    ))
            .sourceValues(Lists.newArrayList(
                    "false",
                    "true"  ))
            .defaultValues(Lists.newArrayList(
                    "false"
            ))
            .mustInput(true)
            .build();

    /**
     * Free-form item with no option list, holding between 0 and 200 values. Each value is expected
     * in the form "summary:code name" with an ASCII colon. getCTrstypMapping scans these values,
     * and when it finds a match, that match overrides the per-account cmb_dc_C_TRSTYP value
     * returned by getC_TRSTYP.
     */
    private static final PropertyConfigItem CMB_DC_C_TRSTYP_MAPPING = PropertyConfigItem.builder()
            .key("CMB_DC_C_TRSTYP_MAPPING")
            .mlName(new MultiLangEnumBridge("代发代扣交易代码名称配置列表" , "BankBusinessConfig_29" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("配置项格式为中括号内内容,注意冒号为英文半角冒号.[付款（代发）摘要:交易代码名称]" , "BankBusinessConfig_121", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("支持多个交易代码名称配置，每行一个配置." , "BankBusinessConfig_122", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("配置后，如果'付款（代发）摘要'出现在此配置列表中，则按照此摘要对应的交易代码名称，调用招行的代发接口。" , "BankBusinessConfig_123", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("如果'付款（代发）摘要'未出现在此配置列表中，则按照银企平台内置的映射关系选择交易代码名称，调用招行的代发接口。" , "BankBusinessConfig_124" , "ebg-aqap-banks-cmb-dc" )))
            .minValueNum(0).maxValueNum(200)
            .build();

    /**
     * Integer item with a minimum of 1 and no declared default. getBatchNumber parses its value
     * and falls back to 30 when the value is empty or not a number, so leaving it unset gives a
     * batch size of 30.
     */
    private static final PropertyConfigItem CMB_DC_BATCH_NUMBER = PropertyConfigItem.builder()
            .key("CMB_DC_BATCH_NUMBER")
            .mlName(new MultiLangEnumBridge("代发类交易打包笔数" , "BankBusinessConfig_34" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发代扣业务(N03010代发工资，N03020代发，N03030代扣)一批次提交到银行的最大笔数。配置该参数后，银企平台将按照配置值设置批次大小。" , "BankBusinessConfig_125", "ebg-aqap-banks-cmb-dc")))
            .set2Integer()
            .minValueNum(1)
            .build();

    //是否使用大批量代发经办接口代发
    private static final PropertyConfigItem cmb_dc_is_Batch_individual = PropertyConfigItem.builder()
            .key("cmb_dc_is_Batch_individual")
            .mlName(new MultiLangEnumBridge("是否使用大批量代发经办接口代发" , "BankBusinessConfig_36" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发业务是否使用大批量代发接口:" , "BankBusinessConfig_126", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)是 [大批量代发其他NTAGCAPY]：使用大批量代发经办" , "BankBusinessConfig_127", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)否[普通代发其他AgentRequestN03020]：使用原有接口，默认方式" , "BankBusinessConfig_128", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc" )))
            .sourceValues(Lists.newArrayList(
                    "true",
                    "false" ))
            .defaultValues(Lists.newArrayList(
                    "true"
            ))
            .mustInput(true)
            .build();

    //划拨是否走对公支付
    private static final PropertyConfigItem cmb_dc_isAllocation2Company = PropertyConfigItem.builder()
            .key("cmb_dc_isAllocation2Company")
            .mlName(new MultiLangEnumBridge("划拨是否需要走对公支付" , "BankBusinessConfig_40" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("划拨是否需要走对公支付:" , "BankBusinessConfig_129", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)否 ：划拨不走对公支付，默认方式;" , "BankBusinessConfig_130" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("2)是 ：划拨走对公支付" , "BankBusinessConfig_131" , "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc" )))
            .sourceValues(Lists.newArrayList(
                    "Allocation",
                    "AllocationToCompany" ))
            .defaultValues(Lists.newArrayList(
                    "Allocation"
            ))
            .mustInput(true)
            .build();

    //代发工资是否需要走普通代发
    private static final PropertyConfigItem cmb_dc_isSalary2Individual = PropertyConfigItem.builder()
            .key("cmb_dc_isSalary2Individual")
            .mlName(new MultiLangEnumBridge("代发工资是否需要走普通代发" , "BankBusinessConfig_44" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发工资是否需要走普通代发:" , "BankBusinessConfig_132", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)否 ：代发工资业务走代发工资接口，默认方式;" , "BankBusinessConfig_133", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)是 ：代发工资业务走普通对私支付接口." , "BankBusinessConfig_134", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc" )))
            .sourceValues(Lists.newArrayList(
                    "Salary",
                    "Salary2Individual"  ))
            .defaultValues(Lists.newArrayList(
                    "Salary"
            ))
            .mustInput(true)
            .build();

    //支付是否需要进行KD标记
    private static final PropertyConfigItem cmb_dc_isAddKDFlagToPay = PropertyConfigItem.builder()
            .key("cmb_dc_isAddKDFlagToPay")
            .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记" , "BankBusinessConfig_48" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款，影响:电子回单摘要会附带KD标记，付款摘要长度增加):" , "BankBusinessConfig_135", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)否 ：摘要不加入KD标记.默认方式;" , "BankBusinessConfig_136", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)是 ：摘要加入KD标记." , "BankBusinessConfig_137" , "ebg-aqap-banks-cmb-dc")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc")
            ))
            .sourceValues(Lists.newArrayList("normal", "addKDFlag"))
            .defaultValues(Lists.newArrayList(
                    "normal"
            ))
            .mustInput(true)
            .build();

    //子公司协议序号
    private static final PropertyConfigItem cmb_dc_CRPSEQ = PropertyConfigItem.builder()
            .key("cmb_dc_CRPSEQ")
            .isAccNo(true)
            .mlName(new MultiLangEnumBridge("子公司协议序号" , "BankBusinessConfig_52" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("招行现金池账户额度积数查询'子公司协议序号'配置" , "BankBusinessConfig_53" , "ebg-aqap-banks-cmb-dc" )))
            .build();

    //协议编号
    private static final PropertyConfigItem cmb_dc_CRSCOD = PropertyConfigItem.builder()
            .key("cmb_dc_CRSCOD")
            .isAccNo(true)
            .mlName(new MultiLangEnumBridge("协议编号" , "BankBusinessConfig_54" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("招行现金池账户额度积数查询'协议编号'配置" , "BankBusinessConfig_55" , "ebg-aqap-banks-cmb-dc" )))
            .build();

    //大额资金划拨协议编号
    public static final PropertyConfigItem cmb_dc_NTLLMBRP_CRSCOD = PropertyConfigItem.builder()
            .key("cmb_dc_NTLLMBRP_CRSCOD")
            .isAccNo(true)
            .mlName(new MultiLangEnumBridge("大额资金划拨协议编号" , "BankBusinessConfig_56" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("大额资金划拨协议编号,划拨接口使用" , "BankBusinessConfig_57" , "ebg-aqap-banks-cmb-dc")))
            .build();

    //招行票据业务模式编号
    public static final PropertyConfigItem cmb_dc_Note_Busmod = PropertyConfigItem.builder()
            .key("cmb_dc_Note_Busmod")
            .isAccNo(true)
            .mlName(new MultiLangEnumBridge("招行票据业务模式编号" , "BankBusinessConfig_58" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("招行票据池'业务模式编号'配置" , "BankBusinessConfig_59" , "ebg-aqap-banks-cmb-dc")))
            .build();

    /**
     * Per-account item whose stored value is one of the codes "1", "2" or "3", with "1" as the
     * default. Each option label sits at the same position as its code. getTRXTYP returns the raw
     * code for the given account, so callers get the code, not the label.
     */
    public static final PropertyConfigItem CMB_DC_TRXTYP = PropertyConfigItem.builder()
            .key("CMB_DC_TRXTYP")
            .mlName(new MultiLangEnumBridge("多级现金池账户明细交易类型" , "BankBusinessConfig_60" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("多级现金池交易查询交易类型：" , "BankBusinessConfig_138", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)所有账务 " , "BankBusinessConfig_139", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)协议内交易 " , "BankBusinessConfig_140", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("3)协议外交易" , "BankBusinessConfig_64" , "ebg-aqap-banks-cmb-dc")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("所有账务" , "BankBusinessConfig_65" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("协议内交易" , "BankBusinessConfig_66", "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("协议外交易" , "BankBusinessConfig_67", "ebg-aqap-banks-cmb-dc")
                    ))
            .sourceValues(Lists.newArrayList(
                    "1",    //所有账务
                    "2",    //协议内交易
                    "3"))   //协议外交易
            .defaultValues(Lists.newArrayList("1"))
            .isAccNo(true)
            .mustInput(true)
            .build();

    /**
     * Per-account item storing the code "1" or "2", with "1" as the default. getQRYMOD returns
     * that code unchanged for the requested account.
     */
    public static final PropertyConfigItem CMB_DC_QRYMOD = PropertyConfigItem.builder()
            .key("CMB_DC_QRYMOD")
            .mlName(new MultiLangEnumBridge("多级现金池账户明细查询方式" , "BankBusinessConfig_68" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("多级现金池账户明细查询方式：" , "BankBusinessConfig_141", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)统一协议内交易 " , "BankBusinessConfig_142", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)不统一协议内交易 " , "BankBusinessConfig_71" , "ebg-aqap-banks-cmb-dc")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("统一协议内交易" , "BankBusinessConfig_72", "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("不统一协议内交易" , "BankBusinessConfig_73", "ebg-aqap-banks-cmb-dc")))
            .sourceValues(Lists.newArrayList(
                    "1",    //统一协议内交易
                    "2"))   //不统一协议内交易
            .defaultValues(Lists.newArrayList("1"))
            .isAccNo(true)
            .mustInput(true)
            .build();

    /**
     * Stored as the string "true" or "false", with "false" as the default. IsBathSalary reads it
     * through getCurrentValueAsBoolean instead of a literal string comparison, so it depends on
     * that method to turn these two strings into the flag.
     */
    private static final PropertyConfigItem cmb_dc_is_Batch_salary = PropertyConfigItem.builder()
            .key("cmb_dc_is_Batch_salary")
            .mlName(new MultiLangEnumBridge("是否使用大批量代发工资经办代发工资" , "BankBusinessConfig_74" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发工资业务是否使用大批量代发工资经办接口:" , "BankBusinessConfig_143", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)是[大批量代发工资NTAGCSAL]：使用大批量代发经办;" , "BankBusinessConfig_144", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)否[普通代发工资AgentRequestN03010]：使用原有接口，默认方式" , "BankBusinessConfig_145", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc")))
            .sourceValues(Lists.newArrayList(
                    "true",
                    "false" ))
            .defaultValues(Lists.newArrayList(
                    "false"
            ))
            .mustInput(true)
            .build();

    /**
     * Same "true"/"false" option pair as the batch items, with "false" as the default.
     * isPay2DirectPay reads it through getCurrentValueAsBoolean, so a normal payment takes the
     * direct-payment route only when this item is set to "true".
     */
    private static final PropertyConfigItem cmb_dc_isDirectPay = PropertyConfigItem.builder()
            .key("cmb_dc_isDirectPay")
            .mlName(new MultiLangEnumBridge("普通付款是否走直接支付" , "BankBusinessConfig_78" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("普通支付是否走直接支付(DCPAYMNT:N02031):" , "BankBusinessConfig_146", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)是 [直接支付DCPAYMNTN02031]：直接支付" , "BankBusinessConfig_147", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)否 [对公支付PaymentN03020]：不走直接支付，默认方式" , "BankBusinessConfig_148", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc")))
            .sourceValues(Lists.newArrayList(
                    "true",
                    "false" ))
            .defaultValues(Lists.newArrayList(
                    "false"
            ))
            .mustInput(true)
            .build();

    // 同行上下拨是否走大额资金划拨接口
    public static final PropertyConfigItem cmb_dc_isUseAllocation = PropertyConfigItem.builder()
            .key("cmb_dc_isUseAllocation")
            .mlName(new MultiLangEnumBridge("同行上下拨是否走大额资金划拨接口" , "BankBusinessConfig_82" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("同行上下拨是否走大额资金划拨接口，划拨接口只支持单笔，默认不开启，默认的内部转账接口支持多笔:" , "BankBusinessConfig_149", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)是 [大额划拨NTLLMBRP]：上划下拨使用大额资金划拨接口" , "BankBusinessConfig_150", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)否 [划拨PaymentN02020]：不使用联动接口，使用内部转账接口，默认方式" , "BankBusinessConfig_151", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc")))
            .sourceValues(Lists.newArrayList(
                    "true",
                    "false" ))
            .defaultValues(Lists.newArrayList(
                    "false"
            ))
            .mustInput(true)
            .build();

    // 代发付款交易失败是否设置为交易成功
    public static final PropertyConfigItem CMB_DC_GenAgent_REFUND_STATE = PropertyConfigItem.builder()
            .key("CMB_DC_GenAgent_REFUND_STATE")
            .mlName(new MultiLangEnumBridge("代发付款交易失败是否设置为交易成功" , "BankBusinessConfig_86" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发付款交易失败是否设置为交易成功。代发交易同步状态(GetAgentDetail返回STSCOD字段为“F”时) 结果为交易失败，则存在银行退票操作:" , "BankBusinessConfig_152", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)否：交易状态正常返回，默认方式" , "BankBusinessConfig_153", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)是：交易失败修改为返回交易成功" , "BankBusinessConfig_89" , "ebg-aqap-banks-cmb-dc")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc")))
            .sourceValues(Lists.newArrayList(
                    "true",
                    "false" ))
            .defaultValues(Lists.newArrayList(
                    "false"
            ))
            .mustInput(true)
            .build();

    // 是否使用大批量同步接口
    public static final PropertyConfigItem CMB_DC_IS_BATCH_SYNCHRO_INTERFACE = PropertyConfigItem.builder()
            .key("CMB_DC_IS_BATCH_SYNCHRO_INTERFACE")
            .mlName(new MultiLangEnumBridge("是否使用招商银行批量同步接口" , "BankBusinessConfig_90" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否使用招商银行批量同步付款状态接口，仅限付款接口[对公支付PaymentN02031]:" , "BankBusinessConfig_154", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)是：使用批量同步付款状态接口[NTSTLINF]，默认方式" , "BankBusinessConfig_155", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)否：使用原来的同步付款状态接口[NTQRYSTY]" , "BankBusinessConfig_156", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc")))
            .sourceValues(Lists.newArrayList(
                    "true",
                    "false" ))
            .defaultValues(Lists.newArrayList(
                    "false"
            ))
            .mustInput(true)
            .build();


    // 是否需要对失败的具体数据进行查询
    public static final PropertyConfigItem CMB_DC_IS_NEED_FAIL_DETAIL = PropertyConfigItem.builder()
            .key("CMB_DC_IS_NEED_FAIL_DETAIL")
            .mlName(new MultiLangEnumBridge("招商银行代发交易是否需要每一笔失败的具体信息" , "BankBusinessConfig_94" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("代发失败是否需要具体错误信息:" , "BankBusinessConfig_157", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)是：银行返回交易失败后，状态暂为提交中，到银行查询具体失败信息设置为交易失败，默认方式" , "BankBusinessConfig_158", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)否：银行返回交易失败后，状态直接设置为失败，不再查询具体原因，减少交互，提高性能" , "BankBusinessConfig_159", "ebg-aqap-banks-cmb-dc" )))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("是" , "BankBusinessConfig_20" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("否" , "BankBusinessConfig_21" , "ebg-aqap-banks-cmb-dc")))
            .sourceValues(Lists.newArrayList(
                    "1",
                    "2" ))
            .defaultValues(Lists.newArrayList(
                    "1"
            ))
            .mustInput(true)
            .build();

    // 对公支付退票付款状态选择
    public static final PropertyConfigItem CMB_DC_REFUND_STATE = PropertyConfigItem.builder()
            .key("CMB_DC_REFUND_STATE")
            .mlName(new MultiLangEnumBridge("对公支付退票付款状态选择" , "BankBusinessConfig_98" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("对公支付[PaymentN02031]退票付款状态选择:" , "BankBusinessConfig_160", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)交易失败：银行返回退票信息后，将该笔付款状态设置为交易失败" , "BankBusinessConfig_161", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)交易未确认：银行返回退票信息后，将该笔付款状态设置为交易未确认，默认方式" , "BankBusinessConfig_162", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("3)交易成功：银行返回退票信息后，将该笔付款状态设置为交易成功" , "BankBusinessConfig_102" , "ebg-aqap-banks-cmb-dc")))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("交易失败" , "BankBusinessConfig_103" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("交易未确认" , "BankBusinessConfig_104" , "ebg-aqap-banks-cmb-dc"),
                    new MultiLangEnumBridge("交易成功" , "BankBusinessConfig_105" , "ebg-aqap-banks-cmb-dc")))
            .sourceValues(Lists.newArrayList(
                    "1",
                    "2",
                    "3" ))
            .defaultValues(Lists.newArrayList(
                    "2"
            ))
            .mustInput(true)
            .build();

    /**
     * Unlike most option items here, this one is not marked mustInput. Its option labels use
     * sourceNames with plain strings that are identical to the stored values. balanceChoose
     * returns the stored string, "GetAccInfo" by default, so callers compare it against these two
     * names.
     */
    public static final PropertyConfigItem CMB_DC_BALANCE_CHOOSE = PropertyConfigItem.builder()
            .key("CMB_DC_BALANCE_CHOOSE")
            .mlName(new MultiLangEnumBridge("当日余额批量查询接口选择" , "BankBusinessConfig_106" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("当日余额批量查询接口选择:" , "BankBusinessConfig_163", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("1)GetAccInfo：使用接口[GetAccInfo]，默认方式" , "BankBusinessConfig_164", "ebg-aqap-banks-cmb-dc" ),
                    new MultiLangEnumBridge("2)NTQADINF：使用接口[NTQADINF]" , "BankBusinessConfig_165", "ebg-aqap-banks-cmb-dc" )))
            .sourceNames(Lists.newArrayList("GetAccInfo","NTQADINF"))
            .sourceValues(Lists.newArrayList(
                    "GetAccInfo",
                    "NTQADINF" ))
            .defaultValues(Lists.newArrayList(
                    "GetAccInfo"
            ))
            .build();

    /**
     * Registered under the key "detail_note_select", which differs from the field name, so any
     * lookup by key must use that string. It uses the CLICK_TEXT input type and has no option list
     * or default. No getter in this class reads it; it is only exposed through
     * getAllPropertyConfigItems.
     */
    private static final PropertyConfigItem CMB_DC_SUMMARY_FORMART = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值" , "BankBusinessConfig_110" , "ebg-aqap-banks-cmb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值" , "BankBusinessConfig_110" , "ebg-aqap-banks-cmb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();

    /**
     * Returns the fixed identifier string "CMB_DC" for this configuration set. It takes no input
     * and does not depend on any configured value.
     */
    @Override
    public String getBankVersionID() {
        return "CMB_DC";
    }

    /**
     * Builds the list on every call. Inherited items come first, then the account-type item, then
     * the items defined in this class, in the order they are written below. An item defined above
     * but left out of this list is not part of what the method returns.
     */
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // add and addAll are called on the returned list afterwards, so the base method must
        // return a modifiable list.
        List<PropertyConfigItem> list = getBankAddtionalPropertyConfigItems(true , true , true);
        // Added on its own before the batch, so it sits directly after the inherited items and
        // ahead of the other items defined here.
        list.add(BANK_ACC_TYPE);
        // Every item read by a getter below has to appear in this list.
        list.addAll(Lists.newArrayList(
                cmb_dc_N02030_busmod,
                cmb_dc_N02030_modals,
                cmb_dc_C_TRSTYP,
                cmb_dc_payment_model,
                CMB_DC_BALANCE_CHOOSE ,//当日余额批量查询接口选择
                CMB_DC_GenAgent_REFUND_STATE, // 代发付款交易失败是否设置为交易成功
                isDividualToDirectPay, //对私支付是否需要走普通支付
                cmb_dc_isDividualToDirectPay,//工资类是否走直接支付
                cmb_dc_isSinglePay,     //单笔或批量支付 , 默认批量打包.
                CMB_DC_C_TRSTYP_MAPPING,
                CMB_DC_BATCH_NUMBER,
                CMB_DC_IS_NEED_FAIL_DETAIL, //招商银行代发交易是否需要每一笔失败的具体信息
                CMB_DC_REFUND_STATE, //对公支付退票付款状态选择
                CMB_DC_IS_BATCH_SYNCHRO_INTERFACE,//是否使用招商银行批量同步接口
                cmb_dc_isAllocation2Company, //划拨是否需要走对公支付
                cmb_dc_isSalary2Individual, //代发工资是否需要走普通代发
                cmb_dc_isAddKDFlagToPay, //支付是否需要进行KD标记
                cmb_dc_CRPSEQ, //子公司协议序号
                cmb_dc_CRSCOD, //协议编号
                cmb_dc_NTLLMBRP_CRSCOD, //大额资金划拨协议编号
                cmb_dc_Note_Busmod, //招行票据业务模式编号
                CMB_DC_TRXTYP, //多级现金池账户明细交易类型
                CMB_DC_QRYMOD, //多级现金池账户明细查询方式
                cmb_dc_is_Batch_individual, //是否使用大批量代发经办接口代发
                cmb_dc_is_Batch_salary, //是否使用大批量代发工资经办代发工资
                cmb_dc_isDirectPay,   //普通付款是否走直接支付
                cmb_dc_isUseAllocation, // 同行上下拨是否走大额资金划拨接口
                CMB_DC_SUMMARY_FORMART
        ));
        // Returns the extended base list. Neither add nor addAll removes duplicates, so an item
        // added twice would appear twice.
        return list;
    }


    /**
     * Returns the raw option string, "GetAccInfo" or "NTQADINF", not a flag. This is a single
     * global value: it is read with getCurrentValue, not per account.
     */
    public static String balanceChoose(){
        return CMB_DC_BALANCE_CHOOSE.getCurrentValue();
    }

    //退票付款状态选择
    public static String getRefundState() {
        // Returns one of the codes "1", "2" or "3", where "2" is the default. The codes follow the
        // order of the labels on CMB_DC_REFUND_STATE, so callers must compare against the code
        // strings, not the labels.
        return CMB_DC_REFUND_STATE.getCurrentValue();
    }

    /**
     * Returns "1" or "2" instead of a boolean. "1", the default, sits at the position of the
     * option labelled yes, and "2" at no, so callers must test for the string "1" to get the "yes"
     * behaviour.
     */
    public static String getPaymentDetail() {
        return CMB_DC_IS_NEED_FAIL_DETAIL.getCurrentValue();
    }

    public static boolean isBatchQueryInterface() {
        // The literal is the receiver, so a null stored value gives false rather than an
        // exception. Only "true" in any letter case gives true; the default "false" gives false.
        return "true".equalsIgnoreCase(CMB_DC_IS_BATCH_SYNCHRO_INTERFACE.getCurrentValue());
    }


    // 招商代发退票后交易返回成功
    public static boolean isAgentFailStatusToSuccess(){
        // True only when the stored value equals "true", ignoring case. The default "false" or a
        // null value gives false, which leaves the original failure status unchanged.
        return "true".equalsIgnoreCase(CMB_DC_GenAgent_REFUND_STATE.getCurrentValue());
    }

    public static String getQRYMOD(String AccNo){
        // Looks up the value stored for this account number. The account number is passed straight
        // through as the object ID, so it must match the key under which the per-account value was
        // saved.
        return CMB_DC_QRYMOD.getCurrentValueWithObjectID(AccNo);
    }

    public static String getTRXTYP(String AccNo){
        // Per-account lookup that returns the raw code "1", "2" or "3" for the given account
        // number.
        return CMB_DC_TRXTYP.getCurrentValueWithObjectID(AccNo);
    }

    public static String getNoteBusmod(String AccNo){
        // Free-text per-account value with no option list or default declared, returned exactly as
        // stored for the account.
        return cmb_dc_Note_Busmod.getCurrentValueWithObjectID(AccNo);
    }

    public static String getNTLLMBRPCRSCOD(String AccNo){
        // Free-text per-account value with no option list or default declared, returned as stored
        // for the given account number.
        return cmb_dc_NTLLMBRP_CRSCOD.getCurrentValueWithObjectID(AccNo);
    }

    public static boolean IsBathIndividual(){
        // Read through getCurrentValueAsBoolean. The declared default for this item is "true",
        // unlike cmb_dc_is_Batch_salary whose default is "false", so the two batch flags start out
        // different.
        return cmb_dc_is_Batch_individual.getCurrentValueAsBoolean();
    }

    public static String getN02030Busmod(String AccNo) {
        // Free-text per-account value with no option list or default, returned as stored for that
        // account.
        return cmb_dc_N02030_busmod.getCurrentValueWithObjectID(AccNo);
    }

    public static String getN02030Modals(String AccNo) {
        // Free-text per-account value, returned as stored for the given account. It pairs with
        // getN02030Busmod, which reads the companion item for the same account.
        return cmb_dc_N02030_modals.getCurrentValueWithObjectID(AccNo);
    }

    // 拼接映射关系获取
    public static String getC_TRSTYP(String AccNo,String explanation) {
        // The global summary mapping is checked first, and the per-account default is used only
        // when the mapping yields nothing. For example, with the mapping line "Rent:ABC", the
        // explanation "rent" returns "ABC" for every account. The explanation is compared against
        // each well-formed mapping key, so callers pass a non-null string.
        String C_TRSTYP =  getCTrstypMapping(explanation);
        // StringUtils.isEmpty treats "" as empty. A mapping that matched nothing returns "", and
        // so does a matching line with nothing after the colon, such as "Rent:". Both cases fall
        // through to the per-account value.
        if(!StringUtils.isEmpty(C_TRSTYP)) return C_TRSTYP;

        // Fallback: the value stored for this account on cmb_dc_C_TRSTYP, which has no option list
        // or default declared.
        return cmb_dc_C_TRSTYP.getCurrentValueWithObjectID(AccNo);
    }

    public static boolean isPaymetByAuthorized(){
        // Global, not per account. Only "payment_authorized" gives true, so the default
        // "payment_normal" and an unset value both give false.
        return "payment_authorized".equalsIgnoreCase(cmb_dc_payment_model.getCurrentValue());
    }

    //对私是否需要走普通支付
    public static boolean isDividualToDirectPay() {
        // Reads the field of the same name; Java keeps field and method names apart, so this
        // compiles. Because the default is "dividual_to_directpay", this returns true unless the
        // setting was changed to "dividual_to_agentrequest".
        return "dividual_to_directpay".equalsIgnoreCase(isDividualToDirectPay.getCurrentValue());
    }

    public static boolean individualToDirectPay() {
        // Reads cmb_dc_isDividualToDirectPay, not the field used by isDividualToDirectPay. Only
        // "true" gives true, and its default "false" gives false.
        return "true".equalsIgnoreCase(cmb_dc_isDividualToDirectPay.getCurrentValue());
    }

    //代发工资是否需要走普通代发
    public static boolean isSalary2Individual() {
        // True only for "Salary2Individual". The default "Salary" or an unset value gives false.
        return "Salary2Individual".equalsIgnoreCase(cmb_dc_isSalary2Individual.getCurrentValue());
    }

    //工资类是否使用大批量的经办接口支付
    public static boolean IsBathSalary(){
        // Converts the stored "true"/"false" string through getCurrentValueAsBoolean. The declared
        // default "false" makes this false unless changed.
        return cmb_dc_is_Batch_salary.getCurrentValueAsBoolean();
    }

    //普通支付是否走直接支付
    public static boolean isPay2DirectPay(){
        // Boolean view of cmb_dc_isDirectPay through getCurrentValueAsBoolean. It is false by
        // default because the item's default is "false".
        return cmb_dc_isDirectPay.getCurrentValueAsBoolean();
    }

    //是否使用大额资金划拨接口
    public static boolean isUseAllocation(){
        // Boolean view of cmb_dc_isUseAllocation. It is false by default, so the inter-account
        // allocation route is used only after the item is set to "true".
        return cmb_dc_isUseAllocation.getCurrentValueAsBoolean();
    }

    //支付是否增加KD标记
    public static boolean isAddKDFlagToPay(){
        // True only for "addKDFlag". The default "normal" gives false, so summaries stay unmarked
        // unless this is switched on.
        return "addKDFlag"
                .equalsIgnoreCase(cmb_dc_isAddKDFlagToPay.getCurrentValue());
    }

    public static boolean isSinglePay(){
        // String comparison rather than getCurrentValueAsBoolean. Only "true", ignoring case,
        // gives true; the default "false" means batch packaging.
        return "true".equalsIgnoreCase(cmb_dc_isSinglePay.getCurrentValue());
    }

    // 是否走对公支付
    public static boolean isAllocationToCompanyPay(){
        // True only for "AllocationToCompany". The default "Allocation" or a missing value gives
        // false.
        return "AllocationToCompany"
                .equalsIgnoreCase(cmb_dc_isAllocation2Company.getCurrentValue());
    }

    //打包笔数
    public static int getBatchNumber(){
        // Returns the batch size. For example, "50" returns 50, while "", null or "abc" return 30.
        String config = CMB_DC_BATCH_NUMBER.getCurrentValue();
        // The explicit null and length check keeps an unset value from reaching parseInt and goes
        // straight to the fallback of 30.
        if(config != null && config.length() > 0){
            try{
                // parseInt does not trim, so " 50" throws and ends up as 30. There is no range
                // check here: "0" or "-5" are returned as parsed, and the minimum of 1 declared on
                // the item is not enforced in this method.
                return Integer.parseInt(config);
            }catch(NumberFormatException e){
                // Any text that is not an integer, including values beyond the int range, falls
                // back to 30.
                return 30;
            }
        }else{
            // An unset or empty value uses the same fallback of 30 as unparsable text.
            return 30;
        }
    }

    // 配置格式为 "摘要:交易代码名称"
    private static String getCTrstypMapping(String target){
        // Returns the part after the first colon of the first value whose part before the colon
        // equals target, ignoring case. It returns "" when nothing matches.
        List<String> configs = CMB_DC_C_TRSTYP_MAPPING.getCurrentValues();
        // With no configured lines, the method returns "" without touching target, so the caller
        // moves on to its fallback.
        if(null == configs || configs.size() <= 0) return "";

        // Scans the lines in stored order and returns on the first match, so when two lines share
        // a key, the earlier line wins.
        for (int i = 0; i < configs.size(); i++){
            // Empty lines and lines without a colon are skipped. A full-width colon therefore
            // never works as a separator, and such a line is ignored.
            if(!StringUtils.isEmpty(configs.get(i)) && configs.get(i).indexOf(":") != -1){
                // The key is everything before the first colon and is not trimmed. For example,
                // "Rent :ABC" has the key "Rent " and will not match "Rent".
                String config = configs.get(i).substring(0,configs.get(i).indexOf(":"));
                // The result is everything after the first colon, so further colons stay in it.
                // For example, "A:B:C" maps "A" to "B:C".
                String result = configs.get(i).substring(configs.get(i).indexOf(":") + 1);
                // Case-insensitive match, so "RENT" and "rent" both match the key "Rent".
                if(target.equalsIgnoreCase(config)){
                    return result;
                }
            }
        }
        // The empty string, not null, signals no match. getC_TRSTYP tests this with isEmpty before
        // falling back.
        return "";
    }

    public static String getCRPSEQ(String AccNo){
        // Per-account value with no option list or default, returned as stored for the account
        // number.
        return cmb_dc_CRPSEQ.getCurrentValueWithObjectID(AccNo);
    }

    public static String getCRSCOD(String AccNo){
        // Per-account value returned as stored. It is read alongside getCRPSEQ for the same
        // account.
        return cmb_dc_CRSCOD.getCurrentValueWithObjectID(AccNo);
    }

    @Override
    public List<LinkPayConfig> getLinkPayConfigs() {
        // Returns a new list holding the two LinkPayConfig constants, ALLOCATION_AND_PAY first and
        // then NATIVE_LINK_PAY, regardless of any configured value.
        return Lists.newArrayList(LinkPayConfig.ALLOCATION_AND_PAY ,LinkPayConfig.NATIVE_LINK_PAY);
    }
}

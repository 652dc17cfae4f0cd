/*
 * Defines the ICBC CMP bank channel's configurable options as static PropertyConfigItem constants.
 * Each constant is built once, when the class initializes, with a key, localized name and
 * description lines, allowed values, a default and input limits. getAllPropertyConfigItems adds
 * these items after the base class's extra items and hands the combined list, with account-type
 * choices, to specialAccNoTypeMl. The static query methods read an item's current value on every
 * call, without caching it. They turn it into a boolean, string, int or list that other code uses
 * to choose bank interfaces, batch sizes, memo handling and receipt retrieval.
 */
package kd.ebg.aqap.banks.icbc.cmp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.LinkPayConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * The items are static final, so one set of objects is shared by every instance and every static
 * accessor. A value change made through an item is seen by all callers at once.
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * 对私扣款交易方式:
     * ['批扣个人指令提交汇总记帐(PERDISCOL)','批扣个人指令提交(PERDIS)']
     * ['payment_normal','payment_perdis']
     * ['payment_normal']
     */
    private final static PropertyConfigItem ICBC_CMP_payment_model =
            PropertyConfigItem.builder()
                    .key("ICBC_CMP_payment_model")
                    .mlName(new MultiLangEnumBridge("对私扣款交易方式","BankBusinessConfig_0","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("对私扣款交易方式:","BankBusinessConfig_106","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)批扣个人指令提交汇总记帐：采用'批扣个人指令提交汇总记帐'接口;默认方式","BankBusinessConfig_107","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)批扣个人指令提交：采用'批扣个人指令提交'接口.","BankBusinessConfig_108","ebg-aqap-banks-icbc-cmp")
                    ))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("批扣个人指令提交汇总记帐(PERDISCOL)","BankBusinessConfig_4","ebg-aqap-banks-icbc-cmp") ,
                            new MultiLangEnumBridge("批扣个人指令提交(PERDIS)","BankBusinessConfig_5","ebg-aqap-banks-icbc-cmp")
                    ))
                    .sourceValues(Lists.<String>newArrayList("payment_normal", "payment_perdis"))
                    .defaultValues(Lists.<String>newArrayList("payment_normal"))
                    .mustInput(true)
                    .build();




    /**
     * #是否采用对私(汇总记账[PAYPERCOL],企业财务室指令[PAYPER])转对公接口(支付指令[PAYENT])付款方式
     * [否,是]
     * [false,true]
     * [否]
     */
    private final static PropertyConfigItem icbc_cmp_isIndividualToCompany =

            PropertyConfigItem.builder()
                    .key("icbc_cmp_isIndividualToCompany")
                    .mlName(new MultiLangEnumBridge("对私转对公接口付款","BankBusinessConfig_6","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("是否采用对私(汇总记账[PAYPERCOL]，企业财务室指令[PAYPER])转对公接口(支付指令[PAYENT])付款方式:","BankBusinessConfig_109","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)是：对私转对公付款(包括普通付款和代发)","BankBusinessConfig_110","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)否：对私不转对公付款，默认方式","BankBusinessConfig_9","ebg-aqap-banks-icbc-cmp")
                    ))
                    .mlSourceNames(mlFalseTrueCN)
                    .sourceValues(falseTrueEN)
                    .defaultValues(defaultFalse)
                    .mustInput(true)
                    .build();

    /**
     * #交易明细接口选择
     * [新,旧]
     * ['senior','basic']
     * [新]
     */
    private final static PropertyConfigItem icbc_cmp_DetailType =
            PropertyConfigItem.builder()
                    .key("icbc_cmp_DetailType")
                    .mlName(new MultiLangEnumBridge("交易明细接口选择","BankBusinessConfig_10","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("工行提供了高级明细查询接口，使用该接口，可能需要另外开通:","BankBusinessConfig_111","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)新:采用'高级明细查询'接口查询交易明细。如有条件，建议使用该接口。使用该接口，可能需要另外开通;默认采用.","BankBusinessConfig_112","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)旧:采用'查询当日明细'和'查询历史明细'接口查询交易明细。","BankBusinessConfig_113","ebg-aqap-banks-icbc-cmp")
                    ))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("新","BankBusinessConfig_14","ebg-aqap-banks-icbc-cmp") ,
                            new MultiLangEnumBridge("旧","BankBusinessConfig_15","ebg-aqap-banks-icbc-cmp")
                    ))
                    .sourceValues(Lists.<String>newArrayList("senior" , "basic"))
                    .defaultValues(Lists.<String>newArrayList("senior"))
                    .mustInput(true)
                    .build();



    /**
     * #工行转账新接口：是否采用压缩转账
     * [否,是]
     * [false,true]
     * [否]
     *
     * #不压缩转账请求提出最大笔数150
     * #压缩转账请求提出最大笔数1000
     */
    private final static PropertyConfigItem icbc_cmp_payment_zip =
            PropertyConfigItem.builder()
                    .key("icbc_cmp_payment_zip")
                    .mlName(new MultiLangEnumBridge("工行转账新接口","BankBusinessConfig_16","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("是否采用工行转账新接口:","BankBusinessConfig_114","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)否:继续使用原来的接口(数据未压缩,一次最大提交150笔转账)","BankBusinessConfig_115","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)是:使用工行新接口(压缩交易数据,一次最大提交1000笔转账)","BankBusinessConfig_116","ebg-aqap-banks-icbc-cmp")
                    ))
                    .mlSourceNames(mlFalseTrueCN)
                    .sourceValues(falseTrueEN)
                    .defaultValues(defaultFalse)
                    .mustInput(true)
                    .build();



    /**
     * #对公付款接口是否使用单笔支付
     * [否,是]
     * ['false','true']
     * [否]
     * 否:对公支付采用系统批量打包方式
     * 是:对公支付采用单笔提交银行方式
     */
    private final static PropertyConfigItem icbc_cmp_isSinglePay =
            PropertyConfigItem.builder()
                    .key("icbc_cmp_isSinglePay")
                    .mlName(new MultiLangEnumBridge("对公支付业务是否使用单笔付款","BankBusinessConfig_20","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("对公支付采用批量还是单笔支付方式:","BankBusinessConfig_117","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)否:对公支付采用系统批量打包方式;默认采用.","BankBusinessConfig_118","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)是:对公支付采用单笔提交银行方式.","BankBusinessConfig_119","ebg-aqap-banks-icbc-cmp")
                    ))
                    .mlSourceNames(mlFalseTrueCN)
                    .sourceValues(falseTrueEN)
                    .defaultValues(defaultFalse)
                    .mustInput(true)
                    .build();

    /**
     * #联动支付是否需要走普通支付
     * [否,是]
     * ['linkpay','linkpayToCompany']
     * [否]
     * #否:联动支付不走普通支付，为两笔接口.
     * #是:联动支付走普通支付
     */
    private final static PropertyConfigItem icbc_cmp_isLinkpayToCompany =
            PropertyConfigItem.builder()
                    .key("icbc_cmp_isLinkpayToCompany")
                    .mlName(new MultiLangEnumBridge("联动支付是否需要走普通支付","BankBusinessConfig_24","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("联动支付是否需要走普通支付:","BankBusinessConfig_120","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)否 ：联动支付不走普通支付,(分为下拨和对外支付两笔支付).默认方式;","BankBusinessConfig_121","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)是 ：联动支付走普通支付,客户和银行之间有联动支付协议的.","BankBusinessConfig_122","ebg-aqap-banks-icbc-cmp")
                    ))
                    .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("否" , "BankBusinessConfig_28","ebg-aqap-banks-icbc-cmp") ,
                            new MultiLangEnumBridge("是" , "BankBusinessConfig_29","ebg-aqap-banks-icbc-cmp")))
                    .sourceValues(Lists.<String>newArrayList("linkpay" , "linkpayToCompany"))
                    .defaultValues(Lists.<String>newArrayList("linkpay"))
                    .mustInput(true)
                    .isHide(true)
                    .build();


    /**
     * #资金池账户可用余额取值类型
     * ['可用余额','可支付金额','已借出款金额']
     * ['QFACCTMEAS_ABALANCE','QFACCTMEAS_AVAPAYAMT','QFACCTMEAS_RESERVED2']
     * ['QFACCTMEAS_ABALANCE']
     */
    private final static PropertyConfigItem icbc_cmp_AvailableBalanceType =
            PropertyConfigItem.builder()
                    .key("icbc_cmp_AvailableBalanceType")
                    .mlName(new MultiLangEnumBridge("资金池账户可用余额取值类型","BankBusinessConfig_30","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("可用余额取值类型:","BankBusinessConfig_123","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)可用余额：高级全球现金管理流动性产品账户额度查询接口的'可用余额'","BankBusinessConfig_124","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)可支付金额：高级全球现金管理流动性产品账户额度查询接口的'可支付金额'","BankBusinessConfig_125","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("3)已借出款金额:高级全球现金管理流动性产品账户额度查询接口的'成员账户已借出款金额'","BankBusinessConfig_126","ebg-aqap-banks-icbc-cmp")
                    ))
                    .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("可用余额" , "BankBusinessConfig_35","ebg-aqap-banks-icbc-cmp") ,
                            new MultiLangEnumBridge("可支付金额" , "BankBusinessConfig_36","ebg-aqap-banks-icbc-cmp"),
                            new MultiLangEnumBridge("已借出款金额" , "BankBusinessConfig_37","ebg-aqap-banks-icbc-cmp")
                    ))
                    .sourceValues(Lists.<String>newArrayList("QFACCTMEAS_ABALANCE", "QFACCTMEAS_AVAPAYAMT", "QFACCTMEAS_RESERVED2"))
                    .defaultValues(Lists.<String>newArrayList("QFACCTMEAS_ABALANCE"))
                    .mustInput(true)
                    .build();



    /**
     * #支付是否需要进行KD标记
     * [否,是]
     * ['normal','addKDFlag']
     * [否]
     * #否 ：摘要不加入KD标记。
     * #是 ：摘要加入KD标记
     * #用于智能对账和识别金蝶的付款
     * #影响:电子回单摘要会附带KD标记，付款摘要长度增加
     */
    private final static PropertyConfigItem icbc_cmp_isAddKDFlagToPay =
            PropertyConfigItem.builder()
                    .key("icbc_cmp_isAddKDFlagToPay")
                    .mlName(new MultiLangEnumBridge("支付是否需要进行KD标记","BankBusinessConfig_38","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("支付是否需要进行KD标记(用于智能对账和识别金蝶的付款,影响:电子回单摘要会附带KD标记，付款摘要长度增加):","BankBusinessConfig_127","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)否 ：摘要不加入KD标记.默认方式;","BankBusinessConfig_128","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)是 ：摘要加入KD标记.","BankBusinessConfig_129","ebg-aqap-banks-icbc-cmp")

                    ))
                    .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("否" , "BankBusinessConfig_28","ebg-aqap-banks-icbc-cmp") ,
                            new MultiLangEnumBridge("是" , "BankBusinessConfig_29","ebg-aqap-banks-icbc-cmp")))
                    .sourceValues(Lists.<String>newArrayList("normal", "addKDFlag"))
                    .defaultValues(Lists.<String>newArrayList("normal"))
                    .mustInput(true)
                    .build();



    /**
     * #委贷账户池
     * 付款方和收款方同时在委贷账户池中的,走委贷接口.
     */
    private final static PropertyConfigItem icbc_cmp_LoanAccount_Pool =
            PropertyConfigItem.builder()
                    .key("icbc_cmp_LoanAccount_Pool")
                    .mlName(new MultiLangEnumBridge("委贷账户池","BankBusinessConfig_42","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("委贷账户进行付款，先与委贷账户池账号进行匹配来判断走哪个接口。如果付款方和收款方都是委贷账户则走委贷接口。","BankBusinessConfig_43","ebg-aqap-banks-icbc-cmp")

                    ))
                    .minValueNum(0)
                    .maxValueNum(200)

                    .build();


    /**
     * #公积金账户池
     * 给工行公积金账户进行付款，需要按跨行付款处理。在此处配置公积金账号，每行一个账号
     */
    private final static PropertyConfigItem icbc_cmp_FundAccount_Pool =
            PropertyConfigItem.builder()
                    .key("icbc_cmp_FundAccount_Pool")
                    .mlName(new MultiLangEnumBridge("公积金账户池","BankBusinessConfig_44","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("给工行公积金账户进行付款，需要按跨行付款处理。在此处配置公积金账号，每行一个账号","BankBusinessConfig_45","ebg-aqap-banks-icbc-cmp")
                    ))
                    .minValueNum(0)
                    .maxValueNum(200)
                    .build();

    /**
     * #是否需要并笔
     * [默认,汇总记账,财务室指令]
     * ['eas','summary','finance']
     * [默认]
     */
    private final static PropertyConfigItem ICBC_CMP_ISMERGE =

            PropertyConfigItem.builder()

                    .key("icbc_cmp_isMerge")

                    .mlName(new MultiLangEnumBridge("是否需要并笔","BankBusinessConfig_46","ebg-aqap-banks-icbc-cmp"))

                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("是否需要并笔,如果未配置则不走委贷接口:","BankBusinessConfig_130","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)默认 ：按业务提交的结算方式，并笔支付时走汇总记账方式(PAYPERCOL)，否则走财务室指令方式(PAYPER)，默认方式","BankBusinessConfig_131","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)汇总记账 ：汇总记账方式(PAYPERCOL).","BankBusinessConfig_132","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("3)财务室指令：财务室指令方式(PAYPER)","BankBusinessConfig_50","ebg-aqap-banks-icbc-cmp")
                    ))
                    .mlSourceNames(Lists.newArrayList(

                            new MultiLangEnumBridge("默认" , "BankBusinessConfig_51","ebg-aqap-banks-icbc-cmp") ,

                            new MultiLangEnumBridge("汇总记账" , "BankBusinessConfig_52","ebg-aqap-banks-icbc-cmp"),

                            new MultiLangEnumBridge("财务室指令" , "BankBusinessConfig_53","ebg-aqap-banks-icbc-cmp")

                    ))
                    .sourceValues(Lists.<String>newArrayList("eas", "summary", "finance"))
                    .defaultValues(Lists.<String>newArrayList("eas"))
                    .mustInput(true)
                    .build();

    /**
     * 交易明细摘要取值
     */
    private final static PropertyConfigItem ICBC_CMP_P_S_CHOOSE =

            PropertyConfigItem.builder()
                    .key("detail_note_select")
                    .mlName(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_54","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_54","ebg-aqap-banks-icbc-cmp")))
                    .inputType(ConfigInputType.CLICK_TEXT.getInputType())
                    .build();




    /**
     * Decides which bank field fills bizRefNo when transaction details are parsed. The stored
     * value is the code "timeStamp" or "orderNo", not the localized label, and it defaults to
     * "orderNo". chooseBizRefNo returns this code unchanged for the caller to compare.
     */
    private final static PropertyConfigItem ICBC_CMP_BIZREFNO_CHOOSE =

            PropertyConfigItem.builder()
                    .key("ICBC_CMP_BIZREFNO_CHOOSE")
                    .mlName(new MultiLangEnumBridge("业务参考号取值","BankBusinessConfig_55","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(Lists.newArrayList(
                            new MultiLangEnumBridge("业务参考号取值:","BankBusinessConfig_133","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("1)时间戳：查询交易明细时，字段bizRefNo使用银行返回的时间戳(Time字段)","BankBusinessConfig_134","ebg-aqap-banks-icbc-cmp")
                            , new MultiLangEnumBridge("2)指令编号：查询交易明细时，字段bizRefNo使用银行返回的指令编号，默认方式.","BankBusinessConfig_135","ebg-aqap-banks-icbc-cmp")
                    ))
                    .mlSourceNames(Lists.newArrayList(

                            new MultiLangEnumBridge("时间戳" , "BankBusinessConfig_59","ebg-aqap-banks-icbc-cmp") ,

                            new MultiLangEnumBridge("指令编号" , "BankBusinessConfig_60","ebg-aqap-banks-icbc-cmp"))

                    )
                    .sourceValues(Lists.<String>newArrayList("timeStamp", "orderNo"))
                    .defaultValues(Lists.<String>newArrayList("orderNo"))
                    .mustInput(true)
                    .build();






    /**
     * Stored under the key RECEIPT_FORMAT and tagged with the RECEIPT_PARAM type, so it is grouped
     * with the receipt settings rather than the general ones. Its default value is "FILE", so
     * isReceiptMethod returns false until someone selects "XML".
     */
    private final static PropertyConfigItem ICBC_CMP_RECEIPTMETHOD =

            PropertyConfigItem.builder()

                    .key("RECEIPT_FORMAT")

                    .mlName(new MultiLangEnumBridge("回单获取方式","BankBusinessConfig_61","ebg-aqap-banks-icbc-cmp"))

                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("获取回单选用的方式:","BankBusinessConfig_136","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("1)报文：通过XML报文获取回单信息通过套打模板生成，默认方式","BankBusinessConfig_137","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("2)文件：通过获取银行推送的回单zip文件包获取，需要使用金蝶银企电子回单系统.","BankBusinessConfig_138","ebg-aqap-banks-icbc-cmp")
                            ))

                    .mlSourceNames(Lists.newArrayList(

                            new MultiLangEnumBridge("报文" , "BankBusinessConfig_65","ebg-aqap-banks-icbc-cmp") ,

                            new MultiLangEnumBridge("文件" , "BankBusinessConfig_66","ebg-aqap-banks-icbc-cmp"))

                    )

                    .sourceValues(Lists.<String>newArrayList("XML", "FILE"))

                    .defaultValues(Lists.<String>newArrayList("FILE"))

                    .mustInput(true)

                    .type(BankPropertyConfigType.RECEIPT_PARAM.getName())

                    .build();




    /**
     * 'true'->使用结算功能,字段DayCalFlag为1.
     * 'false'->不使用结算功能,字段DayCalFlag为空.
     */
    private final static PropertyConfigItem ICBC_CMP_ALLOCATION_METHOD =

            PropertyConfigItem.builder()

                    .key("ICBC_CMP_ALLOCATION_METHOD")

                    .mlName(new MultiLangEnumBridge("资金划拨是否开启结算功能","BankBusinessConfig_67","ebg-aqap-banks-icbc-cmp"))

                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("资金划拨(GCOLDIS)是否开启结算功能:","BankBusinessConfig_139","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("1)结算：使用结算功能，字段DayCalFlag为1，默认方式","BankBusinessConfig_140","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("2)不结算：不使用结算功能，字段DayCalFlag为空.","BankBusinessConfig_141","ebg-aqap-banks-icbc-cmp")
                            ))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("结算" , "BankBusinessConfig_71","ebg-aqap-banks-icbc-cmp") ,
                            new MultiLangEnumBridge("不结算" , "BankBusinessConfig_72","ebg-aqap-banks-icbc-cmp"))
                    )
                    .sourceValues(trueFalseEN)
                    .defaultValues(defaultTrue)
                    .mustInput(true)
                    .build();


    /**
     * This item uses the true-first lists (mlTrueFalseCN with trueFalseEN), unlike the false-first
     * lists used by the payment switches, and defaults to defaultFalse. The option labels and
     * values must stay paired by position in both lists.
     */
    private final static PropertyConfigItem ICBC_CMP_POSTSCRIPT_INTERCEPT =
            PropertyConfigItem.builder()
                    .key("ICBC_CMP_PostScript_Intercept")
                    .mlName(new MultiLangEnumBridge("工行附言是否需要截取","BankBusinessConfig_73","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("工行附言是否需要截取:","BankBusinessConfig_142","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("1)是：附言进行截取，跨行截取长度为60，同行截取长度为100","BankBusinessConfig_143","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("2)否：附言不进行截取，直接打包发送给银行，默认方式.","BankBusinessConfig_144","ebg-aqap-banks-icbc-cmp")
                            ))
                    .mlSourceNames(mlTrueFalseCN)
                    .sourceValues(trueFalseEN)
                    .defaultValues(defaultFalse)
                    .mustInput(true)
                    .build();

    /**
     * A free-entry field with no source values, limited to between zero and one entry. The single
     * account number, if any, is returned as a string by getPingAccNo.
     */
    private final static PropertyConfigItem ICBC_CMP_PING_ACCNO =
            PropertyConfigItem.builder()
                    .key("ICBC_CMP_PING_ACCNO")
                    .mlName(new MultiLangEnumBridge("前置机连通性校验使用的账号","BankBusinessConfig_77","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("前置机连通性校验使用的账号","BankBusinessConfig_77","ebg-aqap-banks-icbc-cmp")
                            ))
                    .minValueNum(0)
                    .maxValueNum(1)
                    .build();

    /**
     * The choices are the strings "5" and "150", default "150". getPayentBatchNum reads them back
     * as an int, so any new option added here must still be a plain integer string.
     */
    private final static PropertyConfigItem ICBC_CMP_PAYNET_BATCH_NUM =
            PropertyConfigItem.builder()
                    .key("ICBC_CMP_PAYNET_BATCH_NUM")
                    .mlName(new MultiLangEnumBridge("支付指令提交接口单批最大付款笔数","BankBusinessConfig_78","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("支付指令提交接口一个批次最大的付款笔数:","BankBusinessConfig_145","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("1)5笔作为一个批次","BankBusinessConfig_146","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("2)150笔作为一个批次，默认方式.","BankBusinessConfig_147","ebg-aqap-banks-icbc-cmp")
                            ))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("5笔" , "BankBusinessConfig_82","ebg-aqap-banks-icbc-cmp") ,
                            new MultiLangEnumBridge("150笔" , "BankBusinessConfig_83","ebg-aqap-banks-icbc-cmp"))
                    )
                    .sourceValues(Lists.<String>newArrayList("5","150"))
                    .defaultValues(Lists.<String>newArrayList("150"))
                    .mustInput(true)
                    .build();


    /**
     * #委贷接口协议号，按账号配置
     * #最多200个
     */
    private final static PropertyConfigItem icbc_cmp_allocation_No =
            PropertyConfigItem.builder()
                    .key("icbc_cmp_allocation_No")
                    .mlName(new MultiLangEnumBridge("委贷接口协议号","BankBusinessConfig_84","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("工商银行委贷接口协议号,在做资金归集或是下拨操作时需要提供委贷的协议号，如果该协议号不维护则代发走对公接口。","BankBusinessConfig_85","ebg-aqap-banks-icbc-cmp")
                            ))
                    .minValueNum(0)
                    .maxValueNum(200)
                    .isAccNo(true)
                    .build();


    /**
     * The source and default value is the localized label text itself, loaded through ResManager
     * when the class initializes, not a fixed code. The stored value therefore depends on the
     * language resources active at that moment. It is the single choice, and it is typed
     * PAY_FOR_SALARY_PARAM so it groups with the payroll settings.
     */
    private final static PropertyConfigItem ICBC_CMP_SALARY_SELECT =
            PropertyConfigItem.builder()
                    .key("SALARY_SELECT")
                    .mlName(new MultiLangEnumBridge("关联接口","BankBusinessConfig_86","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("已对接的代发业务接口:","BankBusinessConfig_87","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("1)对私支付/代发,汇总记账(PAYPERCOL);","BankBusinessConfig_148","ebg-aqap-banks-icbc-cmp")
                            ))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("对私支付/代发,汇总记账(PAYPERCOL)" , "BankBusinessConfig_89","ebg-aqap-banks-icbc-cmp")
                    ))
                    .sourceValues(Lists.<String>newArrayList(ResManager.loadKDString("对私支付/代发,汇总记账(PAYPERCOL)",
                            "BankBusinessConfig_89", "ebg-aqap-banks-icbc-cmp")))
                    .defaultValues(Lists.<String>newArrayList(ResManager.loadKDString("对私支付/代发,汇总记账(PAYPERCOL)",
                            "BankBusinessConfig_89", "ebg-aqap-banks-icbc-cmp")))
                    .mustInput(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();

    /**
     * A read-only payroll flag that uses the true-first lists and defaults to defaultTrue. It is
     * typed PAY_FOR_SALARY_PARAM with the other salary items. It has no static accessor in this
     * class.
     */
    private final static PropertyConfigItem ICBC_CMP_SALARY_SAME_BANK =
            PropertyConfigItem.builder()
                    .key("SALARY_SAME_BANK")
                    .mlName(new MultiLangEnumBridge("是否支持同行代发工资","BankBusinessConfig_90","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("是否支持同行代发工资:","BankBusinessConfig_91","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("1)是;","BankBusinessConfig_149","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("2)否;","BankBusinessConfig_150","ebg-aqap-banks-icbc-cmp")
                            ))
                    .mlSourceNames(mlTrueFalseCN)
                    .sourceValues(trueFalseEN)
                    .defaultValues(defaultTrue)
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();


    /**
     * Built the same way as the same-bank flag above and shares its option description keys
     * (BankBusinessConfig_149/150). It is read-only and defaults to true.
     */
    private final static PropertyConfigItem ICBC_CMP_SALARY_OTHER_BANK =
            PropertyConfigItem.builder()
                    .key("SALARY_OTHER_BANK")
                    .mlName(new MultiLangEnumBridge("是否支持跨行代发工资","BankBusinessConfig_94","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("是否支持跨行代发工资:","BankBusinessConfig_95","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("1)是;","BankBusinessConfig_149","ebg-aqap-banks-icbc-cmp")
                                    , new MultiLangEnumBridge("2)否;","BankBusinessConfig_150","ebg-aqap-banks-icbc-cmp")
                            ))
                    .mlSourceNames(mlTrueFalseCN)
                    .sourceValues(trueFalseEN)
                    .defaultValues(defaultTrue)
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();

    /**
     * Uses plain sourceNames instead of multi-language names, because its one label "200" needs no
     * translation. Value and default are also "200", and readonly fixes the payroll batch size at
     * that figure.
     */
    private final static PropertyConfigItem ICBC_CMP_SALARY_BATCH_SIZE =
            PropertyConfigItem.builder()
                    .key("SALARY_BATCH_SIZE")
                    .mlName(new MultiLangEnumBridge("每批笔数","BankBusinessConfig_96","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("代发接口每个批次支持的笔数:","BankBusinessConfig_97","ebg-aqap-banks-icbc-cmp")
                            ))
                    .sourceNames(Lists.<String>newArrayList("200"))
                    .sourceValues(Lists.<String>newArrayList("200"))
                    .defaultValues(Lists.<String>newArrayList("200"))
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();

    /**
     * Offers exactly one read-only option. Its value and default are the localized text of
     * resource BankBusinessConfig_100, loaded when the class initializes, so the stored value
     * follows the active language.
     */
    private final static PropertyConfigItem ICBC_CMP_SALARY_DETAIL =
            PropertyConfigItem.builder()
                    .key("SALARY_DETAIL")
                    .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细","BankBusinessConfig_98","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("银企交易明细是否汇总一条明细:","BankBusinessConfig_99","ebg-aqap-banks-icbc-cmp")
                            ))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("待补充","BankBusinessConfig_100","ebg-aqap-banks-icbc-cmp")
                    ))
                    .sourceValues(Lists.<String>newArrayList(ResManager.loadKDString("待补充",
                            "BankBusinessConfig_100", "ebg-aqap-banks-icbc-cmp")))
                    .defaultValues(Lists.<String>newArrayList(ResManager.loadKDString("待补充",
                            "BankBusinessConfig_100", "ebg-aqap-banks-icbc-cmp")))
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();

    /**
     * Mirrors the item above for online-banking detail, reusing the same resource key
     * BankBusinessConfig_100 for its only option, value and default.
     */
    private final static PropertyConfigItem ICBC_CMP_SALARY_DETAIL_BANK =
            PropertyConfigItem.builder()
                    .key("SALARY_DETAIL_BANK")
                    .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细","BankBusinessConfig_101","ebg-aqap-banks-icbc-cmp"))
                    .mlDesc(
                            Lists.newArrayList(
                                    new MultiLangEnumBridge("网银交易明细是否汇总一条明细:","BankBusinessConfig_102","ebg-aqap-banks-icbc-cmp")
                            ))
                    .mlSourceNames(Lists.newArrayList(
                            new MultiLangEnumBridge("待补充","BankBusinessConfig_100","ebg-aqap-banks-icbc-cmp")
                    ))
                    .sourceValues(Lists.<String>newArrayList(ResManager.loadKDString("待补充",
                            "BankBusinessConfig_100", "ebg-aqap-banks-icbc-cmp")))
                    .defaultValues(Lists.<String>newArrayList(ResManager.loadKDString("待补充",
                            "BankBusinessConfig_100", "ebg-aqap-banks-icbc-cmp")))
                    .readonly(true)
                    .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
                    .build();


    /**
     * The identifier returned below ties this configuration to the bank version.
     */
    @Override
    public String getBankVersionID() {
        // The constant "ICBC_CMP" matches the prefix used by most item keys in this class.
        // Changing it would detach this configuration from any data stored under the existing
        // identifier.
        return "ICBC_CMP";
    }

    /**
     * Builds the full option list on each call: the base class's extra items first, then this
     * bank's items in a fixed order. An item declared in this class is only returned if it appears
     * in the list below.
     */
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Starts from the base class's own extra items, so this bank's items are appended after
        // them rather than replacing them.
        List<PropertyConfigItem> allPropertyConfigItems = getBankAddtionalPropertyConfigItems();
        // The order of this list is the order in which the items are appended after the base
        // items. Adding a new constant to the class has no effect on the returned list until it is
        // also listed here.
        List<PropertyConfigItem> propertyConfigItems = Lists.newArrayList(
                icbc_cmp_AvailableBalanceType,
                icbc_cmp_isAddKDFlagToPay,
                icbc_cmp_LoanAccount_Pool,
                icbc_cmp_FundAccount_Pool,
                icbc_cmp_allocation_No,
                ICBC_CMP_ISMERGE,
                ICBC_CMP_P_S_CHOOSE,
                ICBC_CMP_BIZREFNO_CHOOSE,
                ICBC_CMP_RECEIPTMETHOD,
                ICBC_CMP_ALLOCATION_METHOD,
                ICBC_CMP_POSTSCRIPT_INTERCEPT,
                ICBC_CMP_PING_ACCNO,
                icbc_cmp_payment_zip,
                ICBC_CMP_payment_model,
                icbc_cmp_isSinglePay,
                icbc_cmp_isLinkpayToCompany,
                icbc_cmp_isIndividualToCompany,
                ICBC_CMP_PAYNET_BATCH_NUM,
                ICBC_CMP_SALARY_SELECT,
                ICBC_CMP_SALARY_SAME_BANK,
                ICBC_CMP_SALARY_OTHER_BANK,
                ICBC_CMP_SALARY_BATCH_SIZE,
                ICBC_CMP_SALARY_DETAIL,
                ICBC_CMP_SALARY_DETAIL_BANK);

        // Appends this bank's items to the base list in place, so the returned list is this same
        // object with the bank items after the base ones.
        allPropertyConfigItems.addAll(propertyConfigItems);

        // Passes the combined list along with three localized account-type labels and the codes
        // "normal", "fixed" and "vcp". The labels and codes are paired by position, so both lists
        // must keep the same length and order.
        specialAccNoTypeMl(allPropertyConfigItems, Lists.newArrayList(

                new MultiLangEnumBridge("普通类","BankBusinessConfig_103","ebg-aqap-banks-icbc-cmp") ,

                new MultiLangEnumBridge("定期户","BankBusinessConfig_104","ebg-aqap-banks-icbc-cmp") ,

                new MultiLangEnumBridge("虚拟现金池","BankBusinessConfig_105","ebg-aqap-banks-icbc-cmp")),

                Lists.<String>newArrayList("normal" , "fixed" , "vcp")

        );

        // Returns the list built and extended above, not a fresh copy.
        return allPropertyConfigItems;
    }


    /**
     * Declares the link-pay modes this bank channel offers.
     */
    @Override
    public List<LinkPayConfig> getLinkPayConfigs() {
        // A new list holding the two modes is created on every call, so callers may modify it
        // without affecting later calls.
        return Lists.newArrayList(LinkPayConfig.ALLOCATION_AND_PAY, LinkPayConfig.NATIVE_LINK_PAY);
    }

    /**
     * 对私是否按Perdis方式进行扣款
     */
    public static boolean isPaymetByPerdis() {
        // True only when the stored code equals "payment_perdis", ignoring case. With the default
        // "payment_normal" the result is false, and any other value also gives false.
        return "payment_perdis".equalsIgnoreCase(ICBC_CMP_payment_model.getCurrentValue());
    }


    /**
     * 是否单笔支付(对公付款)
     */
    public static boolean isSinglePay() {
        // Relies on the item's own boolean conversion of the stored value. The documented default
        // is 否 (no), so corporate payments stay batched unless this option is switched on.
        return icbc_cmp_isSinglePay.getCurrentValueAsBoolean();
    }


    /**
     * 是否联动支付要走普通支付接口
     */
    public static boolean islinkpayToCommonPay() {
        // Compares with "linkpayToCompany", ignoring case. The default "linkpay" and any other
        // value give false. The item is built with isHide(true), so the default is what applies
        // unless the value is set some other way.
        return "linkpayToCompany".equalsIgnoreCase(icbc_cmp_isLinkpayToCompany.getCurrentValue());
    }

    /**
     * 对私(企业财务室指令[PAYPER]，汇总记账[PAYPERCOL])是否转对公接口(支付指令[PAYENT])付款
     */
    public static boolean isIndividualToCompany() {
        // Reads the switch through the item's boolean conversion. It shares the false-first value
        // lists and the defaultFalse default with the zip and single-pay switches.
        return icbc_cmp_isIndividualToCompany.getCurrentValueAsBoolean();
    }

    /**
     * 委贷账户池
     */
    public static List<String> getLoanAccountPool() {
        // Returns the item's current list of account numbers as entered. The item allows from 0 to
        // 200 entries, so the list may be empty.
        return icbc_cmp_LoanAccount_Pool.getCurrentValues();
    }

    /**
     * 付款方和收款方是否都在委贷账户池中
     */
    public static boolean isLoanAccountPool(String payAccNo, String payeeAccNo) {
        // Reads the pool once, so both membership checks below use the same list.
        List<String> loanAccountPool = getLoanAccountPool();
        // Both accounts must be pool members. For example, with a pool of [A, B], paying from A to
        // B gives true, but from A to C gives false. An empty pool always gives false. The
        // matching is exact string equality with no trimming.
        return loanAccountPool.contains(payAccNo)
                && loanAccountPool.contains(payeeAccNo);
    }


    /**
     * 公积金账户池
     *
     * @return 返回List，可以配置多个
     */
    public static List<String> getFundAccountPool() {
        // Returns the configured fund account numbers, from 0 to 200 entries, one per line of
        // input. This class applies no comparison to them; matching against a payee is left to the
        // caller.
        return icbc_cmp_FundAccount_Pool.getCurrentValues();
    }

    /**
     * Together with the next method this selects the balance field. If neither method returns
     * true, the value is the default "QFACCTMEAS_ABALANCE" (or something unrecognised), and the
     * plain available balance applies.
     */
    public static boolean isAvailableBalanceFromQFACCTMEASAvaPayAmt() {
        // Case-insensitive match on the stored code. For example, "qfacctmeas_avapayamt" still
        // counts as the payable amount.
        return "QFACCTMEAS_AVAPAYAMT".equalsIgnoreCase(icbc_cmp_AvailableBalanceType.getCurrentValue());
    }

    /**
     * Mutually exclusive with the previous check, because both compare the same single stored
     * value against different codes.
     */
    public static boolean isAvailableBalanceFromQFACCTMEASReserved2() {
        // True only for "QFACCTMEAS_RESERVED2", the option labelled as the member account's
        // lent-out amount.
        return "QFACCTMEAS_RESERVED2".equalsIgnoreCase(icbc_cmp_AvailableBalanceType.getCurrentValue());
    }

    /**
     * 获取委贷的协议号，用于资金归集或下拨
     *
     * @param accNO 账号
     * @return 如果返回空，则按对公划拨处理，即普通转账支付接口。
     */
    public static String getAllocationNo(String accNO) {
        // The item is marked isAccNo and takes up to 200 entries, so the agreement number is
        // looked up per account through the account-keyed read. An account with no entry yields
        // the empty result described in the Javadoc.
        return icbc_cmp_allocation_No.getCurrentValueWithObjectID(accNO);
    }

    /**
     * 是否使用工行转账新接口(压缩交易数据)；读取配置出错时按使用处理
     */
    public static boolean isUseZipInterface() {
        // Reading the value is wrapped so that a lookup failure cannot stop the caller from
        // choosing an interface.
        try {
            // Only the literal "true", ignoring case, selects the compressed interface, which
            // allows up to 1000 transfers per submission against 150 without it. The default from
            // defaultFalse gives false.
            return "true".equalsIgnoreCase(icbc_cmp_payment_zip.getCurrentValue());
        } catch (Exception e) {
            // When the lookup throws, the method answers true. This is the opposite of the item's
            // default, so a read failure switches callers to the compressed interface and its
            // larger batch size.
            return true;
        }
    }

    /**
     * 是否在支付时增加KD标记
     */
    public static boolean isAddKDFlagToPay() {
        // Compares with "addKDFlag", ignoring case. The default "normal" gives false, so no KD
        // mark is added to the payment memo and its length is left unchanged.
        return "addKDFlag".equalsIgnoreCase(icbc_cmp_isAddKDFlagToPay.getCurrentValue());
    }

    /**
     * This method and the two below test the same item against its three codes, so at most one of
     * them is true. If the stored value is none of "eas", "summary" or "finance", all three are
     * false.
     */
    public static boolean isEas() {
        // True for the default "eas". Under that setting the settlement method submitted with the
        // business chooses between PAYPERCOL and PAYPER.
        return "eas".equalsIgnoreCase(ICBC_CMP_ISMERGE.getCurrentValue());
    }

    /**
     * True when every private payment is forced to the summary-posting interface (PAYPERCOL).
     */
    public static boolean isSummary() {
        // Case-insensitive match on "summary".
        return "summary".equalsIgnoreCase(ICBC_CMP_ISMERGE.getCurrentValue());
    }

    /**
     * True when every private payment is forced to the finance-office instruction interface
     * (PAYPER).
     */
    public static boolean isFinance() {
        // Case-insensitive match on "finance".
        return "finance".equalsIgnoreCase(ICBC_CMP_ISMERGE.getCurrentValue());
    }

    /**
     * The memo item is a CLICK_TEXT input with no source values or default. Whatever text was
     * entered is returned as is, and the caller must interpret it.
     */
    public static String choosePS() {
        // No conversion or validation is applied here; the caller gets the raw current value.
        return ICBC_CMP_P_S_CHOOSE.getCurrentValue();
    }

    /**
     * Returns the stored code "timeStamp" or "orderNo" rather than a boolean. The caller compares
     * it itself.
     */
    public static String chooseBizRefNo() {
        // With the default "orderNo", callers get the instruction number as the business
        // reference.
        return ICBC_CMP_BIZREFNO_CHOOSE.getCurrentValue();
    }

    /**
     * True means receipts are taken from XML messages. False, including the default "FILE", means
     * the bank's pushed zip files are used.
     */
    public static boolean isReceiptMethod() {
        // The method is called on the returned value itself, so the item must hold a value here.
        // Matching ignores case, for example "xml" counts as XML.
        return ICBC_CMP_RECEIPTMETHOD.getCurrentValue().equalsIgnoreCase("XML");
    }

    /**
     * Returns a boxed Boolean that drives the DayCalFlag field: true means the flag is 1, false
     * means it is left empty.
     */
    public static Boolean chooseAllocationMethod() {
        // Boolean.parseBoolean gives true only for "true", ignoring case. Any other string or null
        // gives false. With the default taken from defaultTrue, settlement is on unless changed.
        return Boolean.parseBoolean(ICBC_CMP_ALLOCATION_METHOD.getCurrentValue());
    }

    /**
     * True means the memo text is cut before sending. The item's description gives 60 characters
     * for cross-bank and 100 for same-bank payments; the cutting itself is done by the caller.
     */
    public static boolean isPostScriptIntercept() {
        // Only "true", ignoring case, enables cutting. The default from defaultFalse sends the
        // memo unchanged.
        return "true".equalsIgnoreCase(ICBC_CMP_POSTSCRIPT_INTERCEPT.getCurrentValue());
    }

    /**
     * Supplies the account used to check that the front-end machine is reachable.
     */
    public static String getPingAccNo() {
        // The item allows zero or one entry, so this returns the single configured account number,
        // or no value when none was entered.
        return ICBC_CMP_PING_ACCNO.getCurrentValue();
    }

    /**
     * Gives the largest number of payments per PAYENT submission batch.
     */
    public static int getPayentBatchNum() {
        // The stored string is read as an int, so "5" gives 5 and the default "150" gives 150.
        return ICBC_CMP_PAYNET_BATCH_NUM.getCurrentValueAsInt();
    }

}

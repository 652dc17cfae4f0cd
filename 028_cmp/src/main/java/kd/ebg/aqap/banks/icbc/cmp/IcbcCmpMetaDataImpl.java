/*
 * Describes the ICBC CMP connector to the bank framework through template hooks. baseConfigInit
 * sets the transport defaults (HTTP, timeout 3, GB18030), and metaDataInit sets the bank's
 * identity and resource-backed display names. The two config-list methods build the front-machine
 * fields and the per-bank login fields that users fill in; USER_ID, AUTH_NO and signDate4Test are
 * the public keys for those login values. The remaining overrides register the service
 * implementation classes, declare no custom sequence-ID creators, and supply the rules for
 * numbering transaction details and telling them apart.
 */
package kd.ebg.aqap.banks.icbc.cmp;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.balance.HistoryBalanceImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.balance.TodayBatchBalanceImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.CurAndFixedAdapter;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.cur2fixed.CurAndFixedImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.QueryCurAndFixedImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.queryatc.QueryNotiiToCurImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.querycta.QueryCurToNotiiImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.querycta.QueryNotiiDetailImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.queryctf.QueryCurToFixedImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.queryftc.QueryFixedToCurImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.detail.SeniorDetailImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.allocation.AllocationQueryPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.SinglePaymentImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.companynew.CompanyNewPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.companynew.CompanyNewQueryPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.IndividualQueryPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.PAYPERIndividualPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.PAYPERIndividualQueryPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.IndividualNewPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.IndividualNewQueryPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.PAYPERIndividualNewPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.PAYPERIndividualNewQueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * 直联银行元数据实现类 × 在这里配置直联银行的如下信息：
 * 银行版本ID、银行名称、银行简称、协议类型、银行前置机IP与端口、登录参数、业务实现类、明细规则
 *
 */
public class IcbcCmpMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    // 接口service参数（银行定义）
    public static final String USER_ID = "userID";// -----------------------------------参数1
    /**
     * Key for the certificate ID login field; getBankLoginBanksConfig uses it, and its description
     * tells customers without a certificate to leave the field blank.
     */
    public static final String AUTH_NO = "authNo";// -----------------------------------参数2
    /**
     * Key for the login field holding the bank test server's date in yyyyMMdd form, which payment
     * signing needs when that server's date differs from the current system date.
     */
    public static final String signDate4Test = "signDate4Test";
    public static final String simplifyRspCode4Cpic = "simplifyRspCode4Cpic";

    @Override
    public void baseConfigInit() {
        // The front-config exchangeProtocol field is built from the template's protocol value and
        // isProtocolReadonly, not from this literal directly.
        this.setExchangeProtocol("HTTP");
        // The front-config timeout field is labelled in minutes and restricted to integers.
        this.setTimeOut(3);
        // GB18030 is also reported by the front-config charset field, which is built with a true
        // flag in the same position where exchangeProtocol passes isProtocolReadonly.
        this.setCharSet("GB18030");
    }

    @Override
    public void metaDataInit() {
        // Resource key IcbcCmpMetaDataImpl_0 is reused for the description below, so bank name and
        // description always resolve to the same localized text.
        this.setBankName(ResManager.loadKDString("中国工商银行", "IcbcCmpMetaDataImpl_0","ebg-aqap-banks-icbc-cmp",new Object[0]));// 银行名称
        // ICBC_CMP is the version identifier that distinguishes this connector from other ICBC
        // versions registered alongside it.
        this.setBankVersionID("ICBC_CMP");
        this.setBankShortName("ICBC");// 银行简称
        this.setBankVersionName(ResManager.loadKDString("中国工商银行推广版", "IcbcCmpMetaDataImpl_1","ebg-aqap-banks-icbc-cmp",new Object[0]));// 具体的银行版本名字描述
        this.setDescription(ResManager.loadKDString("中国工商银行", "IcbcCmpMetaDataImpl_0","ebg-aqap-banks-icbc-cmp",new Object[0]));// 银行的描述信息
        // An empty, not null, list of key names is set, so callers that iterate it get zero
        // entries.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // The list runs in this order: ip, exchangePort, exchangeProtocol, signPort, signProtocol,
        // timeout, charset, leaseNum. exchangePort is limited to integers up to 65535, the highest
        // TCP port, and its hint suggests 448. signPort defaults to empty, with 449 suggested.
        // signProtocol is fixed to HTTP with the read-only flag. leaseNum defaults to "1", and its
        // description warns that it must not exceed the concurrency the bank's front machine
        // supports and only takes effect after a restart.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("ip", getMlIpName(), getMlIpDesc(), host,
                        false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort",
                                new MultiLangEnumBridge("安全HTTP服务端口号", "IcbcCmpMetaDataImpl_2", "ebg-aqap-banks-icbc-cmp"),
                                new MultiLangEnumBridge("银行前置机安全HTTP服务端口号，通常是448", "IcbcCmpMetaDataImpl_3", "ebg-aqap-banks-icbc-cmp"),
                                port, false, false).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", getMlExProtocolName(), protocol,
                        isProtocolReadonly, false),
                BankLoginConfigUtil.getMlBankLoginConfig("signPort",
                                new MultiLangEnumBridge("签名服务端口号", "IcbcCmpMetaDataImpl_4", "ebg-aqap-banks-icbc-cmp"),
                                new MultiLangEnumBridge("银行前置机签名服务端口号，通常是449", "IcbcCmpMetaDataImpl_5", "ebg-aqap-banks-icbc-cmp"),
                                "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol",
                        new MultiLangEnumBridge("签名协议", "IcbcCmpMetaDataImpl_6", "ebg-aqap-banks-icbc-cmp"), "HTTP", true,
                        false),
                BankLoginConfigUtil
                        .getMlBankLoginConfig("timeout",
                                new MultiLangEnumBridge("超时设置(min)", "IcbcCmpMetaDataImpl_7", "ebg-aqap-banks-icbc-cmp"),
                                String.valueOf(timeout), false, false).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset",
                        new MultiLangEnumBridge("字符集", "IcbcCmpMetaDataImpl_8", "ebg-aqap-banks-icbc-cmp"), charset, true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("leaseNum",
                                new MultiLangEnumBridge("并发锁数量", "IcbcCmpMetaDataImpl_9", "ebg-aqap-banks-icbc-cmp"),
                                new MultiLangEnumBridge("默认1，前置机连接并发数设置，设置之前必须向银行确认当前前置机版本支持的并发访问线程最大数，设置不能超出最大数，重启服务生效。",
                                        "IcbcCmpMetaDataImpl_10", "ebg-aqap-banks-icbc-cmp"),
                                "1", isConcurrentCountReadonly, false)
                        .set2Integer());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The order of entries here is the order in which the login fields are built.
        List<BankLoginConfig> list = Lists.newArrayList();
        // The group CIS number is the customer's registration code, with an empty default.
        list.add(BankLoginConfigUtil.getMlBankLoginConfig(USER_ID,
                new MultiLangEnumBridge("集团CIS号", "IcbcCmpMetaDataImpl_11", "ebg-aqap-banks-icbc-cmp"),
                new MultiLangEnumBridge("客户注册时的归属编码", "IcbcCmpMetaDataImpl_12", "ebg-aqap-banks-icbc-cmp"),
                "", false, false));
        // Unlike USER_ID, the last flag is true here, matching the instruction that
        // certificate-less customers leave it blank.
        list.add(BankLoginConfigUtil.getMlBankLoginConfig(AUTH_NO, new MultiLangEnumBridge("证书ID", "IcbcCmpMetaDataImpl_13", "ebg-aqap-banks-icbc-cmp"),
                new MultiLangEnumBridge("无证书客户留空", "IcbcCmpMetaDataImpl_14", "ebg-aqap-banks-icbc-cmp"),
                "", false, true));

        // This six-argument overload supplies a default servlet path for requests. Its boolean
        // arguments differ from the five-argument calls, so check the overload before editing
        // them.
        list.add(BankLoginConfigUtil.getMlBankLoginConfig("exchangeUri", new MultiLangEnumBridge("访问的URI", "IcbcCmpMetaDataImpl_15", "ebg-aqap-banks-icbc-cmp"),
                "/servlet/ICBCCMPAPIReqServlet",
                true, false, false, true));
        // Production environments leave this blank; it only matters when the bank's test server
        // runs on a date other than today.
        list.add(BankLoginConfigUtil.getMlBankLoginConfig(signDate4Test,
                new MultiLangEnumBridge("银行测试系统日期", "IcbcCmpMetaDataImpl_16", "ebg-aqap-banks-icbc-cmp"),
                new MultiLangEnumBridge("银行测试服务器日期非当前系统日期，付款签名时需要，格式为yyyyMMdd，正式环境留空",
                        "IcbcCmpMetaDataImpl_17", "ebg-aqap-banks-icbc-cmp"),
                "",
                false, true));
        // A fresh list is built on each call, so callers may modify it without affecting later
        // calls.
        return list;
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Four implementations share the simple name CurAndFixedImpl across the cur2fixed,
        // fixed2cur, cur2notice and notice2cur packages. Java allows only one of them to be
        // imported, so the other three are written fully qualified. A new class goes into this
        // list only if it implements IBankService, as the return type requires.
        return Lists.newArrayList(PretreatmentImpl.class// ----------------------预处理
                , TodayBalanceImpl.class// ----------------------查询当日余额实现
                , HistoryBalanceImpl.class// ----------------------查询历史余额实现
                , TodayBatchBalanceImpl.class // ----------------------批量查询当日余额实现
                , SeniorDetailImpl.class // ----------------------明细查询
                // 付款、回单
                , AllocationPayImpl.class // ----------------------批量付款-分账户支付
                , AllocationQueryPayImpl.class // ----------------------批量付款-分账户支付结果查询
                , CompanyPayImpl.class // ----------------------批量付款-企业
                , CompanyQueryPayImpl.class // ----------------------批量付款-企业-结果查询
                , CompanyNewPayImpl.class // ----------------------批量付款-企业新版
                , CompanyNewQueryPayImpl.class // ----------------------批量付款-企业新版-结果查询
                , IndividualPayImpl.class // ----------------------批量付款-个人
                , IndividualQueryPayImpl.class // ----------------------批量付款-个人-结果查询
                , IndividualNewPayImpl.class //-----------个人新版付款
                , IndividualNewQueryPayImpl.class // ----------------------个人新版付款结果查询
                , PAYPERIndividualPayImpl.class //-----------个人付款(PAYPER)
                , PAYPERIndividualNewPayImpl.class //-----------个人新版付款(PAYPER)
                , PAYPERIndividualQueryPayImpl.class //-----------个人付款结果查询(PAYPER)
                , PAYPERIndividualNewQueryPayImpl.class //-----------个人新版付款结果查询(PAYPER)
                , SinglePaymentImpl.class // ----------------------单笔支付实现
                // 转存
                , CurAndFixedImpl.class              //----活期转定期
                , kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.fixed2cur.CurAndFixedImpl.class //----定期转活期
                , kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.cur2notice.CurAndFixedImpl.class //----活期转通知
                , kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.notice2cur.CurAndFixedImpl.class //----通知转活期
                , QueryNotiiToCurImpl.class		//---------转存查询-通知转活期
                , QueryCurToNotiiImpl.class		//---------转存查询-活期转通知
                , QueryNotiiDetailImpl.class	//---------转存查询-通知明细
                , QueryCurToFixedImpl.class     //---------转存查询-活期转定期
                , QueryFixedToCurImpl.class     //---------转存查询-定期转活期
                , QueryCurAndFixedImpl.class //-----转存查询
                , CurAndFixedAdapter.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list declares no bank-specific batch sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Likewise, no bank-specific detail sequence-ID creator is declared.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // BankBusinessConfig is not imported, so it resolves from this same package. A new
        // instance is returned on every call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // The outer map holds one rule set under the key "default". The initial capacity of 16 is
        // only a sizing hint.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(16);
        Map<String, String> ruleMap = new HashMap<String, String>(16);// 用来存储设置的规则
        // Most entries map a field to itself; only serialNo is mapped to another name.
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "cdFlag");
        // The detail serial number is taken from OnlySequence, the same field that
        // getDetailUniqueRule uses as the last uniqueness component.
        ruleMap.put("serialNo", "OnlySequence");
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so callers iterating this map see accNo, Date,
        // Time, OnlySequence in that sequence. A HashMap would not guarantee that order.
        Map<String, String> result = new LinkedHashMap<>(16);
        // All four components are typed STRING. For example, a detail on one account with the same
        // Date and Time is still told apart by its OnlySequence value.
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("Date", DetailUniqueTypeEnum.STRING.getType());
        result.put("Time", DetailUniqueTypeEnum.STRING.getType());
        result.put("OnlySequence", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // True declares that detail queries for this bank may return entries in more than one
        // currency.
        return true;
    }
}

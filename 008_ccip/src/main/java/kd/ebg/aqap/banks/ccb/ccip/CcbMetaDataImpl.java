/*
 * Defines the bank-version metadata for the CCB cash-management direct-connect channel. It sets
 * connection defaults, localized names, the per-customer login fields operators fill in, the
 * service classes to register, and the rules for numbering and de-duplicating detail rows. The
 * string constants act both as login-field keys and as the parameter names request builders such
 * as CommonPacker read back, so renaming a value breaks those lookups. Each method is a framework
 * override that only returns data or stores it through the parent template's setters.
 */
package kd.ebg.aqap.banks.ccb.ccip;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.balance.BatchBalanceImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.CurAndFixedAdapter;
import kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.notice2cur.CancelNotiiImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.notice2cur.CurAndFixedImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.notice2cur.WithDrawNotiiImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.query.QueryCurAndFixedImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.detail.HisDetailImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.authority.AuthorityPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.authority.AuthorityQueryPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.individual.IndividualQueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.PNMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * 字典类，构建 Bank 客户端的元数据定义
 *
 */
public class CcbMetaDataImpl extends PNMetaDataTemplate implements BankMetaDataCollector {

    //填充参数配置说明
    public static final String custid = "custid"; //电子银行合约号
    /**
     * Operator code, read by CommonPacker.packCommonHeader and sent as TXN_STFF_ID; like the other
     * keys here, the string value equals the constant name.
     */
    public static final String cusopr = "cusopr";
    public static final String cusoprname = "cusoprname";
    public static final String cusname = "cusname";
    public static final String grpid = "grpid";
    public static final String cstid = "cstid";
    public static final String primarno = "primarno";
    public static final String ccsttrid = "ccsttrid";
    public static final String ccsttrnddid = "ccsttrnddid";
    public static final String prj_use_id = "prj_use_id";
    /**
     * Key of the function-number login field; the header and entity builders shown do not read it.
     */
    public static final String funId = "funId";
    public static final String file_Port = "file_Port";
    /**
     * The key string is fileEncoding, which differs from the constant name, so lookups must go
     * through the constant rather than a typed literal.
     */
    public static final String FILE_ENCONDING = "fileEncoding";


    /**
     * 获取Endpoint服务基础配置
     */
    @Override
    public void baseConfigInit() {
        // Channel-level defaults the template applies when building the endpoint; the timeout is
        // passed as the bare number 3.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    /**
     * 银行版本元数据基础信息设置
     */
    @Override
    public void metaDataInit() {
        // The bank name and version name are loaded through ResManager by resource key, so the
        // displayed text follows the active language.
        setBankName(ResManager.loadKDString("中国建设银行","CcbMetaDataImpl_0","ebg-aqap-banks-ccb-ccip", new Object[0]));
        // The version ID identifies this bank version to the framework.
        setBankVersionID("CCB_CCIP");
        setBankShortName("CCB");
        setBankVersionName(ResManager.loadKDString("中国建设银行企业现金管理直联版","CcbMetaDataImpl_1","ebg-aqap-banks-ccb-ccip", new Object[0]));
        // Reuses resource key CcbMetaDataImpl_1, so the description always shows the same text as
        // the version name.
        setDescription(ResManager.loadKDString("中国建设银行企业现金管理直联版","CcbMetaDataImpl_1","ebg-aqap-banks-ccb-ccip", new Object[0]));
        // No key names are declared for this version.
        setKeyNames(Lists.newArrayList());
    }

    /**
     * 银行proxy登录信息配置，主要为银行特性化栏目定义
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Builds one login field per key, in display order. Each call passes the key, a localized
        // label, an optional localized hint, an empty default value and two boolean flags.
        // cusoprname, primarno and funId use the overload without a hint. The keys cusopr, custid,
        // grpid, cstid, primarno, ccsttrid and ccsttrnddid must stay in this list, because
        // CommonPacker reads them back as bank parameters when filling request headers and bodies.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(custid,
                        new MultiLangEnumBridge("电子银行合约号","CcbMetaDataImpl_2","ebg-aqap-banks-ccb-ccip")
                        ,new MultiLangEnumBridge("电子银行合约号（长度30位,银行提供）","CcbMetaDataImpl_3","ebg-aqap-banks-ccb-ccip"),"", false, false)
                , BankLoginConfigUtil.getMlBankLoginConfig(cusopr,
                        new MultiLangEnumBridge("企业操作员代码","CcbMetaDataImpl_4","ebg-aqap-banks-ccb-ccip")
                        ,new MultiLangEnumBridge("银行提供","CcbMetaDataImpl_5","ebg-aqap-banks-ccb-ccip"), "", false, false)
                ,BankLoginConfigUtil.getMlBankLoginConfig(cusoprname,
                        new MultiLangEnumBridge("企业操作员名称","CcbMetaDataImpl_6","ebg-aqap-banks-ccb-ccip")
                        ,"", false, true)
                ,BankLoginConfigUtil.getMlBankLoginConfig(grpid,
                        new MultiLangEnumBridge("集团编号","CcbMetaDataImpl_7","ebg-aqap-banks-ccb-ccip")
                        ,new MultiLangEnumBridge("组织机构代码证号，长度10位，银行提供","CcbMetaDataImpl_8","ebg-aqap-banks-ccb-ccip"), "", false, true)
                ,BankLoginConfigUtil.getMlBankLoginConfig(prj_use_id,
                        new MultiLangEnumBridge("项目用途编号","CcbMetaDataImpl_9","ebg-aqap-banks-ccb-ccip")
                        ,new MultiLangEnumBridge("银行提供","CcbMetaDataImpl_5","ebg-aqap-banks-ccb-ccip"), "", false, true)
                ,BankLoginConfigUtil.getMlBankLoginConfig(cstid,
                        new MultiLangEnumBridge("客户编号","CcbMetaDataImpl_10","ebg-aqap-banks-ccb-ccip")
                        ,new MultiLangEnumBridge("银行提供","CcbMetaDataImpl_5","ebg-aqap-banks-ccb-ccip")
                        ,"", false, false)
                ,BankLoginConfigUtil.getMlBankLoginConfig(primarno,
                        new MultiLangEnumBridge("主合约号","CcbMetaDataImpl_11","ebg-aqap-banks-ccb-ccip")
                        ,"", false, true)
                ,BankLoginConfigUtil.getMlBankLoginConfig(ccsttrid,
                        new MultiLangEnumBridge("现金客户树编号","CcbMetaDataImpl_12","ebg-aqap-banks-ccb-ccip")
                        ,new MultiLangEnumBridge("银行提供","CcbMetaDataImpl_5","ebg-aqap-banks-ccb-ccip")
                        ,"", false, false)
                ,BankLoginConfigUtil.getMlBankLoginConfig(ccsttrnddid,
                        new MultiLangEnumBridge("现金客户树节点编号","CcbMetaDataImpl_13","ebg-aqap-banks-ccb-ccip")
                        ,new MultiLangEnumBridge("银行提供","CcbMetaDataImpl_5","ebg-aqap-banks-ccb-ccip")
                        ,"", false, false)
                ,BankLoginConfigUtil.getMlBankLoginConfig(funId,
                        new MultiLangEnumBridge("功能编号","CcbMetaDataImpl_14","ebg-aqap-banks-ccb-ccip")
                        ,"", false, true)
        );
    }


    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers the services in groups: balances, details, the payment family with its queries
        // and pretreatment, then the sub-account notice and fixed-deposit services.
        List<Class<? extends IBankService>> bizImplClasses = Lists.newArrayList();
        bizImplClasses.add(HisBalanceImpl.class);
        bizImplClasses.add(TodayBalanceImpl.class);
        bizImplClasses.add(BatchBalanceImpl.class);
        bizImplClasses.add(HisDetailImpl.class);
        bizImplClasses.add(TodayDetailImpl.class);

        bizImplClasses.add(CompanyPayImpl.class);
        bizImplClasses.add(CompanyQueryPayImpl.class);
        bizImplClasses.add(IndividualPayImpl.class);
        bizImplClasses.add(IndividualQueryPayImpl.class);
        bizImplClasses.add(AuthorityPayImpl.class);
        bizImplClasses.add(AuthorityQueryPayImpl.class);
        bizImplClasses.add(PretreatmentImpl.class);

        //统驭子账户
        bizImplClasses.add(WithDrawNotiiImpl.class);
        bizImplClasses.add(CancelNotiiImpl.class);
        bizImplClasses.add(CurAndFixedImpl.class);
        // Three other classes share the simple name CurAndFixedImpl with the imported notice2cur
        // one. Fully qualified names keep the cur2notice, fixed2cur and cur2fixed variants
        // distinct.
        bizImplClasses.add(kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.cur2notice.CurAndFixedImpl.class);
        bizImplClasses.add(kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.fixed2cur.CurAndFixedImpl.class);
        bizImplClasses.add(kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.cur2fixed.CurAndFixedImpl.class);
        bizImplClasses.add(QueryCurAndFixedImpl.class);
        bizImplClasses.add(CurAndFixedAdapter.class);

        return bizImplClasses;
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list registers no custom batch sequence-ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list registers no custom detail sequence-ID creator.
        return Lists.newArrayList();
    }


    /**
     * 获取银行属性
     */
    public BankPropertyConfig getPropertyConfig() {
        // Creates a new BankBusinessConfig on every call, so callers do not share one instance.
        return new BankBusinessConfig();
    }


    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Returns a single rule set under the key default. It maps each BankDetailInfo field to
        // the source name its value is taken from. oppAccNo maps to e, and serialNo maps to the
        // bank's CCBS_TxnSrlNo; the rest map to identically named fields.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(16);
        Map<String, String> ruleMap = new HashMap<String, String>(16);
        //----------为BankDetailInfo类的字段做赋值--------------
        //账号
        ruleMap.put("accNo", "accNo");
        //交易对方账号
        ruleMap.put("oppAccNo", "e");
        //交易日期
        ruleMap.put("transDate", "transDate");
        //交易金额
        ruleMap.put("Amount", "Amount");
        //交易方向
        ruleMap.put("cdFlag", "cdFlag");
        //银行流水号
        ruleMap.put("serialNo", "CCBS_TxnSrlNo");
        result.put("default", ruleMap);
        return result;
    }

    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the uniqueness fields always come out as accNo,
        // Txn_Dt, CCBS_TxnSrlNo, DHAmt and Cr_HpnAm, each compared as a string.
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("Txn_Dt", DetailUniqueTypeEnum.STRING.getType());
        result.put("CCBS_TxnSrlNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("DHAmt", DetailUniqueTypeEnum.STRING.getType());
        result.put("Cr_HpnAm", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Declares that detail queries for this bank may return more than one currency.
        return true;
    }
}

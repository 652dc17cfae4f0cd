/*
 * Describes the CDB CCIP bank connector to the framework: transport settings, bank identity, the
 * login fields each account supplies, the service classes it offers and its property
 * configuration. The framework drives the template hooks. baseConfigInit and metaDataInit fill
 * template state through setters, while each getter builds a fresh list or object on every call.
 * The public string constants name the login fields declared in getBankLoginBanksConfig.
 */
package kd.ebg.aqap.banks.cdb.ccip;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.ccip.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.cdb.ccip.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.cdb.ccip.services.detail.DetailImpl;
import kd.ebg.aqap.banks.cdb.ccip.services.payment.CZPaymentImpl;
import kd.ebg.aqap.banks.cdb.ccip.services.payment.CZQueryPaymentImpl;
import kd.ebg.aqap.banks.cdb.ccip.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.cdb.ccip.services.payment.QueryPaymentImpl;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.PNMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

public class CdbMetaDataImpl extends PNMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Each constant's value equals its own name and serves as the key of the matching login field
     * below.
     */
    public final static String CoustomerNo = "CoustomerNo";//电子银行合约编号
    public final static String cusopr = "cusopr";//企业操作员代码
    public final static String cusname = "cusname";//企业操作员姓名
    public final static String entid = "entid";//实体编号
    public final static String grpid = "grpid";//集团编号（组织机构代码证号）
    public final static String cstid = "cstid";//客户编号
    public final static String primarno = "primarno";//主合约号
    public final static String ccsttrid = "ccsttrid";//现金客户树编号
    public final static String ccsttrnddid = "ccsttrnddid";//现金客户树节点编号
    /**
     * Transport uses plain HTTP with UTF-8 text and a timeout of 3, in whatever unit the
     * template's setTimeOut uses.
     */
    @Override
    public void baseConfigInit() {
        //交易通讯基本配置信息
        setExchangeProtocol("HTTP");  //通讯协议
        setTimeOut(3);                      //设置超时时间
        setCharSet("UTF-8");                //字符集配置
    }

    @Override
    public void metaDataInit() {
        // Names are loaded through ResManager so they follow the user's language, and the version
        // name and description share the resource key CdbMetaDataImpl_1.
        setBankName(ResManager.loadKDString("国家开发银行", "CdbMetaDataImpl_0",  "ebg-aqap-banks-cdb-ccip"));//银行名
        // The version ID CDB_CCIP matches the prefix of every property key in BankBusinessConfig.
        setBankVersionID("CDB_CCIP");   //版本ID
        setBankShortName("CDB");  //银行简称
        setBankVersionName(ResManager.loadKDString("国家开发银行现金管理直联版", "CdbMetaDataImpl_1",  "ebg-aqap-banks-cdb-ccip"));  //银行版本名称
        setDescription(ResManager.loadKDString("国家开发银行现金管理直联版", "CdbMetaDataImpl_1",  "ebg-aqap-banks-cdb-ccip"));
        // An empty key-name list is passed, so no key names are declared for this bank.
        setKeyNames(Lists.<String>newArrayList());//银行明细流水号
    }

    /**
     * Nine login fields are declared. Of these, cusname, grpid and primarno are marked nullable
     * through set2Nullable, and the other six carry no such mark. The last argument is each
     * field's default value: entid defaults to CN000 and every other field defaults to an empty
     * string. The hint texts mention length limits, up to 19 characters for grpid and 25 for
     * ccsttrnddid, but nothing in this class checks them.
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        //这里根据银行设置银行账户访问认证的配置信息
        return Lists.newArrayList(
        		BankLoginConfigUtil.getMlBankLoginConfig(CoustomerNo,new MultiLangEnumBridge("电子银行合约编号","CdbMetaDataImpl_2", "ebg-aqap-banks-cdb-ccip"),new MultiLangEnumBridge("银行提供", "CdbMetaDataImpl_3", "ebg-aqap-banks-cdb-ccip"),"")
        		,BankLoginConfigUtil.getMlBankLoginConfig(cusopr,new MultiLangEnumBridge("企业操作员代码","CdbMetaDataImpl_4", "ebg-aqap-banks-cdb-ccip"),new MultiLangEnumBridge("银行提供", "CdbMetaDataImpl_3", "ebg-aqap-banks-cdb-ccip"),"")
        		,BankLoginConfigUtil.getMlBankLoginConfig(cusname,new MultiLangEnumBridge("企业操作员姓名","CdbMetaDataImpl_5", "ebg-aqap-banks-cdb-ccip"),new MultiLangEnumBridge("银行提供", "CdbMetaDataImpl_3", "ebg-aqap-banks-cdb-ccip"),"").set2Nullable()
        		,BankLoginConfigUtil.getMlBankLoginConfig(grpid,new MultiLangEnumBridge("集团编号","CdbMetaDataImpl_6", "ebg-aqap-banks-cdb-ccip"),new MultiLangEnumBridge("银行提供，组织机构代码证号，长度19位以内","CdbMetaDataImpl_7", "ebg-aqap-banks-cdb-ccip"),"").set2Nullable()
        		,BankLoginConfigUtil.getMlBankLoginConfig(cstid,new MultiLangEnumBridge("客户编号","CdbMetaDataImpl_8", "ebg-aqap-banks-cdb-ccip"),new MultiLangEnumBridge("银行提供", "CdbMetaDataImpl_3", "ebg-aqap-banks-cdb-ccip"),"")
        		,BankLoginConfigUtil.getMlBankLoginConfig(primarno,new MultiLangEnumBridge("主合约号","CdbMetaDataImpl_9", "ebg-aqap-banks-cdb-ccip"),new MultiLangEnumBridge("银行提供", "CdbMetaDataImpl_3", "ebg-aqap-banks-cdb-ccip"),"").set2Nullable()
        		,BankLoginConfigUtil.getMlBankLoginConfig(ccsttrid,new MultiLangEnumBridge("现金客户树编号","CdbMetaDataImpl_10", "ebg-aqap-banks-cdb-ccip"),new MultiLangEnumBridge("银行提供", "CdbMetaDataImpl_3", "ebg-aqap-banks-cdb-ccip"),"")
        		,BankLoginConfigUtil.getMlBankLoginConfig(ccsttrnddid,new MultiLangEnumBridge("现金客户树节点编号","CdbMetaDataImpl_11", "ebg-aqap-banks-cdb-ccip"),new MultiLangEnumBridge("银行提供，长度25位", "CdbMetaDataImpl_12", "ebg-aqap-banks-cdb-ccip"),"")
        		,BankLoginConfigUtil.getMlBankLoginConfig(entid,new MultiLangEnumBridge("实体编号","CdbMetaDataImpl_13", "ebg-aqap-banks-cdb-ccip"),new MultiLangEnumBridge("银行提供,默认值CN000", "CdbMetaDataImpl_14", "ebg-aqap-banks-cdb-ccip"),"CN000")
        );
    }

    /**
     * Seven services are registered: today's and historical balance, detail, and two payment
     * pairs, each pairing a payment with its status query, in plain and CZ variants.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        /**
         * 服务清单
         */
        return Lists.newArrayList(
                //查询当天余额实现类
                TodayBalanceImpl.class,
                //查询历史余额实现类
                HisBalanceImpl.class,
                //查询明细实现类
                DetailImpl.class,
                //支付实现类
                PaymentImpl.class,
                //支付状态查询实现类
                QueryPaymentImpl.class,
                //CZ支付实现类
                CZPaymentImpl.class,
                //CZ支付状态查询实现类
                CZQueryPaymentImpl.class
        );
    }

    /**
     * The empty list means this bank registers no batch serial-number generator class of its own.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        /**
         * 外联流水号生成类列表
         */
        return Lists.newArrayList();
    }

    /**
     * The empty list means this bank registers no detail serial-number generator class of its own.
     */
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        /**
         * 明细银行流水生成类
         */
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on each call, but its items are static fields, so
        // every instance exposes the same item objects.
        return new BankBusinessConfig();
    }
}

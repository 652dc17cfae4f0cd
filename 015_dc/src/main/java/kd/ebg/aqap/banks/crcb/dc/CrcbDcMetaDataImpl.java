/*
 * Supplies the framework with the settings for Chongqing Rural Commercial Bank's direct-connect
 * channel: transport defaults, display names, the front-machine and per-bank login fields, the
 * service classes that carry out each operation, and the rules used to number and de-duplicate
 * transaction details. baseConfigInit and metaDataInit fill inherited settings through setters.
 * The config getters build fresh lists on each call. getBankFrontConfig extends the inherited
 * front-machine list rather than replacing it. The login field keys declared as constants here are
 * the names the login fields are registered under.
 */
package kd.ebg.aqap.banks.crcb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.balance.BalanceImpl;
import kd.ebg.aqap.banks.crcb.dc.balance.HistoryBalanceImpl;
import kd.ebg.aqap.banks.crcb.dc.detail.DetailImpl;
import kd.ebg.aqap.banks.crcb.dc.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.crcb.dc.payment.company.PaymentImpl;
import kd.ebg.aqap.banks.crcb.dc.payment.company.QueryPayImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * 重庆农商银行直联版的元数据采集
 */
public class CrcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys under which the customer number, operator and online-banking password login fields are
     * registered in getBankLoginBanksConfig.
     */
    public static final String CUST_NO = "cust_no"; // 客户号
    public static final String OPNO = "opno"; // 操作员
    public static final String CIPH = "ciph"; // 网银密码

    /**
     * Transport defaults for every request: HTTP, a timeout of 3, and UTF-8 text, which matches
     * the charset in the Content-Type header each service class sets in configFactory.
     */
    @Override
    public void baseConfigInit() {

        // 通讯报文协议，默认
        this.setExchangeProtocol("HTTP");

        // 交易默认超时时间
        this.setTimeOut(3);

        // 通讯报文编码集
        this.setCharSet("UTF-8");

    }

    /**
     * The description reuses resource key CrcbDcMetaDataImpl_1, so it always shows the same
     * localized text as the version name. The key-name list is set empty.
     */
    @Override
    public void metaDataInit() {

        // 银行名称
        this.setBankName(ResManager.loadKDString("重庆农商银行", "CrcbDcMetaDataImpl_0",
                "ebg-aqap-banks-crcb-dc", new Object[0]));

        // 银行版本号
        this.setBankVersionID("CRCB_DC");

        // 银行英文缩写
        this.setBankShortName("CRCB");

        // 银行版本名称
        this.setBankVersionName(ResManager.loadKDString("重庆农商银行直联版",
                "CrcbDcMetaDataImpl_1", "ebg-aqap-banks-crcb-dc", new Object[0]));

        //描述
        this.setDescription(ResManager.loadKDString("重庆农商银行直联版", "CrcbDcMetaDataImpl_1",
                "ebg-aqap-banks-crcb-dc", new Object[0]));

        // 对应keyNames 和 银行前置机交易的字段对应
        this.setKeyNames(Lists.newArrayList());

    }

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // Starts from the inherited front-machine fields and copies them into a new list, so the
        // positional inserts below change only the returned copy.
        List<BankLoginConfig> loginConfigs = super.getBankFrontConfig();
        List<BankLoginConfig> ret = Lists.newArrayList(loginConfigs);

        // Inserting at index 2 needs at least two inherited entries, otherwise add throws
        // IndexOutOfBoundsException. The read-only URI path is fixed to "/corporLink".
        ret.add(2, BankLoginConfigUtil
                .getMlBankLoginConfig("exchangeUri",
                        new MultiLangEnumBridge("URI路径", "CrcbDcMetaDataImpl_2", "ebg-aqap-banks-crcb-dc"),
                        "/corporLink")
                .set2ReadOnly());

        // Added right after exchangeUri, so the three added fields stay consecutive at positions
        // 2, 3 and 4. Reordering these calls would change where they appear. The signing port has
        // no default and must be filled in.
        ret.add(3, BankLoginConfigUtil
                .getMlBankLoginConfig("signPort",
                        new MultiLangEnumBridge("签名端口号", "CrcbDcMetaDataImpl_3", "ebg-aqap-banks-crcb-dc"),
                        new MultiLangEnumBridge("银行前置机签名服务端口",
                                "CrcbDcMetaDataImpl_4", "ebg-aqap-banks-crcb-dc"),
                        "", false, false));

        // The signing protocol is shown read-only and fixed to TCP.
        ret.add(4, BankLoginConfigUtil
                .getMlBankLoginConfig("signProtocol",
                        new MultiLangEnumBridge("签名协议", "CrcbDcMetaDataImpl_5", "ebg-aqap-banks-crcb-dc"),
                        "TCP").set2ReadOnly());

        return ret;
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Builds the three per-bank login fields in display order: customer number, password,
        // operator. Only the password entry passes the extra trailing true argument.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CUST_NO,
                        new MultiLangEnumBridge("客户号", "CrcbDcMetaDataImpl_6", "ebg-aqap-banks-crcb-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(CIPH,
                        new MultiLangEnumBridge("网银密码", "CrcbDcMetaDataImpl_7", "ebg-aqap-banks-crcb-dc"),
                        "", false, false, true),
                BankLoginConfigUtil.getMlBankLoginConfig(OPNO,
                        new MultiLangEnumBridge("操作员", "CrcbDcMetaDataImpl_8", "ebg-aqap-banks-crcb-dc"),
                        "", false, false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The individual payment and query classes are written with full package names because
        // their simple names clash with the imported company PaymentImpl and QueryPayImpl.
        return Lists.newArrayList(
                //余额查询
                BalanceImpl.class,
                //历史余额查询
                HistoryBalanceImpl.class,
                //交易明细查询
                DetailImpl.class,
                //对公付款
                PaymentImpl.class,
                //对公付款查询
                QueryPayImpl.class,
                //对私转账
                kd.ebg.aqap.banks.crcb.dc.payment.individual.PaymentImpl.class,
                //对私转账查询
                kd.ebg.aqap.banks.crcb.dc.payment.individual.QueryPayImpl.class,
                //前置机签名服务预处理
                PretreatmentImpl.class

        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new BankBusinessConfig on every call.
        return new BankBusinessConfig();
    }

    /**
     * 明细流水号规则
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Declares one rule set under the key "default". Each entry maps a detail field to the
        // source it takes its value from, and serialNo is drawn from UnionSeqNo.
        Map<String, Map<String, String>> detailNoRule = Maps.newHashMapWithExpectedSize(16);

        Map<String, String> defaultRule = Maps.newHashMapWithExpectedSize(16);
        defaultRule.put("accNo", "accNo");
        defaultRule.put("oppAccNo", "e");// 有就加上
        defaultRule.put("transDate", "transDate");
        defaultRule.put("Amount", "e");// 有就加上
        defaultRule.put("cdFlag", "e");// 有就加上
        defaultRule.put("serialNo", "UnionSeqNo");// 有就加上
        detailNoRule.put("default", defaultRule);
        return detailNoRule;
    }

    /**
     * 疑重唯一规则
     */
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the fields in insertion order: accNo, O2TRDT, UnionSeqNo, O2NGAM.
        // All four are compared as strings.
        Map<String, String> detailUniqueRule = new LinkedHashMap<>(16);
        detailUniqueRule.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        detailUniqueRule.put("O2TRDT", DetailUniqueTypeEnum.STRING.getType());
        detailUniqueRule.put("UnionSeqNo", DetailUniqueTypeEnum.STRING.getType());
        detailUniqueRule.put("O2NGAM", DetailUniqueTypeEnum.STRING.getType());
        return detailUniqueRule;
    }


}

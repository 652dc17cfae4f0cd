/*
 * Describes the XIB_DC bank connection: transport and encoding, display names, the extra login
 * fields, the service classes that carry out each operation, and the rules for building and
 * de-duplicating transaction-detail numbers. baseConfigInit and metaDataInit fill settings through
 * inherited setters, while the getters return lists and maps. getPropertyConfig hands back a
 * BankBusinessConfig whose version id equals BANK_VERSION_ID here.
 */
package kd.ebg.aqap.banks.xib.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.balace.BalanceImpl;
import kd.ebg.aqap.banks.xib.dc.service.curandfixed.CurAndFixedAdapter;
import kd.ebg.aqap.banks.xib.dc.service.curandfixed.QueryTestYo;
import kd.ebg.aqap.banks.xib.dc.service.curandfixed.TestCancel;
import kd.ebg.aqap.banks.xib.dc.service.curandfixed.TestRoute;
import kd.ebg.aqap.banks.xib.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.xib.dc.service.detail.DetailPageImpl;
import kd.ebg.aqap.banks.xib.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.xib.dc.service.payment.QueryImpl;
import kd.ebg.aqap.banks.xib.dc.service.payment.allocation.PaymentImpl;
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

public class XibDcMetaImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the customer-number login field declared in getBankLoginBanksConfig; it is public, so
     * code outside this class can use the same key.
     */
    public static final String CUST_Id = "Cust_Id";
    /**
     * Equals the id returned by BankBusinessConfig.getBankVersionID; both are "XIB_DC".
     */
    private static final String BANK_VERSION_ID = "XIB_DC";

    @Override
    public void baseConfigInit() {
        //报文交互格式
        setExchangeProtocol("HTTP");
        //超时时间
        setTimeOut(3);
        //编码格式
        setCharSet("UTF-8");
    }

    /**
     * The display name and the description load the same resource key XibDcMetaImpl_0, so both
     * show identical text; key names are set to an empty list.
     */
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("厦门国际银行", "XibDcMetaImpl_0", "ebg-aqap-banks-xib-dc", new Object[0]));
        setBankVersionID(BANK_VERSION_ID);
        setBankShortName("XIB");
        setBankVersionName(ResManager.loadKDString("厦门国际银行直联版", "XibDcMetaImpl_1", "ebg-aqap-banks-xib-dc", new Object[0]));
        setDescription(ResManager.loadKDString("厦门国际银行", "XibDcMetaImpl_0", "ebg-aqap-banks-xib-dc", new Object[0]));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Adds two basic settings. The signing protocol is fixed to "HTTP" and made read-only. The
        // signing-service port defaults to "4437", with a hint that this is the usual value.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名协议", "XibDcMetaImpl_2",
                        "ebg-aqap-banks-xib-dc"), "HTTP")
                        .set2ReadOnly(),
                BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名服务端口号", "XibDcMetaImpl_3", "ebg-aqap-banks-xib-dc"),
                        new MultiLangEnumBridge("通常是4437", "XibDcMetaImpl_4", "ebg-aqap-banks-xib-dc"), "4437", false)
        );
    }

    /**
     * 与银行约定的参数，银行要求的登录信息需要
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Only one bank-specific login field is declared: the customer number, stored under
        // CUST_Id with an empty default. Its hint says it must match the customer number used in
        // online banking.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CUST_Id, new MultiLangEnumBridge("客户号", "XibDcMetaImpl_5", "ebg-aqap-banks-xib-dc")
                        , new MultiLangEnumBridge("客户号(标识企业身份，与网银的客户号一致)", "XibDcMetaImpl_6", "ebg-aqap-banks-xib-dc"), ""
                )
        );
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers eleven service classes. Two are named PaymentImpl, one from the allocation
        // package and one from the pay package. Only the allocation one is imported, so the pay
        // one is written with its full package name to avoid a clash of simple names.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class, DetailPageImpl.class, PaymentImpl.class, kd.ebg.aqap.banks.xib.dc.service.payment.pay.PaymentImpl.class,
                QueryImpl.class, PretreatmentImpl.class, TestRoute.class, CurAndFixedAdapter.class, QueryTestYo.class, TestCancel.class);

    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No custom batch sequence-id creators are registered; getDetailSeqIDClasses likewise
        // returns an empty list.
        return Lists.newArrayList();
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * 银行个性化条件
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is created on every call, so no two callers receive the same
        // instance.
        return new BankBusinessConfig();
    }

    /**
     * 交易明细流水号的组成规则，"default" 下为默认规则
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        // All rules sit under the single key "default". accNo and transDate map to same-named
        // fields, and serialNo maps to bankSerialNo. oppAccNo, Amount and cdFlag map to "e".
        ruleMap.put("accNo", "accNo");//账号
        ruleMap.put("oppAccNo", "e");//对方账号
        ruleMap.put("transDate", "transDate");//交易日期
        ruleMap.put("Amount", "e");//金额
        ruleMap.put("cdFlag", "e"); // 借贷标记
        ruleMap.put("serialNo", "bankSerialNo");//银行流水号
        result.put("default", ruleMap);
        return result;
    }

    /**
     * 流水行号不唯一的情况下，那么提供成员变量 + 类型进行唯一化处理
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the insertion order accNo, tranDate, bankSerialNo, so iteration
        // sees the fields in that order, unlike the HashMap in getDetailNoRule. Each field is
        // typed as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tranDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("bankSerialNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

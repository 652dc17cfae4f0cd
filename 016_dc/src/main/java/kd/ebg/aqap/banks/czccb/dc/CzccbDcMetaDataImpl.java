/*
 * Describes one bank connection to the surrounding framework by overriding template callbacks. It
 * supplies the transport, timeout and charset settings, the display names and version ID, extra
 * configuration fields for a signing endpoint, and four per-customer login fields. It also lists
 * the service and sequence-ID classes that carry out balance, detail, payment and query work, plus
 * the rules for building and deduplicating transaction detail records. Each method builds and
 * returns a new collection or object on every call.
 */
package kd.ebg.aqap.banks.czccb.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.CZCCB_BankDetailSeqIdCreator;
import kd.ebg.aqap.banks.czccb.dc.service.balace.BalanceImpl;
import kd.ebg.aqap.banks.czccb.dc.service.detail.HisDetailImpl;
import kd.ebg.aqap.banks.czccb.dc.service.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.czccb.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.czccb.dc.service.payment.company.CompanyPaymentImpl;
import kd.ebg.aqap.banks.czccb.dc.service.payment.company.QueryCompanyPaymentImpl;
import kd.ebg.aqap.banks.czccb.dc.service.payment.individual.IndividualPaymentImpl;
import kd.ebg.aqap.banks.czccb.dc.service.payment.individual.QueryIndividualPaymentImpl;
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

public class CzccbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Public key names for the login fields declared in getBankLoginBanksConfig; code that looks
     * up those values has to use these same strings.
     */
    public static final String certType = "certType";
    public static final String certNo = "certNo";
    public static final String customerId = "customerId";
    public static final String user_id = "user_id";
    /**
     * Also the value passed to setBankVersionID in metaDataInit.
     */
    public static final String BANK_VERSION_ID = "CZCCB_DC";

    /**
     * Sets TCP as the transport, a timeout of 3 in whatever unit the template uses, and GBK as the
     * character set for bank messages.
     */
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // Bank name and description load the same resource key, so both show the same localized
        // text.
        this.setBankName(ResManager.loadKDString("沧州银行", "CzccbDcMetaDataImpl_0", "ebg-aqap-banks-czccb-dc", new Object[0]));
        setBankVersionID(BANK_VERSION_ID);
        setBankShortName("CZCCB");
        setBankVersionName(ResManager.loadKDString("沧州银行直联版", "CzccbDcMetaDataImpl_1", "ebg-aqap-banks-czccb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("沧州银行", "CzccbDcMetaDataImpl_0", "ebg-aqap-banks-czccb-dc", new Object[0]));
        // An empty list, so no key names are declared for this bank.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Two extra settings for the signing endpoint: a port field converted to an integer port,
        // and a protocol field that defaults to HTTP.
        return Lists.newArrayList
                (
                        BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名端口号", "CzccbDcMetaDataImpl_2", "ebg-aqap-banks-czccb-dc"), null, "", false, false).set2IntegerPort(),
                        BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名通讯协议", "CzccbDcMetaDataImpl_3", "ebg-aqap-banks-czccb-dc"), null, "HTTP", true, false)
                )
                ;
    }


    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Four login fields per customer, each registered under one of the constants above with an
        // empty default.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(customerId, new MultiLangEnumBridge("企业客户号", "CzccbDcMetaDataImpl_4", "ebg-aqap-banks-czccb-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(user_id, new MultiLangEnumBridge("企业用户编号", "CzccbDcMetaDataImpl_5", "ebg-aqap-banks-czccb-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(certType, new MultiLangEnumBridge("企业证件类型", "CzccbDcMetaDataImpl_6", "ebg-aqap-banks-czccb-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(certNo, new MultiLangEnumBridge("证件号", "CzccbDcMetaDataImpl_7", "ebg-aqap-banks-czccb-dc"), "", false, false)
        );
    }

    /**
     * Eight service classes covering balance, historical and current-day detail, company and
     * individual payment with their matching queries, and payment pretreatment.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // 增加业务流程实现类
        return Lists.newArrayList(
                BalanceImpl.class,
                HisDetailImpl.class,
                TodayDetailImpl.class,
                CompanyPaymentImpl.class,
                QueryCompanyPaymentImpl.class,
                IndividualPaymentImpl.class,
                QueryIndividualPaymentImpl.class,
                PretreatmentImpl.class
        );
    }

    /**
     * No batch sequence-ID creator is registered, so the list is empty.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        //添加请求流水号实现类
        return Lists.newArrayList();
    }

    /**
     * A single creator produces the sequence IDs for detail records.
     */
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        //添加明细流水号实现类
        return Lists.newArrayList(
                CZCCB_BankDetailSeqIdCreator.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Builds one rule set under the key "default", where each entry maps a detail field to a
        // source field. For example, Amount is taken from transferSum and serialNo from tellerNo,
        // while oppAccNo and cdFlag both map to "e".
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(16);
        Map<String, String> ruleMap = new HashMap<String, String>(16);
        ruleMap.put("accNo", "accNo");// 本方帐号
        ruleMap.put("oppAccNo", "e");// 交易对方帐号
        ruleMap.put("transDate", "transDate");// 交易日期
        ruleMap.put("Amount", "transferSum");// 交易金额
        ruleMap.put("cdFlag", "e");// 借贷标志
        ruleMap.put("serialNo", "tellerNo");// 交易流水号
        result.put("default", ruleMap);
        return result;

    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the four key fields always come out as accNo,
        // transferDate, transferFlowNo, seqNo, each typed as a string.
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transferDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("transferFlowNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("seqNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

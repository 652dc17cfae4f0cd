/*
 * Describes this bank's direct-connect version to the framework. It covers HTTP transport
 * settings, display names and the version ID, a single login field, the four service classes, the
 * property config, and the rules for numbering and deduplicating transaction details. Each
 * override returns one fixed piece of metadata that the template reads. No state is kept beyond
 * the login-key constant.
 */
package kd.ebg.aqap.banks.gzc.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzc.dc.service.balance.BatchBalanceImpl;
import kd.ebg.aqap.banks.gzc.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.gzc.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.gzc.dc.service.payment.company.CompanyPayQueryImpl;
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
 * 该对象负责该银行的元数据收集工作
 * 包括对接的银行、版本、版本支持的服务
 */
public class GzcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the single login field declared in getBankLoginBanksConfig, which holds the
     * bank-issued user number.
     */
    public static final String EntUserId = "entUserId";
    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // 收集银行类元信息
        setBankName(ResManager.loadKDString("赣州银行", "GzcMetaDataImpl_0", "ebg-aqap-banks-gzc-dc"));
        // Same ID as BankBusinessConfig.getBankVersionID and the constant used elsewhere in this
        // version; changing one without the others splits the configuration.
        setBankVersionID("GZC_DC");
        setBankShortName("GZC");
        setBankVersionName(
                ResManager.loadKDString("赣州银行直联版", "GzcMetaDataImpl_1", "ebg-aqap-banks-gzc-dc"));
        setDescription(ResManager.loadKDString("赣州银行", "GzcMetaDataImpl_0", "ebg-aqap-banks-gzc-dc"));
        // An empty key-name list is set explicitly rather than left unset.
        setKeyNames(Lists.<String>newArrayList());
    }
    
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Exactly one login item is declared, keyed by EntUserId. The empty string and two false
        // flags are passed to the utility as they stand.
        return Lists.newArrayList(
                BankLoginConfigUtil
                        .getMlBankLoginConfig(
                                EntUserId,
                                new MultiLangEnumBridge("银企通用户号", "GzcMetaDataImpl_2", "ebg-aqap-banks-gzc-dc"),
                                new MultiLangEnumBridge("银企通用户号,接入系统用户标识,由银行提供", "GzcMetaDataImpl_3", "ebg-aqap-banks-gzc-dc"),
                                "",
                                false, false));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only balance, detail, company payment and payment query are reported. A new service
        // class has to be added here to appear in this version's metadata.
        return Lists.newArrayList(
                BatchBalanceImpl.class,
                DetailImpl.class,
                CompanyPayImpl.class,
                CompanyPayQueryImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No custom batch sequence ID creator is supplied for this version.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No custom detail sequence ID creator is supplied either.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }


    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Builds one rule set under the key "default" that maps framework field names to bank
        // field names. For example, serialNo comes from REFNBR, cdFlag from DEBIT_LND_FLG and
        // oppAccNo from TX_CNTPTY_ACCT_NUM. accNo, transDate and Amount map to fields of the same
        // name.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "TX_CNTPTY_ACCT_NUM");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "DEBIT_LND_FLG");
        ruleMap.put("serialNo", "REFNBR");
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // The LinkedHashMap keeps the order accNo, ETYDAT, REFNBR for any caller that iterates it.
        // All three fields are compared as strings.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("ETYDAT", DetailUniqueTypeEnum.STRING.getType());
        result.put("REFNBR", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

/*
 * Describes this bank version to the framework: connection defaults, names and version ID, login
 * fields, the service classes that handle its business calls, property settings and the fields
 * that identify a transaction detail. baseConfigInit picks host and port from the server
 * environment. metaDataInit sets the version ID "PAB_OPA", which matches the ID in
 * PabOpaBankBusinessConfig, and getPropertyConfig returns a new instance of that class. Login
 * settings come from the parent template with PGP entries removed, plus one bank-specific
 * enterprise code field from getBankLoginBanksConfig.
 */
package kd.ebg.aqap.banks.pab.opa;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.opa.services.apply.PabOpaApplyImpl;
import kd.ebg.aqap.banks.pab.opa.services.apply.PabOpaQueryApplyImpl;
import kd.ebg.aqap.banks.pab.opa.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.pab.opa.services.detail.DetailImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.MetaDataConfigType;
import kd.ebg.aqap.common.framework.bank.meta.template.OPAMetaDataTemplate;
import kd.ebg.aqap.common.framework.biz.BizName;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyFunItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

public class PabOpaMetaDateImpl
        extends OPAMetaDataTemplate {
    /**
     * Login key names; getBankLoginBanksConfig uses the same "EnterpriseCode" string as its field
     * key.
     */
    public static final String EnterpriseCode = "EnterpriseCode";
    public static final String P7b = "p7b";
    public static final String BankCertDN = "bank_cer_dn";

    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // One extra login field keyed "EnterpriseCode" with an empty default value; its
        // description says the bank provides the code.
        return Lists.newArrayList(new BankLoginConfig[]{BankLoginConfigUtil.getMlBankLoginConfig("EnterpriseCode", new MultiLangEnumBridge("企业代码", "PabOpaMetaDateImpl_0", "ebg-aqap-banks-pab-opa"), new MultiLangEnumBridge("银行提供", "PabOpaMetaDateImpl_1", "ebg-aqap-banks-pab-opa"), "", false, false)});
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers four services: today's balance, payment apply, apply query and transaction
        // detail.
        return Lists.newArrayList(new Class[]{TodayBalanceImpl.class, PabOpaApplyImpl.class, PabOpaQueryApplyImpl.class, DetailImpl.class});
    }

    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence-ID creators are registered; the detail sequence-ID list below is empty
        // as well.
        return Lists.newArrayList();
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    public BankPropertyConfig getPropertyConfig() {
        return new PabOpaBankBusinessConfig();
    }

    public void baseConfigInit() {
        // "prod" in any case selects the production host on port 443; any other value, including
        // an unset property (null), selects the test host on port 462.
        if ("prod".equalsIgnoreCase(System.getProperty("ebg.server.env"))) {
            setHost("b2bi.orangebank.com.cn");
            setPort(443);
        } else {
            setHost("my-uat1.orangebank.com.cn");
            setPort(462);
        }
        // Protocol, timeout and GBK charset are set the same way in both environments.
        setExchangeProtocol("HTTPS");
        setTimeOut(3);
        setCharSet("GBK");
    }

    public void metaDataInit() {
        setBankName(ResManager.loadKDString("平安银行", "PabOpaMetaDateImpl_2", "ebg-aqap-banks-pab-opa", new Object[0]));
        setBankVersionID("PAB_OPA");
        setBankShortName("PAB");
        setBankVersionName(ResManager.loadKDString("平安银行开放平台版", "PabOpaMetaDateImpl_3", "ebg-aqap-banks-pab-opa", new Object[0]));
        setDescription(ResManager.loadKDString("平安银行", "PabOpaMetaDateImpl_2", "ebg-aqap-banks-pab-opa", new Object[0]));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        // The parent's login entries are filtered, not replaced.
        List<BankLoginConfig> loginConfigs = super.getBankLoginConfig();
        // Removes each entry whose type equals the PGP config name, ignoring case;
        // Collectors.toList builds a new list instead of changing the parent's.
        loginConfigs = loginConfigs.stream().filter(l -> !MetaDataConfigType.PGP_CONFIG.getName().equalsIgnoreCase(l.getType())).collect(Collectors.toList());
        return loginConfigs;
    }

    public List<BankPropertyFunItem> getBankPropertyFunItems() {
        // Two feature items, transaction detail query and balance query, keyed by the BizName enum
        // names and each carrying its own function code string.
        return Lists.newArrayList(new BankPropertyFunItem[]{BankPropertyFunItem.builder().key(BizName.DETAIL.name()).name(ResManager.loadKDString("查询交易明细", "PabOpaMetaDateImpl_6", "ebg-aqap-banks-pab-opa", new Object[0])).desc(ResManager.loadKDString("交易明细相关的接口，包括历史明细，当日明细", "PabOpaMetaDateImpl_7", "ebg-aqap-banks-pab-opa", new Object[0])).funStr("4013").build(), BankPropertyFunItem.builder().key(BizName.BALANCE.name()).name(ResManager.loadKDString("查询余额", "PabOpaMetaDateImpl_8", "ebg-aqap-banks-pab-opa", new Object[0])).desc(ResManager.loadKDString("实时余额接口", "PabOpaMetaDateImpl_9", "ebg-aqap-banks-pab-opa", new Object[0])).funStr("4001").build()});
    }

    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the keys in the order accNo, AcctDate, HostTrace, DetailSerialNo,
        // and each is typed as a string; the four fields together make up the detail uniqueness
        // rule.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("AcctDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("HostTrace", DetailUniqueTypeEnum.STRING.getType());
        result.put("DetailSerialNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

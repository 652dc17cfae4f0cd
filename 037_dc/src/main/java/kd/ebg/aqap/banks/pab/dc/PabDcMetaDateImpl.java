/*
 * Registers the PAB_DC bank version with the framework. baseConfigInit sets the transport settings
 * and the connection field descriptions, and metaDataInit sets the bank's names and identifiers.
 * The other overrides declare the two login fields, the service classes, the property
 * configuration, and the mapping rules for transaction details. No instance fields are kept; each
 * getter builds and returns a new list, map or config object.
 */
package kd.ebg.aqap.banks.pab.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.pab.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.pab.dc.services.detail.HisDetailImpl;
import kd.ebg.aqap.banks.pab.dc.services.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.pab.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.pab.dc.services.payment.allocation.PayImpl;
import kd.ebg.aqap.banks.pab.dc.services.payment.company.QueryPayImpl;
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

public class PabDcMetaDateImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the customer-number login field; it is the first argument given to
     * getMlBankLoginConfig below, so the field can be looked up by this name.
     */
    public static final String EnterpriseCode = "EnterpriseCode";

    /**
     * Key of the operator-number login field, registered the same way.
     */
    public static final String OperatorCode = "OperatorCode";


    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
        setTimeOut(3);
        // Character set used for this bank's exchange.
        setCharSet("GBK");
        // Only the descriptions of the IP and port fields are set; the template supplies the
        // fields themselves.
        builder()
                .ipDesc(new MultiLangEnumBridge("平安银行前置机软件的服务器IP", "PabDcMetaDateImpl_0", "ebg-aqap-banks-pab-dc"))
                .portDesc(new MultiLangEnumBridge("平安银行前置机通讯端口", "PabDcMetaDateImpl_1", "ebg-aqap-banks-pab-dc"))
                .build();
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("平安银行", "PabDcMetaDateImpl_2", "ebg-aqap-banks-pab-dc"));
        // Must equal BankBusinessConfig.getBankVersionID so the properties and this metadata refer
        // to the same version.
        setBankVersionID("PAB_DC");
        setBankShortName("PAB");
        setBankVersionName(ResManager.loadKDString("平安银行直联版", "PabDcMetaDateImpl_3", "ebg-aqap-banks-pab-dc"));
        setDescription(ResManager.loadKDString("平安银行", "PabDcMetaDateImpl_2", "ebg-aqap-banks-pab-dc"));
        // An empty list: this version declares no key names.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Two login fields, each with an empty default and both boolean flags false; the operator
        // field reuses one text for its name and its description.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(EnterpriseCode,
                        new MultiLangEnumBridge("网银客户号", "PabDcMetaDateImpl_4", "ebg-aqap-banks-pab-dc"),
                        new MultiLangEnumBridge("企业代码（银行提供）", "PabDcMetaDateImpl_5", "ebg-aqap-banks-pab-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(OperatorCode,
                        new MultiLangEnumBridge("操作员号", "PabDcMetaDateImpl_6", "ebg-aqap-banks-pab-dc"),
                        new MultiLangEnumBridge("操作员号", "PabDcMetaDateImpl_6", "ebg-aqap-banks-pab-dc"), "", false, false)
        );

    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The nested entries use fully qualified names because several services share the simple
        // names PayImpl and QueryPayImpl across packages, and only one class per simple name can
        // be imported.
        return Lists.newArrayList(
                // 今日余额查询
                TodayBalanceImpl.class,

                // 历史余额查询
                HisBalanceImpl.class,

                // 今日交易明细查询
                TodayDetailImpl.class,

                // 历史交易明细查询
                HisDetailImpl.class,

                // 支付预处理
                PretreatmentImpl.class,

                // 调拨支付
                PayImpl.class,

                // 企业付款
                kd.ebg.aqap.banks.pab.dc.services.payment.company.PayImpl.class,

                // 支付状态查询
                QueryPayImpl.class,

                // 收款
                kd.ebg.aqap.banks.pab.dc.services.payment.income.PayImpl.class,

                // 代发代扣
                kd.ebg.aqap.banks.pab.dc.services.payment.salary.PayImpl.class,

                // 代发代扣状态查询
                kd.ebg.aqap.banks.pab.dc.services.payment.salary.QueryPayImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list: this version supplies no batch-sequence creator classes.
        return Lists.newArrayList();
    }


    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list: this version supplies no detail-sequence creator classes.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is made on each call; its items are static, so every instance
        // shares the same definitions.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Holds a single rule set under the key "default"; each entry maps a logical detail field
        // to the source field it is read from.
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<String, String>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "Amount");
        // The credit/debit flag is read from the field DcFlag.
        ruleMap.put("cdFlag", "DcFlag");
        // The serial number is read from HostTrace, which also takes part in the uniqueness rule
        // below.
        ruleMap.put("serialNo", "HostTrace");  //流水号取HostTrace
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the order accNo, AcctDate, HostTrace, DetailSerialNo for whatever
        // reads the rule, and all four fields are typed as strings.
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("AcctDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("HostTrace", DetailUniqueTypeEnum.STRING.getType());
        result.put("DetailSerialNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Declares that transaction details for this version may carry more than one currency.
        return true;
    }
}

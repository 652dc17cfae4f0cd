/*
 * Describes one bank channel to the platform: connection defaults, display metadata, the login and
 * receipt settings an operator fills in, the service classes that handle balance, detail and
 * payment work, and the rules for numbering and de-duplicating transaction details. The two init
 * methods write values into the inherited template through its setters, while the getters build
 * and return a fresh list, map or config object on each call. The class keeps no mutable state of
 * its own, and its public string constants serve as setting keys, several of which name the login
 * fields built below.
 */
package kd.ebg.aqap.banks.cmb.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.area.CMBStore;
import kd.ebg.aqap.banks.cmb.dc.service.balance.BatchBalanceImpl;
import kd.ebg.aqap.banks.cmb.dc.service.balance.CashPoolHisBalanceImpl;
import kd.ebg.aqap.banks.cmb.dc.service.balance.CashPoolTodayBalanceImpl;
import kd.ebg.aqap.banks.cmb.dc.service.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.cmb.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.cmb.dc.service.detail.CashPoolHisDetailImpl;
import kd.ebg.aqap.banks.cmb.dc.service.detail.CashPoolTodayDetailImpl;
import kd.ebg.aqap.banks.cmb.dc.service.detail.HisDetailImpl;
import kd.ebg.aqap.banks.cmb.dc.service.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.agent.AgentPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.agent.AgentQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.allocation.AllocationQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.allocationtosamebank.AllocationSameBankPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.allocationtosamebank.AllocationSameBankQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.authorized.AuthorizedPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.authorized.AuthorizedQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.income.IncomePayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.income.IncomeQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.income.IncomeSinglePayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.IndividualQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.SingleIndividualPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.SingleIndividualQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.batch.IndividualBatchPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.batch.IndividualBatchQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.linkpay.LinkPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.linkpay.LinkQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.salary.SalaryQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.salary.SingleSalaryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.salary.SingleSalaryQueryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.salary.batch.SalaryBatchPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.salary.batch.SalaryBatchQueryPayImpl;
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

public class CmbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Setting keys kept as public constants so other code can read saved values under the same
     * names; LGNNAM, the BUSMOD4 keys, TESTDATE, receiptBankClientUserName and receiptTypeList are
     * the keys of fields declared in the two login-config methods.
     */
    public static final String USER_ID = "userID";
    public static final String AUTH_NO = "authNo";
    public static final String signDate4Test = "signDate4Test";
    public static final String simplifyRspCode4Cpic = "simplifyRspCode4Cpic";
    public static final String BUSMOD4Allocation = "BUSMOD4Allocation";
    public static final String BUSMOD4Agent = "BUSMOD4Agent";
    public static final String BUSMOD4Salary = "BUSMOD4Salary";
    public static final String BUSMOD4INCOME = "BUSMOD4INCOME";
    public static final String BUSMOD4AgentPay = "BUSMOD4AgentPay";
    public static final String BUSMOD4DirectPay = "BUSMOD4DirectPay";
    public static final String LGNNAM = "LGNNAM";
    public static final String TESTDATE = "TESTDATE";
    public static final String receiptBankClientUserName = "receiptBankClientUserName";
    public static final String frontProxyIP = "frontProxyIP";
    public static final String frontProxyPort = "frontProxyPort";
    public static final String receiptTypeList = "receiptTypeList";

    public CmbMetaDataImpl() {
    }

    @Override
    public void baseConfigInit() {
        // Sets connection defaults on the template: the HTTP protocol, a timeout of 3 and GBK, a
        // Chinese character encoding, as the charset; concurrency is marked as not read-only.
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        this.setCharSet("GBK");
        this.setConcurrentCountReadonly(false);
    }

    @Override
    public void metaDataInit() {
        // The display name and the description load the same resource key, CmbMetaDataImpl_0, so
        // they always translate to the same text in every language.
        this.setBankName(ResManager.loadKDString("招商银行", "CmbMetaDataImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]));
        this.setBankVersionID("CMB_DC");
        this.setBankShortName("CMB");
        this.setBankVersionName(ResManager.loadKDString("招商银行直联版", "CmbMetaDataImpl_1", "ebg-aqap-banks-cmb-dc", new Object[0]));
        this.setDescription(ResManager.loadKDString("招商银行", "CmbMetaDataImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]));
        // Starts the key-name list empty, so no key names are declared for this channel.
        this.setKeyNames(Lists.newArrayList());
    }

    /**
     * Builds the bank-level login fields in display order: the login name, five business-mode
     * codes, a direct-payment mode and a test-system date; each entry pairs a key with a
     * translatable label and hint, a default value and two flags.
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The login-name entry is the only one whose last flag is false. The business-mode entries
        // carry preset defaults of either 00001 or 00002, and the direct-payment and test-date
        // entries default to empty. The test-date hint asks for yyyyMMdd and says to leave it
        // blank in production.
        return Lists.newArrayList(new BankLoginConfig[]{BankLoginConfigUtil.getMlBankLoginConfig(LGNNAM, new MultiLangEnumBridge("用户名", "CmbMetaDataImpl_2", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("招商银行企业银行直联系统的'用户名", "CmbMetaDataImpl_3", "ebg-aqap-banks-cmb-dc"), "", false, false), BankLoginConfigUtil.getMlBankLoginConfig(BUSMOD4Allocation, new MultiLangEnumBridge("资金划拨业务模式", "CmbMetaDataImpl_4", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("资金划拨业务需要，接口N02020", "CmbMetaDataImpl_5", "ebg-aqap-banks-cmb-dc"), "00001", false, true), BankLoginConfigUtil.getMlBankLoginConfig(BUSMOD4Salary, new MultiLangEnumBridge("代发工资业务模式", "CmbMetaDataImpl_6", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("代发工资业务需要，接口N03010", "CmbMetaDataImpl_7", "ebg-aqap-banks-cmb-dc"), "00001", false, true), BankLoginConfigUtil.getMlBankLoginConfig(BUSMOD4Agent, new MultiLangEnumBridge("代发其他业务模式", "CmbMetaDataImpl_8", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("代发其他业务需要，接口N03020", "CmbMetaDataImpl_9", "ebg-aqap-banks-cmb-dc"), "00002", false, true), BankLoginConfigUtil.getMlBankLoginConfig(BUSMOD4INCOME, new MultiLangEnumBridge("批扣业务业务模式", "CmbMetaDataImpl_10", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("批扣业务需要，接口N03030", "CmbMetaDataImpl_11", "ebg-aqap-banks-cmb-dc"), "00002", false, true), BankLoginConfigUtil.getMlBankLoginConfig(BUSMOD4AgentPay, new MultiLangEnumBridge("代理支付(清算)'业务模式'", "CmbMetaDataImpl_12", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("代理支付业务需要", "CmbMetaDataImpl_13", "ebg-aqap-banks-cmb-dc"), "00001", false, true), BankLoginConfigUtil.getMlBankLoginConfig(BUSMOD4DirectPay, new MultiLangEnumBridge("直接支付的业务模式编号", "CmbMetaDataImpl_14", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("直接支付的'业务模式编号'（银行提供）", "CmbMetaDataImpl_15", "ebg-aqap-banks-cmb-dc"), "", false, true), BankLoginConfigUtil.getMlBankLoginConfig(TESTDATE, new MultiLangEnumBridge("银行测试系统日期", "CmbMetaDataImpl_16", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("银行测试服务器日期非当前系统日期，同步付款状态时发送的日期,格式为yyyyMMdd，正式环境留空。", "CmbMetaDataImpl_17", "ebg-aqap-banks-cmb-dc"), "", false, true)});
    }

    /**
     * Builds the receipt settings: the front-end login user name, a receipt type list and two
     * yes/no switches.
     */
    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // The type-list hint says codes are separated by semicolons and that an empty value
        // queries every receipt type. The two switches use a longer overload that takes the option
        // list (yes, no) and defaults to no, followed by three false flags.
        return Lists.newArrayList(new BankLoginConfig[]{BankLoginConfigUtil.getMlBankLoginConfig(receiptBankClientUserName, new MultiLangEnumBridge("招商银行前置机登录用户名", "CmbMetaDataImpl_18", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("前置机登录用户名", "CmbMetaDataImpl_19", "ebg-aqap-banks-cmb-dc"), "", false, true), BankLoginConfigUtil.getMlBankLoginConfig(receiptTypeList, new MultiLangEnumBridge("招商银行电子回单打印标志", "CmbMetaDataImpl_20", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("电子回单代码列表（以;分隔），例如:HD000148;HD000150; 如果为空则默认查询所有类型的回单", "CmbMetaDataImpl_21", "ebg-aqap-banks-cmb-dc"), "", false, true), BankLoginConfigUtil.getMlBankLoginConfig("is_support_today_receipt", new MultiLangEnumBridge("是否支持当日回单", "CmbMetaDataImpl_22", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("1.如果支持，则会自动创建当日回单", "CmbMetaDataImpl_23", "ebg-aqap-banks-cmb-dc"), Lists.newArrayList(new MultiLangEnumBridge[]{new MultiLangEnumBridge("yes", "", ""), new MultiLangEnumBridge("no", "", "")}), "no", false, false, false), BankLoginConfigUtil.getMlBankLoginConfig("is_support_batch_push_receipt", new MultiLangEnumBridge("是否支持批量回单", "CmbMetaDataImpl_24", "ebg-aqap-banks-cmb-dc"), new MultiLangEnumBridge("", "", ""), Lists.newArrayList(new MultiLangEnumBridge[]{new MultiLangEnumBridge("yes", "", ""), new MultiLangEnumBridge("no", "", "")}), "no", false, false, false)});
    }

    /**
     * Registers the service classes the platform may use for this channel. These cover today's,
     * historical, cash-pool and batch balances, today's, historical and cash-pool details, several
     * payment kinds each listed with its matching query class, and a store class and a
     * pretreatment class.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(new Class[]{TodayBalanceImpl.class, CashPoolTodayBalanceImpl.class, HisBalanceImpl.class, CashPoolHisBalanceImpl.class, BatchBalanceImpl.class, TodayDetailImpl.class, CashPoolTodayDetailImpl.class, HisDetailImpl.class, CashPoolHisDetailImpl.class, AllocationPayImpl.class, AgentPayImpl.class, AllocationQueryPayImpl.class, AllocationSameBankPayImpl.class, AllocationSameBankQueryPayImpl.class, AgentQueryPayImpl.class, AuthorizedPayImpl.class, AuthorizedQueryPayImpl.class, CompanyPayImpl.class, CompanyQueryPayImpl.class, IncomeSinglePayImpl.class, IncomePayImpl.class, IncomeQueryPayImpl.class, IndividualPayImpl.class, IndividualQueryPayImpl.class, SingleIndividualPayImpl.class, SingleIndividualQueryPayImpl.class, IndividualBatchPayImpl.class, IndividualBatchQueryPayImpl.class, SalaryPayImpl.class, SalaryQueryPayImpl.class, SalaryBatchQueryPayImpl.class, SingleSalaryPayImpl.class, SingleSalaryQueryPayImpl.class, SalaryBatchPayImpl.class, SalaryBatchQueryPayImpl.class, LinkPayImpl.class, LinkQueryPayImpl.class, CMBStore.class, PretreatmentImpl.class});
    }

    /**
     * Returns a new empty list, so this channel registers no batch sequence-ID creators.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Returns a new empty list, so this channel registers no detail sequence-ID creators.
     */
    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Each call returns a new BankBusinessConfig instance instead of a shared one.
     */
    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    /**
     * Returns a single rule set under the key default. Each entry maps a platform detail field to
     * a value: accNo and transDate map to themselves, serialNo maps to REFNBR, and oppAccNo,
     * Amount and cdFlag all map to e.
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Both maps start with a capacity of 16, which holds the six entries without resizing.
        Map<String, Map<String, String>> result = new HashMap(16);
        Map<String, String> ruleMap = new HashMap(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "e");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "REFNBR");
        result.put("default", ruleMap);
        return result;
    }

    /**
     * Names the detail fields that mark a detail as unique, each compared as a string. REFNBR also
     * backs serialNo in the numbering rule above, so both rules depend on the same field.
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps insertion order, so any code iterating the result sees accNo,
        // ETYDAT and REFNBR in that sequence.
        Map<String, String> result = new LinkedHashMap(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("ETYDAT", DetailUniqueTypeEnum.STRING.getType());
        result.put("REFNBR", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

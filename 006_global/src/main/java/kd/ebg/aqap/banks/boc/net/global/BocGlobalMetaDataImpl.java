/*
 * Registers the Bank of China (global) direct-link version with the bank framework. The class
 * declares the login fields an enterprise must fill in and the service classes for balance,
 * detail, allocation payment and payment query. It also supplies the detail sequence creator, the
 * BankBusinessConfig properties, the connection settings, and the fields that make a transaction
 * detail unique. The framework template calls baseConfigInit and metaDataInit to fill in protocol
 * and naming. The constants below are the login-config keys that other code reads values by.
 */
package kd.ebg.aqap.banks.boc.net.global;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.net.global.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.boc.net.global.service.detail.DetailImpl;
import kd.ebg.aqap.banks.boc.net.global.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.boc.net.global.service.payment.allocation.AllocationQueryPayImpl;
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

public class BocGlobalMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * These constants are the keys under which login values are stored. oprpd holds the string
     * oprpwd, so lookups must use the constant rather than the field name.
     */
    public static final String custid = "custid";
    public static final String cusopr = "cusopr";
    public static final String oprpd = "oprpwd";
    public static final String grpidt = "grpidt";
    /**
     * The terminal number is sent in the message header. Its description says it is filled in only
     * in the test environment and left empty in production.
     */
    public static final String TERMID = "termid";    //中行全球报文头终端号

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {

        // Builds one login entry per key in display order: customer code, operator code, password
        // and terminal number. Each entry has an empty default. The password and terminal entries
        // pass extra boolean options that the two-field entries leave at their defaults.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(custid, new MultiLangEnumBridge("客户编码", "BocGlobalMetaDataImpl_0", "ebg-aqap-banks-boc-net-global"), new MultiLangEnumBridge("企业在中行网银系统的客户编码(由银行提供)", "BocGlobalMetaDataImpl_1", "ebg-aqap-banks-boc-net-global"), ""),
                BankLoginConfigUtil.getMlBankLoginConfig(cusopr, new MultiLangEnumBridge("操作员代码", "BocGlobalMetaDataImpl_2", "ebg-aqap-banks-boc-net-global"), new MultiLangEnumBridge("企业操作员代码(由银行提供)", "BocGlobalMetaDataImpl_3", "ebg-aqap-banks-boc-net-global"), ""),

                BankLoginConfigUtil.getMlBankLoginConfig(oprpd, new MultiLangEnumBridge("登录密码", "BocGlobalMetaDataImpl_4", "ebg-aqap-banks-boc-net-global"),
                        new MultiLangEnumBridge("由银行提供,当日输错5次锁定；累计输错15次锁定", "BocGlobalMetaDataImpl_5", "ebg-aqap-banks-boc-net-global"), "", false, false, true),
                BankLoginConfigUtil.getMlBankLoginConfig(TERMID, new MultiLangEnumBridge("中行报文头终端号", "BocGlobalMetaDataImpl_6", "ebg-aqap-banks-boc-net-global"),
                        new MultiLangEnumBridge("测试环境下使用，如E127000000001,正式环境留空", "BocGlobalMetaDataImpl_7", "ebg-aqap-banks-boc-net-global"), "",
                        false, true)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These are the only services this version exposes: today's balance, transaction detail,
        // allocation payment, and the allocation payment status query.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                AllocationPayImpl.class,
                AllocationQueryPayImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No batch sequence creator is registered. BankBatchSeqIdCreator is listed only under
        // detail sequence IDs below.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Detail sequence numbers come from BankBatchSeqIdCreator, which returns
        // Sequence.gen8Sequence values.
        return Lists.newArrayList(
                BankBatchSeqIdCreator.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is returned on each call. Its items are static, so every
        // instance exposes the same property definitions.
        return new BankBusinessConfig();
    }

    @Override
    public void baseConfigInit() {
        // Requests go over HTTP with UTF-8 encoding, and the time-out value is set to 3.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中国银行（全球）", "BocGlobalMetaDataImpl_8", "ebg-aqap-banks-boc-net-global"));
        // This version ID must stay equal to BankBusinessConfig.getBankVersionID so that the
        // properties and the metadata refer to the same bank version.
        setBankVersionID("BOCNET_GLOBAL");
        setBankShortName("BOCNET");
        setBankVersionName(ResManager.loadKDString("中国银行（全球）直联版", "BocGlobalMetaDataImpl_9", "ebg-aqap-banks-boc-net-global"));
        // The description reuses the bank-name resource key, so the two always show the same text.
        setDescription(ResManager.loadKDString("中国银行（全球）", "BocGlobalMetaDataImpl_8", "ebg-aqap-banks-boc-net-global"));
        // An empty list is set, so this version declares no key names.
        setKeyNames(Lists.newArrayList());

    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the insertion order of the key fields, so the rule is always read as
        // account, date, currency, then voucher number.
        Map<String, String> result = new LinkedHashMap<>(16);
        // A detail counts as a duplicate when all four fields match: account number, transaction
        // date, currency and voucher number. Each field is compared as a string.
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("txndate", DetailUniqueTypeEnum.STRING.getType());
        result.put("trncur", DetailUniqueTypeEnum.STRING.getType());
        result.put("vchnum", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

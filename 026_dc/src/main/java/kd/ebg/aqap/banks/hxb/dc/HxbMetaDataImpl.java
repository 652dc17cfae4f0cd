/*
 * Registers the direct-connect bank adapter with the framework. It fixes the transport settings,
 * names the bank and its version, declares the login parameters a user fills in, and lists the
 * service classes the framework may choose from for balance, detail and payment requests. Each
 * hook is an override the framework calls, and no hook depends on another having run. Two
 * map-returning hooks describe how statement lines are told apart: one lists the fields that
 * together identify a detail record, and the other maps rule keys to detail field names under a
 * single "default" set.
 */
package kd.ebg.aqap.banks.hxb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.services.balance.BatchBalanceImpl;
import kd.ebg.aqap.banks.hxb.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.hxb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.hxb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.hxb.dc.services.detail.HisDetailImpl;
import kd.ebg.aqap.banks.hxb.dc.services.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.allocation.AllocationQueryPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.authorized.AuthorizedPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.authorized.AuthorizedQueryPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.company.innerBank.InnerBankPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.company.innerBank.InnerBankQueryPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.company.outterBank.OutterBankPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.company.outterBank.OutterBankQueryPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.individual.IndividualQueryPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.hxb.dc.services.payment.salary.SalaryQueryPayImpl;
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

public class HxbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Keys under which the login parameters are stored; CUST_NO and TEST_TIME are the keys used in
     * getBankLoginBanksConfig below.
     */
    public static final String CUST_NO = "CUST_NO";
    public static final String CIPH = "PASSWORD";
    public static final String TEST_TIME = "TEST_TIME";

    @Override
    public void baseConfigInit() {
        // The bank's front-end software is reached over a plain TCP socket, and messages are
        // exchanged in GBK.
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GBK");
        // The builder chain only supplies the display labels for the IP and port fields and is
        // finished by build().
        builder().ipDesc(new MultiLangEnumBridge("\u534e\u590f\u94f6\u884c\u524d\u7f6e\u673a\u8f6f\u4ef6\u7684\u670d\u52a1\u5668IP", "HxbMetaDataImpl_0", "ebg-aqap-banks-hxb-dc"))
                .portName(new MultiLangEnumBridge("\u7aef\u53e3\u53f7", "HxbMetaDataImpl_1", "ebg-aqap-banks-hxb-dc"))
                .portDesc(new MultiLangEnumBridge("\u534e\u590f\u94f6\u884c\u524d\u7f6e\u673asocket\u7aef\u53e3", "HxbMetaDataImpl_2", "ebg-aqap-banks-hxb-dc"))
                .build();
    }

    @Override
    public void metaDataInit() {
        // Name and description are loaded with the same resource key, HxbMetaDataImpl_3, so both
        // show the same text.
        setBankName(ResManager.loadKDString("\u534e\u590f\u94f6\u884c", "HxbMetaDataImpl_3", "ebg-aqap-banks-hxb-dc"));
        // Version ID and short name are fixed codes, not localized text.
        setBankVersionID("HXB_DC");
        setBankShortName("HXB");
        setBankVersionName(ResManager.loadKDString("\u534e\u590f\u94f6\u884c\u76f4\u8054\u7248", "HxbMetaDataImpl_4", "ebg-aqap-banks-hxb-dc"));
        setDescription(ResManager.loadKDString("\u534e\u590f\u94f6\u884c", "HxbMetaDataImpl_3", "ebg-aqap-banks-hxb-dc"));
        // An empty list declares no extra key names for this bank.
        this.setKeyNames(Lists.<String> newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Declares two login parameters, customer number and test-system date, each with "" as
        // default; the two entries differ only in the last flag (false for CUST_NO, true for
        // TEST_TIME), whose meaning is set by BankLoginConfigUtil.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CUST_NO, new MultiLangEnumBridge("\u7f51\u94f6\u5ba2\u6237\u53f7", "HxbMetaDataImpl_5", "ebg-aqap-banks-hxb-dc"), new MultiLangEnumBridge("\u6807\u8bc6\u4f01\u4e1a\u8eab\u4efd\uff0c\u4e0e\u7f51\u94f6\u7684\u5ba2\u6237\u53f7\u4e00\u81f4", "HxbMetaDataImpl_6", "ebg-aqap-banks-hxb-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(TEST_TIME, new MultiLangEnumBridge("\u94f6\u884c\u6d4b\u8bd5\u7cfb\u7edf\u65e5\u671f", "HxbMetaDataImpl_7", "ebg-aqap-banks-hxb-dc"), new MultiLangEnumBridge("\u94f6\u884c\u6d4b\u8bd5\u670d\u52a1\u5668\u65e5\u671f\u975e\u5f53\u524d\u7cfb\u7edf\u65e5\u671f\u65f6\u8bbe\u7f6e\uff0c\u683c\u5f0f\u4e3ayyyyMMdd\uff0c\u6b63\u5f0f\u73af\u5883\u7559\u7a7a", "HxbMetaDataImpl_8", "ebg-aqap-banks-hxb-dc"), "", false, true)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // IndividualPayImpl, IndividualQueryPayImpl, SalaryPayImpl and SalaryQueryPayImpl exist in
        // two packages each, so the outterBank and OutterBank variants are written fully qualified
        // to avoid clashing with the imported names.
        return Lists.newArrayList(
                BatchBalanceImpl.class,
                TodayBalanceImpl.class,
                HisDetailImpl.class,
                TodayDetailImpl.class,
                AllocationPayImpl.class,
                AllocationQueryPayImpl.class,
                AuthorizedPayImpl.class,
                AuthorizedQueryPayImpl.class,
                InnerBankPayImpl.class,
                InnerBankQueryPayImpl.class,
                OutterBankPayImpl.class,
                OutterBankQueryPayImpl.class,
                IndividualPayImpl.class,
                IndividualQueryPayImpl.class,
                kd.ebg.aqap.banks.hxb.dc.services.payment.individual.outterBank.IndividualPayImpl.class,
                kd.ebg.aqap.banks.hxb.dc.services.payment.individual.outterBank.IndividualQueryPayImpl.class,
                SalaryPayImpl.class,
                SalaryQueryPayImpl.class,
                kd.ebg.aqap.banks.hxb.dc.services.payment.salary.OutterBank.SalaryPayImpl.class,
                kd.ebg.aqap.banks.hxb.dc.services.payment.salary.OutterBank.SalaryQueryPayImpl.class,

                HisBalanceImpl.class,
                DetailImpl.class,
                PretreatmentImpl.class
            );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list supplies no custom batch sequence ID creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list supplies no custom detail sequence ID creator.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig from this package is created on every call.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the five fields come back as accNo, transDate,
        // transTime, tranSerialNo, money, each typed as a string.
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("transTime", DetailUniqueTypeEnum.STRING.getType());
        result.put("tranSerialNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("money", DetailUniqueTypeEnum.STRING.getType());
		return result;
    }

    @Override
	public Map<String, Map<String, String>> getDetailNoRule(){
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);

        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "transDate");
        // This is the only entry whose key and value differ: the rule key "Amount" refers to the
        // detail field "money".
        ruleMap.put("Amount", "money");
        ruleMap.put("cdFlag", "cdFlag");
        ruleMap.put("serialNo", "serialNo");

        // All six mappings sit under the single "default" key; the outer map holds no other rule
        // set.
        result.put("default", ruleMap);
        return result;
    }

}

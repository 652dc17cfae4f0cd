/*
 * Registers the SPDB direct-connect bank version with the aqap framework by overriding the
 * FBEMetaDataTemplate hooks, each of which supplies one piece of metadata. These pieces are the
 * transport defaults, the bank's identity strings, and the front-end, basic and login
 * configuration fields a user fills in. They also include the service implementation classes the
 * bank supports, the business property config, and the two rule maps used to drop duplicate
 * transaction details. The constants declared here are the keys under which login values are
 * stored, so other code reading those values must use the same strings.
 */
package kd.ebg.aqap.banks.spdb.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.services.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.spdb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.spdb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.spdb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.spdb.dc.services.payment.allocation.PayImpl;
import kd.ebg.aqap.banks.spdb.dc.services.payment.batch.BatchPayImpl;
import kd.ebg.aqap.banks.spdb.dc.services.payment.batch.QueryBatchPayImpl;
import kd.ebg.aqap.banks.spdb.dc.services.payment.company.CompanyPaymentImpl;
import kd.ebg.aqap.banks.spdb.dc.services.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.spdb.dc.services.payment.foreign.QueryPayImpl;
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

public class SpdbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Login config key for the enterprise customer number the bank issues; the stored value is
     * read back under this exact string.
     */
    public static final String masterId = "masterIds";
    public static final String L1ACNTS = "L1ACNTS";
    /**
     * Login config key for the receipt-retrieval choice; its stored value is the string "true" or
     * "false".
     */
    public static final String receipt_is_api = "api";

    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("HTTP");

        this.setTimeOut(3);

        // Request and response text is encoded as GBK, so any code building or parsing messages
        // must use the same charset.
        this.setCharSet("GBK");

        // 银企互联前置机部署相关配置项
        this.builder().ipName(new MultiLangEnumBridge("部署NCSafeClient的服务器的IP地址", "SpdbDcMetaDataImpl_0", "ebg-aqap-banks-spdb-dc"))
                .ipDesc(new MultiLangEnumBridge("部署NCSafeClient的服务器的IP地址", "SpdbDcMetaDataImpl_0", "ebg-aqap-banks-spdb-dc"))
                .portName(new MultiLangEnumBridge("HTTP服务端口号", "SpdbDcMetaDataImpl_1", "ebg-aqap-banks-spdb-dc"))
                .portDesc(new MultiLangEnumBridge("安全HTTP服务端口号,通常是5775", "SpdbDcMetaDataImpl_2", "ebg-aqap-banks-spdb-dc"))
                .build();
    }

    @Override
    public void metaDataInit() {
        // Bank name and description reuse the same resource key SpdbDcMetaDataImpl_3, so both show
        // the same localized text.
        this.setBankName(ResManager.loadKDString("浦发银行", "SpdbDcMetaDataImpl_3", "ebg-aqap-banks-spdb-dc"));
        this.setBankVersionID("SPDB_DC");
        this.setBankShortName("SPDB");
        this.setBankVersionName(ResManager.loadKDString("浦发银行直联版", "SpdbDcMetaDataImpl_4", "ebg-aqap-banks-spdb-dc"));
        this.setDescription(ResManager.loadKDString("浦发银行", "SpdbDcMetaDataImpl_3", "ebg-aqap-banks-spdb-dc"));
        // No key names are registered; an empty list is returned rather than null.
        this.setKeyNames(Lists.newArrayList());
    }


    /**
     * 添加前置机网址和端口号的说明文字
     *
     * @return 前置机配置项
     */
    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        // The description is set before delegating, so the list the template builds in
        // super.getBankFrontConfig carries this text.
        this.setMlIpDesc(new MultiLangEnumBridge("BiSafe启动的NC安全HTTP服务的监听端口", "SpdbDcMetaDataImpl_5", "ebg-aqap-banks-spdb-dc"));
        return super.getBankFrontConfig();
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Adds two entries: signPort, defaulting to "4437" and marked as an integer port, and
        // signProtocol, fixed to "HTTP" and read-only so users cannot change it.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名服务端口号", "SpdbDcMetaDataImpl_6", "ebg-aqap-banks-spdb-dc"), new MultiLangEnumBridge("BiSafe启动的NC签名服务的监听端口,通常是4437", "SpdbDcMetaDataImpl_7", "ebg-aqap-banks-spdb-dc"), "4437", false, false).set2IntegerPort(),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名协议", "SpdbDcMetaDataImpl_8", "ebg-aqap-banks-spdb-dc"), "HTTP").set2ReadOnly()
        );
    }

    /**
     * 银行提供的账户信息
     * SPDB银行的企业ID对应masterids
     *
     * @return 银行登录配置项
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The masterIds entry is a free-text field with an empty default. The api entry is a
        // choice whose display labels map by position to the stored values, so the first label
        // stores "true" and the second stores "false", with "true" as the default. Reordering
        // either list breaks that pairing.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(masterId, new MultiLangEnumBridge("企业客户号", "SpdbDcMetaDataImpl_9", "ebg-aqap-banks-spdb-dc"), new MultiLangEnumBridge("银行提供", "SpdbDcMetaDataImpl_10", "ebg-aqap-banks-spdb-dc"), "").set2InputType("text"),
                BankLoginConfigUtil.getMlBankLoginConfig(receipt_is_api, new MultiLangEnumBridge("回单获取方式是否是API方式", "SpdbDcMetaDataImpl_11", "ebg-aqap-banks-spdb-dc"), new MultiLangEnumBridge("回单获取方式是否是API方式，如果是则通过WJO1接口下载历史回单", "SpdbDcMetaDataImpl_12", "ebg-aqap-banks-spdb-dc"), Lists.newArrayList(new MultiLangEnumBridge("是", "SpdbDcMetaDataImpl_13", "ebg-aqap-banks-spdb-dc"), new MultiLangEnumBridge("否", "SpdbDcMetaDataImpl_14", "ebg-aqap-banks-spdb-dc")), Lists.newArrayList("true", "false"), "true", false,false,false)
        );
    }


    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Lists every service implementation this bank version exposes, grouped as balances,
        // detail, single payments, batch payments and pretreatment. Several classes share the
        // simple names PayImpl and QueryPayImpl across packages, so all but the imported ones are
        // written fully qualified to avoid name clashes.
        return Lists.newArrayList(

                TodayBalanceImpl.class,
                HisBalanceImpl.class,

                DetailImpl.class,

                //单笔支付
                PayImpl.class,
                CompanyPaymentImpl.class,
                CompanyQueryPayImpl.class,
                kd.ebg.aqap.banks.spdb.dc.services.payment.foreign.PayImpl.class,
                QueryPayImpl.class,
                kd.ebg.aqap.banks.spdb.dc.services.payment.individual.PayImpl.class,
                kd.ebg.aqap.banks.spdb.dc.services.payment.individual.QueryPayImpl.class,
                kd.ebg.aqap.banks.spdb.dc.services.payment.salary.PayImpl.class,
                kd.ebg.aqap.banks.spdb.dc.services.payment.salary.QueryPayImpl.class,
                //批量支付
                BatchPayImpl.class,
                QueryBatchPayImpl.class,

                //预处理
                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No custom batch sequence-id creator is registered; the result is an empty list.
        return Lists.newArrayList();
    }


    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No custom detail sequence-id creator is registered either.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig instance is created on each call.
        return new BankBusinessConfig();
    }

    /**
     * 明细去重规则
     * <p/>
     * 返回值: key:  去重规则名称
     * value: key 参与去重的银行 明细属性名称  value:本框架中银行流水属性
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Only one rule, named "default", is defined. Inside it, each key is a bank detail
        // attribute and each value is the framework field it maps to. All pairs are identical
        // except serialNo, which maps to seqNo, so a detail is matched on account, counterparty
        // account, date, amount, debit/credit flag and sequence number.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(16);

        Map<String, String> ruleMap = new HashMap<String, String>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "cdFlag");
        ruleMap.put("serialNo", "seqNo");
        result.put("default", ruleMap);
        return result;
    }

    /**
     * 账户明细多页去重规则
     *
     * @return key: 明细属性名称, value: 唯一性类型
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the insertion order accNo, transDate, transTime, seqNo, seqNum for
        // callers that iterate the rule. Every field is compared as a STRING type.
        Map<String, String> result = new LinkedHashMap<String, String>(16);

        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("transTime", DetailUniqueTypeEnum.STRING.getType());
        result.put("seqNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("seqNum", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

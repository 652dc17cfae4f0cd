/*
 * Describes this bank channel to the framework: display names and version ID, login and signing
 * fields, transport settings, and the service classes that handle balance, detail and payment
 * requests. The login and signing fields are built as required BankLoginConfig entries, and the
 * password field is marked as a password. getPropertyConfig connects the channel to
 * BankBusinessConfig. Two rule maps describe how transaction-detail records are matched and made
 * unique: one maps fields to names, and one lists the fields that make up a unique key with their
 * types.
 */
package kd.ebg.aqap.banks.nbcb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.IndividualQueryPayImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.newindiv.PaymentImpl;
import kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.newindiv.QueryPaymentPayImpl;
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

import org.apache.curator.shaded.com.google.common.collect.Maps;

public class NbcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /*
     * 参数名称
     * */
    public static final String customerId = "customerId";
    public static final String userID = "userID";
    public static final String userPD = "userPWD";


    /**
     * 银行meta信息的初始化
     */
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("宁波银行", "NbcbDcMetaDataImpl_0", "ebg-aqap-banks-nbcb-dc"));
        // Must match BankBusinessConfig.getBankVersionID, which also returns "NBCB_DC".
        this.setBankVersionID("NBCB_DC");
        this.setBankShortName("NBCB");
        this.setBankVersionName(ResManager.loadKDString("宁波银行直连版", "NbcbDcMetaDataImpl_1", "ebg-aqap-banks-nbcb-dc"));
        this.setDescription(ResManager.loadKDString("宁波银行直连版", "NbcbDcMetaDataImpl_1", "ebg-aqap-banks-nbcb-dc"));
        // No parameter names are listed, so none of them are marked for encryption here.
        this.setKeyNames(Lists.newArrayList());//设置需要加密的参数名,字符串列表
    }

    /**
     * 银行连接基础配置：签名端口号、签名通讯协议
     */
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // The signing port is required and has no default. The protocol offers TCP or HTTP and
        // defaults to TCP, separately from the HTTP exchange protocol set in baseConfigInit.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名端口号", "NbcbDcMetaDataImpl_2", "ebg-aqap-banks-nbcb-dc")).set2Nullable(false),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名通讯协议", "NbcbDcMetaDataImpl_3", "ebg-aqap-banks-nbcb-dc"),
                        new MultiLangEnumBridge("签名通讯协议", "NbcbDcMetaDataImpl_3", "ebg-aqap-banks-nbcb-dc"), Lists.newArrayList(new MultiLangEnumBridge("TCP", "", ""), new MultiLangEnumBridge("HTTP", "", "")), "TCP", false, false, false)
        );
    }

    /**
     * 银行登录字段信息：网银客户号、用户登录ID、用户银企直连密码
     */
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // All three login fields are required. Only the password entry is also marked with
        // set2password.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(customerId, new MultiLangEnumBridge("网银客户号", "NbcbDcMetaDataImpl_4", "ebg-aqap-banks-nbcb-dc"), new MultiLangEnumBridge("银行提供", "NbcbDcMetaDataImpl_5", "ebg-aqap-banks-nbcb-dc"), "").set2Nullable(false),
                BankLoginConfigUtil.getMlBankLoginConfig(userID, new MultiLangEnumBridge("用户登录ID", "NbcbDcMetaDataImpl_6", "ebg-aqap-banks-nbcb-dc"), new MultiLangEnumBridge("银行提供", "NbcbDcMetaDataImpl_5", "ebg-aqap-banks-nbcb-dc"), "").set2Nullable(false),
                BankLoginConfigUtil.getMlBankLoginConfig(userPD, new MultiLangEnumBridge("用户银企直连密码", "NbcbDcMetaDataImpl_7", "ebg-aqap-banks-nbcb-dc"), new MultiLangEnumBridge("银行提供", "NbcbDcMetaDataImpl_5", "ebg-aqap-banks-nbcb-dc"), "").set2password().set2Nullable(false)

        );
    }

    /**
     * 银行业务实现类
     */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Nine service classes are registered. The company payment path, the older individual
        // payment path and the newer individual payment path each have a pay class and a query
        // class.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                CompanyPayImpl.class,
                CompanyQueryPayImpl.class,
                IndividualPayImpl.class,
                IndividualQueryPayImpl.class,
                PaymentImpl.class,
                QueryPaymentPayImpl.class,
                PretreatmentImpl.class
        );
    }

    /**
     * 批次号生成规则
     */
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list: this channel adds no batch sequence generator of its own.
        return Lists.newArrayList(
        );
    }

    /**
     * 明细请求流水号生成规则
     */
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list: no detail-request serial generator is added either.
        return Lists.newArrayList(
        );
    }


    public BankPropertyConfig getPropertyConfig() {
        // A new instance is created on each call, but the config items are static fields of
        // BankBusinessConfig, so every instance reads the same settings.
        return new BankBusinessConfig();
    }

    /**
     * 银行基础配置
     */
    public void baseConfigInit() {
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3); // 设置连接超时时间
        this.setCharSet("UTF-8");// 设置字符集
    }


    /**
     * A single rule set, stored under "default". accNo and transDate map to themselves, while
     * oppAccNo and cdFlag both map to "e". Both maps are hash maps, so iteration order is not
     * kept.
     */
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> ruleMap = Maps.newHashMapWithExpectedSize(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "JYJE");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "DZHD");
        result.put("default", ruleMap);
        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps insertion order, so the five key fields come back in the order
        // accNo, JYRQ, DZHD, JDBZ, JYJE, each typed as STRING.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("JYRQ", DetailUniqueTypeEnum.STRING.getType());
        result.put("DZHD", DetailUniqueTypeEnum.STRING.getType());
        result.put("JDBZ", DetailUniqueTypeEnum.STRING.getType());
        result.put("JYJE", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

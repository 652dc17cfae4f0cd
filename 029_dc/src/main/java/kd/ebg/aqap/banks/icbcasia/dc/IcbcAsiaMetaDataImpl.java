/*
 * Supplies the metadata for the bank version registered as ICBCSG_DC. baseConfigInit sets the
 * connection defaults: HTTPS, a timeout of 3 and the GBK charset. metaDataInit sets the bank's
 * names and its version identity. Further methods return the service classes the framework uses
 * for balance, detail, overseas payment, payment query and a check service. They also return the
 * configuration items shown for the front end, the login banks, signing and the basic gateway
 * credentials. The last two methods set the fields that identify a detail record and declare that
 * details may span several currencies.
 */
package kd.ebg.aqap.banks.icbcasia.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.services.ICBCCheck;
import kd.ebg.aqap.banks.icbcasia.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.icbcasia.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.icbcasia.dc.services.payment.oversea.PaymentImpl;
import kd.ebg.aqap.banks.icbcasia.dc.services.payment.oversea.QueryPayImpl;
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

public class IcbcAsiaMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    private static final String BANK_VERSION_ID = "icbcasia";

    /**
     * Key for the test-server date item in getBankLoginBanksConfig. It is public so other code can
     * read that value under the same key. Per the item's description, the value uses the yyyyMMdd
     * format and stays empty in production.
     */
    public static final String testServerDate = "testServerDate";

    @Override
    public void baseConfigInit() {

        super.setExchangeProtocol("HTTPS");

        // The timeout item in getBankFrontConfig labels its unit as minutes, so 3 here is read as
        // three minutes.
        super.setTimeOut(3);

        super.setCharSet("GBK");

        // Only the gateway address display name and a sample URL shown as its description are set
        // here. The host itself is entered through the "ip" front-end item.
        super.builder()
                .ipName(new MultiLangEnumBridge("网关地址", "IcbcAsiaMetaDataImpl_0", "ebg-aqap-banks-icbcasia-dc"))
                .ipDesc("https://gw.open.icbc.com.cn/api/")
                .build();

    }

    @Override
    public void metaDataInit() {

        super.setBankName(ResManager.loadKDString("工商银行（新加坡）", "IcbcAsiaMetaDataImpl_1", "ebg-aqap-banks-icbcasia-dc"));

        super.setBankVersionID("ICBCSG_DC");

        super.setBankShortName("ICBCSG");
        super.setBankVersionName(ResManager.loadKDString("工商银行（新加坡）直联版", "IcbcAsiaMetaDataImpl_2", "ebg-aqap-banks-icbcasia-dc"));

        super.setDescription(ResManager.loadKDString("工商银行（新加坡）", "IcbcAsiaMetaDataImpl_1", "ebg-aqap-banks-icbcasia-dc"));


        // An empty list is passed, so no key names are declared for this bank.
        super.setKeyNames(Lists.<String>newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Each class listed here must implement IBankService. A service absent from this list is
        // not offered for this bank version.
        return Lists.<Class<? extends IBankService>>newArrayList(BalanceImpl.class,
                DetailImpl.class,
                PaymentImpl.class,
                QueryPayImpl.class, ICBCCheck.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No bank-specific batch sequence ID creator is supplied, so the returned list is empty.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Likewise, no bank-specific detail sequence ID creator is supplied.
        return Lists.newArrayList();
    }

    public BankPropertyConfig getPropertyConfig() {
        // A new instance is built on each call. Its items include the per-account BIC code.
        return new BankBusinessConfig();
    }


    @Override
    public List<BankLoginConfig> getBankFrontConfig() {

        // The ip item is capped at 100 characters. The timeout and leaseNum items are set to
        // integers. The timeout default is the inherited timeout converted to text. leaseNum
        // defaults to "1", and its read-only flag comes from isConcurrentCountReadonly. Its
        // description requires confirming the bank's maximum thread count first and says a change
        // takes effect after a restart.
        return Lists.<BankLoginConfig>newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip", getMlIpName(), getMlIpDesc(), super.host, false, false).set2MaxLength(100),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", getMlExProtocolName(), super.protocol, super.isProtocolReadonly, false),
                BankLoginConfigUtil.getMlBankLoginConfig("timeout", new MultiLangEnumBridge("超时设置(单位：分钟)", "IcbcAsiaMetaDataImpl_3", "ebg-aqap-banks-icbcasia-dc"), String.valueOf(super.timeout), false, false).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset", new MultiLangEnumBridge("字符集", "IcbcAsiaMetaDataImpl_4", "ebg-aqap-banks-icbcasia-dc"), super.charset, true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("leaseNum", new MultiLangEnumBridge("并发锁数量", "IcbcAsiaMetaDataImpl_5", "ebg-aqap-banks-icbcasia-dc"),
                        new MultiLangEnumBridge("默认1，前置机连接并发数设置，设置之前必须向银行确认当前前置机版本支持的并发访问线程最大数，设置不能超出最大数，重启服务生效。", "IcbcAsiaMetaDataImpl_6", "ebg-aqap-banks-icbcasia-dc"), "1", isConcurrentCountReadonly, false).set2Integer()
        );
    }


    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {

        // These three login-bank items all default to an empty string: the group CIS number, the
        // owning bank code and the optional test-server date.
        return Lists.<BankLoginConfig>newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("cis", new MultiLangEnumBridge("集团CIS号", "IcbcAsiaMetaDataImpl_7", "ebg-aqap-banks-icbcasia-dc"), new MultiLangEnumBridge("客户注册时的归属编码", "IcbcAsiaMetaDataImpl_8", "ebg-aqap-banks-icbcasia-dc"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("bankCode", new MultiLangEnumBridge("归属银行编号", "IcbcAsiaMetaDataImpl_9", "ebg-aqap-banks-icbcasia-dc"), new MultiLangEnumBridge("客户注册时的归属单位", "IcbcAsiaMetaDataImpl_10", "ebg-aqap-banks-icbcasia-dc"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig(testServerDate, new MultiLangEnumBridge("银行测试系统日期", "IcbcAsiaMetaDataImpl_11", "ebg-aqap-banks-icbcasia-dc"),
                        new MultiLangEnumBridge("银行测试服务器日期非当前系统日期时设置，格式为yyyyMMdd，正式环境留空", "IcbcAsiaMetaDataImpl_12", "ebg-aqap-banks-icbcasia-dc"), "", false, true));

    }


    @Override
    public List<BankLoginConfig> getPgpConfigSupplement() {
        // certificateId may be left empty. signType offers RSA, RSA2 and CA and defaults to RSA.
        // The CA public key, CA private key and CA password are each described as required when
        // signType is CA. The two keys are uploaded files, and the password is entered as a masked
        // field.
        return Lists.<BankLoginConfig>newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("certificateId", new MultiLangEnumBridge("证书ID", "IcbcAsiaMetaDataImpl_13", "ebg-aqap-banks-icbcasia-dc"), new MultiLangEnumBridge("证书ID,无证书客户可为空", "IcbcAsiaMetaDataImpl_14", "ebg-aqap-banks-icbcasia-dc"), "").set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig("signType", new MultiLangEnumBridge("签名算法", "IcbcAsiaMetaDataImpl_15", "ebg-aqap-banks-icbcasia-dc"), new MultiLangEnumBridge("签名算法,可填写CA、RSA、RSA2", "IcbcAsiaMetaDataImpl_16", "ebg-aqap-banks-icbcasia-dc"),
                        Lists.newArrayList(new MultiLangEnumBridge("RSA", "", ""), new MultiLangEnumBridge("RSA2", "", ""), new MultiLangEnumBridge("CA", "", "")), "RSA", false, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("capublicstr", new MultiLangEnumBridge("证书公钥", "IcbcAsiaMetaDataImpl_17", "ebg-aqap-banks-icbcasia-dc"), "", false, true, "upload").setMlDesc(new MultiLangEnumBridge("签名类型为CA时必填", "IcbcAsiaMetaDataImpl_18", "ebg-aqap-banks-icbcasia-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig("caprivatestr", new MultiLangEnumBridge("证书私钥", "IcbcAsiaMetaDataImpl_19", "ebg-aqap-banks-icbcasia-dc"), "", false, true, "upload").setMlDesc(new MultiLangEnumBridge("签名类型为CA时必填", "IcbcAsiaMetaDataImpl_18", "ebg-aqap-banks-icbcasia-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig("capassword", new MultiLangEnumBridge("证书密码", "IcbcAsiaMetaDataImpl_20", "ebg-aqap-banks-icbcasia-dc"), "",
                        false, true).setMlDesc(new MultiLangEnumBridge("签名类型为CA时必填", "IcbcAsiaMetaDataImpl_18", "ebg-aqap-banks-icbcasia-dc")).set2password()

        );
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // These items hold the application ID and the two keys, the gateway public key and the
        // application private key. Both keys are supplied as uploaded files.
        return Lists.<BankLoginConfig>newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("appId", new MultiLangEnumBridge("应用ID", "IcbcAsiaMetaDataImpl_21", "ebg-aqap-banks-icbcasia-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("public_key", new MultiLangEnumBridge("网关公钥", "IcbcAsiaMetaDataImpl_22", "ebg-aqap-banks-icbcasia-dc"), "", false, false, "upload"),
                BankLoginConfigUtil.getMlBankLoginConfig("private_key", new MultiLangEnumBridge("应用私钥", "IcbcAsiaMetaDataImpl_23", "ebg-aqap-banks-icbcasia-dc"), "", false, false, "upload"));
    }

    /**
     * 账户+日期+only_sequence+借贷金额
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the fields in insertion order. Besides the fields named in the doc
        // comment, both the debit and the credit amount are included, and all five are typed as
        // STRING.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("date", DetailUniqueTypeEnum.STRING.getType());
        result.put("only_sequence", DetailUniqueTypeEnum.STRING.getType());
        result.put("debit_amount", DetailUniqueTypeEnum.STRING.getType());
        result.put("credit_amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Returning true marks this bank's detail queries as supporting accounts with more than
        // one currency.
        return true;
    }
}

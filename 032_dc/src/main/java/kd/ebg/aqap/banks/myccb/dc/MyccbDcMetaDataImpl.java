/*
 * Describes this bank version to the framework: connection settings, names and version ID, extra
 * login fields, proxy fields, the service classes it implements, its property configuration and
 * the fields that identify a unique transaction detail. The template calls baseConfigInit and
 * metaDataInit to fill its settings, while the getters build and return new lists on each call.
 * getPropertyConfig links this class to BankBusinessConfig, where the salary settings are
 * declared.
 */
package kd.ebg.aqap.banks.myccb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.myccb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.myccb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.myccb.dc.services.payment.outerpay.PayImpl;
import kd.ebg.aqap.banks.myccb.dc.services.payment.outerpay.QueryPayImpl;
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

public class MyccbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Key of the optional test-date login field declared in getBankLoginExtraConfig. It is public
     * so code elsewhere can look the value up by the same key.
     */
    public static final String testTime = "testTime";

    @Override
    public void baseConfigInit() {
        // Connection settings are TCP, with a timeout of 3 and messages encoded in GBK.
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // The bank name and the description use the same resource key, MyccbDcMetaDataImpl_0, so
        // one translation serves both.
        setBankName(ResManager.loadKDString("绵阳商业银行", "MyccbDcMetaDataImpl_0", "ebg-aqap-banks-myccb-dc"));
        setBankVersionID("MYCCB_DC");
        setBankShortName("MYCCB");
        setBankVersionName(ResManager.loadKDString("绵阳商业银行直联版", "MyccbDcMetaDataImpl_1", "ebg-aqap-banks-myccb-dc"));
        setDescription(ResManager.loadKDString("绵阳商业银行", "MyccbDcMetaDataImpl_0", "ebg-aqap-banks-myccb-dc"));

        // An empty list, so no key names are declared for this version.
        setKeyNames(Lists.newArrayList());
    }

    /**
     * Adds a single login field for a test date in yyyyMMdd form, used by salary business. Its
     * default is the empty string, matching the instruction to leave it blank in production.
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(
                        MyccbDcMetaDataImpl.testTime,
                        new MultiLangEnumBridge("测试时间", "MyccbDcMetaDataImpl_2", "ebg-aqap-banks-myccb-dc"),
                        new MultiLangEnumBridge("代发业务使用，正式环境留空，格式:yyyyMMdd", "MyccbDcMetaDataImpl_3", "ebg-aqap-banks-myccb-dc"),
                        ""
                )
        );
    }

    /**
     * Declares two proxy fields. The port is an integer field defaulting to "2360" and capped at
     * 65535, the highest TCP port number. The protocol is fixed to "HTTP" and marked read-only.
     */
    public List<BankLoginConfig> getFrontProxyConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "frontProxy_Port",
                        new MultiLangEnumBridge("金蝶代理服务端口号", "MyccbDcMetaDataImpl_4", "ebg-aqap-banks-myccb-dc"),
                        new MultiLangEnumBridge("使用代发工资或交易明细时需要搭建代理程序", "MyccbDcMetaDataImpl_5", "ebg-aqap-banks-myccb-dc"),
                        "2360",
                        false,
                        true
                ).set2Integer().set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig(
                        "frontProxyProtocol",
                        new MultiLangEnumBridge("金蝶代理服务器通讯协议", "MyccbDcMetaDataImpl_6", "ebg-aqap-banks-myccb-dc"),
                        "HTTP"
                ).set2ReadOnly()
        );
    }

    /* 功能能力 */
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Lists the services the framework may use for this bank. The salary PayImpl and
        // QueryPayImpl are written fully qualified because the transfer classes with the same
        // simple names are already imported.
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                /* 转账 */
                PayImpl.class,
                QueryPayImpl.class,

                /* 代发工资 */
                kd.ebg.aqap.banks.myccb.dc.services.payment.salary.PayImpl.class,
                kd.ebg.aqap.banks.myccb.dc.services.payment.salary.QueryPayImpl.class

        );
    }

    /* 批次号生成器 */
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Returns an empty list, so no batch sequence ID creator classes are registered.
        return Lists.newArrayListWithCapacity(1);
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Returns an empty list, so no detail sequence ID creator classes are registered.
        return Lists.newArrayListWithCapacity(1);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Creates a new config object on every call, but the items it returns are its static
        // constants, so all instances share them.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the insertion order, so the rule lists accNo, tr_acdt,
        // host_serial_no, rcvamt and payamt in that order. Each field is typed as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("host_serial_no", DetailUniqueTypeEnum.STRING.getType());
        result.put("rcvamt", DetailUniqueTypeEnum.STRING.getType());
        result.put("payamt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}

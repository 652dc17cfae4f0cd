/*
 * Registers the LZB_DC bank connection with the framework. It sets base transport settings, bank
 * names and version ID, the per-account login parameters and the front proxy parameters. It also
 * lists the service classes for today's balance, transaction detail, company payment, allocation
 * payment and payment query, and supplies the property config. Several parameter keys declared
 * here, such as DATA_DIR and WAITING_FOR_DATA, are read by ResponseFileUtils through
 * RequestContextUtils.getBankParameterValue. No batch or detail sequence ID creators are
 * registered.
 */
package kd.ebg.aqap.banks.lzb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.lzb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.lzb.dc.services.payment.allocation.QueryPayImpl;
import kd.ebg.aqap.banks.lzb.dc.services.payment.company.PayImpl;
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

public class LZBDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Login parameter key for the enterprise core customer number supplied by the bank.
     */
    public static final String CORP_NO = "CORP_NO";

    // 兰州银行数据存放目录
    public static final String DATA_DIR = "DATA_DIR";
    // 前置机公网暴露端口号
    public static final String FILE_PORT = "FILE_PORT";
    // 获取文件流读取过程中等待间隔(单位：毫秒)
    public static final String WAITING_FOR_DATA = "WAITING_FOR_DATA";

    // 测试版本试用的签到时间
    public static final String SIGNDATE4TEST = "signDate4Test";

    public void baseConfigInit() {
        // The GBK charset set below is the kind of setting that ResponseFileUtils reads through
        // RequestContextUtils.getCharset when it decodes local response files.
        this.setExchangeProtocol("TCP");
        this.setTimeOut(3);
        this.setCharSet("GBK");
    }

    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("兰州银行","LZBDcMetaDataImpl_0","ebg-aqap-banks-lzb-dc"));
        this.setBankVersionID("LZB_DC");
        this.setBankShortName("LZB");
        this.setBankVersionName(ResManager.loadKDString("兰州银行直联版","LZBDcMetaDataImpl_1",
                "ebg-aqap-banks-lzb-dc"));
        this.setDescription(ResManager.loadKDString("兰州银行","LZBDcMetaDataImpl_0","ebg-aqap-banks-lzb-dc"));
        // No key names are registered for this connection.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Three login parameters are defined here. SIGNDATE4TEST holds the test front machine's
        // accounting date as yyyyMMdd and stays empty in production. WAITING_FOR_DATA defaults to
        // "500" and is read-only. ResponseFileUtils passes its value to Long.parseLong, so it must
        // stay a plain integer number of milliseconds.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CORP_NO,
                        new MultiLangEnumBridge(
                                "客户号","LZBDcMetaDataImpl_2","ebg-aqap-banks-lzb-dc"),
                        new MultiLangEnumBridge(
                                "企业自身核心客户号，银行提供","LZBDcMetaDataImpl_3","ebg-aqap-banks-lzb-dc"),"",
                        false,false),
                BankLoginConfigUtil.getMlBankLoginConfig(SIGNDATE4TEST,
                        new MultiLangEnumBridge(
                                "银行测试系统日期","LZBDcMetaDataImpl_4","ebg-aqap-banks-lzb-dc"),
                        new MultiLangEnumBridge(
                                "填写银行前置机的会计时间，正式环境留空，格式:yyyyMMdd","LZBDcMetaDataImpl_5",
                                "ebg-aqap-banks-lzb-dc"),""),
                BankLoginConfigUtil.getMlBankLoginConfig(WAITING_FOR_DATA,
                        new MultiLangEnumBridge(
                                "获取文件流读取过程中等待间隔(单位：毫秒)","LZBDcMetaDataImpl_6",
                                "ebg-aqap-banks-lzb-dc"),"500").set2ReadOnly()
        );
    }


    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // The proxy port is limited to an integer no higher than 65535, the largest TCP port. The
        // proxy protocol is fixed at "http" as a read-only value. Its description says that
        // transaction detail needs the proxy program.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxy_Port",
                        new MultiLangEnumBridge("金蝶代理服务器端口号","LZBDcMetaDataImpl_7","ebg-aqap-banks-lzb-dc"),
                        new MultiLangEnumBridge(
                                "使用交易明细时需要搭建代理程序","LZBDcMetaDataImpl_8","ebg-aqap-banks-lzb-dc"),"",
                        false,true).
                        set2Integer().
                        set2MaxValueNum(65535),
                BankLoginConfigUtil.getMlBankLoginConfig("frontProxyProtocol",
                        new MultiLangEnumBridge("金蝶代理服务器通讯协议","LZBDcMetaDataImpl_9","ebg-aqap-banks-lzb-dc"),
                        "http").set2ReadOnly());
    }


    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Two classes named PayImpl are registered, one from the company package and one from the
        // allocation package. The allocation one is written fully qualified because the import
        // already binds the simple name to the company class.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                PayImpl.class,
                kd.ebg.aqap.banks.lzb.dc.services.payment.allocation.PayImpl.class,
                QueryPayImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty list, so no bank-specific batch sequence ID creator is supplied.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // Empty list, so no bank-specific detail sequence ID creator is supplied.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance is created on each call, but its property items are static fields, so
        // every instance exposes the same item objects.
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps the fields in insertion order: account number, then tr_acdt, then
        // host_serial_no. Each of the three fields is typed as STRING in the detail unique rule.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("host_serial_no", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency() {
        // Declares that detail queries for this bank may return more than one currency.
        return true;
    }
}

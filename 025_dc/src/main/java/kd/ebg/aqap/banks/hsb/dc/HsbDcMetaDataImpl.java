/*
 * Registers the bank connector with the framework. It declares the service implementations, the
 * default exchange settings, the bank's names, the login configuration fields shown to users, and
 * the fields that identify a statement detail record. The key constants are the parameter names
 * that HSB_DCExtraConfig reads from the request's bank parameters. They must match the literal
 * keys registered in getBankLoginBanksConfig, or lookups find nothing and throw "not configured".
 * No bank-specific batch or detail sequence ID creators are supplied.
 */
package kd.ebg.aqap.banks.hsb.dc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.hsb.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.allocation.AllocationQueryPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary.SalaryQueryPayImpl;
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

public class HsbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Parameter keys. Note that ftpPd holds the key "ftpPassword", which is the same string
     * registered for the password field below.
     */
    public static final String CORP_NO = "CORP_NO";
    public static final String ftpUsed = "ftpUsed";
    public static final String ftpPort = "ftpPort";
    public static final String ftpPath = "ftpPath";
    public static final String ftpUserName = "ftpUserName";
    public static final String ftpPd = "ftpPassword";
    public static final String dataDir = "dataDir";
    public static final String waiting4Data = "waiting4Data";
    public static final String filePort = "filePort";

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Balance and detail queries, plus three payment kinds, each registered together with its
        // matching status-query implementation.
        return Lists.newArrayList(TodayBalanceImpl.class,
                DetailImpl.class,
                AllocationPayImpl.class,
                AllocationQueryPayImpl.class,
                CompanyPayImpl.class,
                CompanyQueryPayImpl.class,
                SalaryPayImpl.class,
                SalaryQueryPayImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list, so this connector contributes no batch sequence ID creator; the detail
        // list below is empty in the same way.
        return new ArrayList<>();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return new ArrayList<>();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new configuration object is returned on every call.
        return new BankBusinessConfig();
    }


    /**
     * Contains some protocol parameters (default)
     */
    @Override
    public void baseConfigInit() {
        // These defaults are set here rather than in metaDataInit, which holds only descriptive
        // metadata.
        this.setExchangeProtocol("HTTP");

        this.setTimeOut(3); // the default time out
        this.setCharSet("GBK");

    }

    /**
     * Contains some bank basic metadata set by bank assistant
     */
    @Override
    public void metaDataInit() {
        //@formatter:off
        this.setBankName(ResManager.loadKDString("徽商银行","HsbDcMetaDataImpl_0","ebg-aqap-banks-hsb-dc",new Object[0])); //Bank's name
        // The version ID is the connector's code, used alongside the short name "HSB".
        this.setBankVersionID("HSB_DC"); //Version's ID code which are made up of English and digital
        this.setBankShortName("HSB"); //Bank's code,which is easy to remeber and input
        this.setBankVersionName(ResManager.loadKDString("徽商银行直联版","HsbDcMetaDataImpl_1","ebg-aqap-banks-hsb-dc",new Object[0])); //Version's description information
        this.setDescription(ResManager.loadKDString("徽商银行","HsbDcMetaDataImpl_0","ebg-aqap-banks-hsb-dc",new Object[0])); //Bank's description information
        // No key names are declared, so the list is empty.
        this.setKeyNames(Lists.newArrayList());
        //@formatter:on
    }

    @Override
    public  List<BankLoginConfig> getBankLoginBanksConfig() {
        // Each entry gives a key, a label, and in some cases a hint and a default value. Fields
        // marked set2Nullable may be left blank here, but HSB_DCExtraConfig throws "not
        // configured" when such a blank key is read. So, for example, an empty dataDir fails only
        // when getPath is actually called. ftpUsed defaults to "false" and waiting4Data to "500",
        // the same value getWaiting4DataTime falls back to. frontProxy_Port defaults to 20010 and
        // is marked as an integer port; the password field is flagged with set2password.
        return Lists.newArrayList(BankLoginConfigUtil
                        .getMlBankLoginConfig(
                                "frontProxy_Port",
                                new MultiLangEnumBridge("前置机服务器文件端口号", "HsbDcMetaDataImpl_2", "ebg-aqap-banks-hsb-dc"),
                                new MultiLangEnumBridge("默认20010", "HsbDcMetaDataImpl_3", "ebg-aqap-banks-hsb-dc"),
                                "20010", false, false).set2IntegerPort(),
                BankLoginConfigUtil
                        .getMlBankLoginConfig(
                                "CORP_NO", new MultiLangEnumBridge("客户号", "HsbDcMetaDataImpl_4", "ebg-aqap-banks-hsb-dc")).set2Nullable(),
                BankLoginConfigUtil
                        .getMlBankLoginConfig("dataDir", new MultiLangEnumBridge("徽商银行明细下载目录", "HsbDcMetaDataImpl_5", "ebg-aqap-banks-hsb-dc"),
                                new MultiLangEnumBridge("填写本地前置机明细返回路径，例如c:/",
                                        "HsbDcMetaDataImpl_6", "ebg-aqap-banks-hsb-dc"), "").set2Nullable(),
                BankLoginConfigUtil
                        .getMlBankLoginConfig("ftpUsed", new MultiLangEnumBridge("是否采用FTP方式", "HsbDcMetaDataImpl_7", "ebg-aqap-banks-hsb-dc"),
                                new MultiLangEnumBridge("true或者false,暂时不使用无需配置",
                                        "HsbDcMetaDataImpl_8", "ebg-aqap-banks-hsb-dc"), "false"),
                BankLoginConfigUtil
                        .getMlBankLoginConfig("ftpPort", new MultiLangEnumBridge("FTP端口", "HsbDcMetaDataImpl_9", "ebg-aqap-banks-hsb-dc")).set2Nullable(),
                BankLoginConfigUtil
                        .getMlBankLoginConfig("ftpUserName", new MultiLangEnumBridge("FTP用户名", "HsbDcMetaDataImpl_10", "ebg-aqap-banks-hsb-dc")).set2Nullable(),
                BankLoginConfigUtil
                        .getMlBankLoginConfig("ftpPassword", new MultiLangEnumBridge("FTP用户密码", "HsbDcMetaDataImpl_11", "ebg-aqap-banks-hsb-dc"))
                        .set2password().set2Nullable(),
                BankLoginConfigUtil
                        .getMlBankLoginConfig("ftpPath", new MultiLangEnumBridge("FTP上传/下载文件路径(相对路径)", "HsbDcMetaDataImpl_12", "ebg-aqap-banks-hsb-dc")).set2Nullable(),
                BankLoginConfigUtil
                        .getMlBankLoginConfig("waiting4Data", new MultiLangEnumBridge("发出获取文件请求到下载文件过程中等待间隔(ms)", "HsbDcMetaDataImpl_13", "ebg-aqap-banks-hsb-dc"), "500")
        );
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the five fields in insertion order: account, tr_acdt,
        // host_serial_no, crdr_flag and amt. Each field is typed as a string.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("host_serial_no", DetailUniqueTypeEnum.STRING.getType());
        result.put("crdr_flag", DetailUniqueTypeEnum.STRING.getType());
        result.put("amt", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public boolean isDetailSupportMultiCurrency(){
        // Statement details for this bank are declared to support multiple currencies.
        return true;
    }
}

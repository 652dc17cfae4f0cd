/*
 * Registers the ZZB_DC bank version with the framework by filling in the FBEMetaDataTemplate
 * hooks. baseConfigInit sets the transport settings and metaDataInit sets the names and version
 * identifiers. The remaining methods list the login fields, the front-proxy port field, and the
 * service classes for balance, detail, payment, salary and transfer operations. They also supply
 * the rules for identifying detail records. Property settings come from a new BankBusinessConfig,
 * whose version ID matches the one set here, and four of the public string constants serve as keys
 * of the login and proxy fields built below.
 */
package kd.ebg.aqap.banks.zzb.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.zzb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.allocation.QueryTransferImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.allocation.TransferSameBankImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.other.OtherPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.other.OtherQueryPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.salary.SalaryPaymImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.salary.SalaryQueryPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.same.SameBankPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.same.SameBankQueryPayImpl;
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

public class ZzbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Field keys; USERCipher, SIGNDATE4TEST and CONTRACTNO are the keys of the login fields built
     * in getBankLoginBanksConfig.
     */
    public static final String CIFNO = "CifNo";
    public static final String USERID = "userID";
    public static final String USERCipher = "userPassword";
    public static final String OPERATORID = "operatorID";
    public static final String SIGNDATE4TEST = "signDate4Test";
    public static final String CONTRACTNO = "contractNo";

    //代理前置服务器的协议、端口号
    public static final String FRONTPROXY_PROTOCOL = "frontProxy_protocol";
    /**
     * FRONTPROXY_PORT is the key of the single field getFrontProxyConfig returns; the other
     * FRONTPROXY keys get no field in this class.
     */
    public static final String FRONTPROXY_IP = "frontProxy_ip";
    public static final String FRONTPROXY_PORT = "frontProxy_port";
    public static final String FRONTPROXY_TIMEOUT = "frontProxy_timeOut";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");//与前置交互线路方式
        setTimeOut(3);    //前置请求等待超时时间
        setCharSet("UTF-8");
    }


    @Override
    public void metaDataInit() {

        // The same resource key ZzbMetaDataImpl_0 supplies both the bank name and the description,
        // so both show the same localized text.
        setBankName(ResManager.loadKDString("郑州银行", "ZzbMetaDataImpl_0", "ebg-aqap-banks-zzb-dc", new Object[0]));

        // 银行版本号
        setBankVersionID("ZZB_DC");

        // 云互联中使用的银行短名称
        setBankShortName("ZZB");

        // 银行版本名称
        setBankVersionName(ResManager.loadKDString("郑州银行直联版", "ZzbMetaDataImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("郑州银行", "ZzbMetaDataImpl_0", "ebg-aqap-banks-zzb-dc", new Object[0]));
        // 不同保函类型的银行，配置不同的保函配置项的key
        setKeyNames(Lists.newArrayList());
    }


    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {

        // Three login fields in display order: the password, marked by set2password; the
        // test-system date, which per its description uses yyyyMMdd and stays blank in production;
        // and the salary contract number. Each passes an empty string as its last argument.
        List<BankLoginConfig> bankLoginConfigs = Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(USERCipher,
                        new MultiLangEnumBridge("用户密码", "ZzbMetaDataImpl_2", "ebg-aqap-banks-zzb-dc"),
                        new MultiLangEnumBridge("银行提供，前置机默认为111111", "ZzbMetaDataImpl_3", "ebg-aqap-banks-zzb-dc"),
                        "").set2password(),
                BankLoginConfigUtil.getMlBankLoginConfig(SIGNDATE4TEST,
                        new MultiLangEnumBridge("银行测试系统日期", "ZzbMetaDataImpl_4", "ebg-aqap-banks-zzb-dc"),
                        new MultiLangEnumBridge("测试环境下配置银行测试服务器时间，正式环境留空,格式:yyyyMMdd", "ZzbMetaDataImpl_5", "ebg-aqap-banks-zzb-dc"),
                        ""),
                BankLoginConfigUtil.getMlBankLoginConfig(CONTRACTNO,
                        new MultiLangEnumBridge("代发工资合同号", "ZzbMetaDataImpl_6", "ebg-aqap-banks-zzb-dc"),
                        new MultiLangEnumBridge("银行提供", "ZzbMetaDataImpl_7", "ebg-aqap-banks-zzb-dc"),
                        "")
        );
        return bankLoginConfigs;
    }


    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {

        // Only the port field is offered, built with the three-argument form and 8001 as its last
        // argument.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(FRONTPROXY_PORT,
                        new MultiLangEnumBridge("星辰代理服务器端口号", "ZzbMetaDataImpl_8", "ebg-aqap-banks-zzb-dc"),
                        "8001")
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {

        // Eleven service classes are registered for this version. They are grouped as balance,
        // detail, same-bank payment and its query, other payment and its query, salary payment and
        // its query, transfer query and same-bank transfer, and payment pretreatment.
        return Lists.newArrayList(
                TodayBalanceImpl.class,

                DetailImpl.class,

                SameBankPayImpl.class,
                SameBankQueryPayImpl.class,

                OtherPayImpl.class,
                OtherQueryPayImpl.class,

                SalaryPaymImpl.class,
                SalaryQueryPayImpl.class,
                QueryTransferImpl.class,
                TransferSameBankImpl.class,

                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty lists register no batch or detail sequence ID creator classes for this version.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }


    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is created on every call, though its property items are static
        // and shared by all instances.
        return new BankBusinessConfig();
    }


    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so iteration yields accNo, TransDate, JnlNo,
        // DCFlag, Amount in that order, each typed as STRING.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("TransDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("JnlNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("DCFlag", DetailUniqueTypeEnum.STRING.getType());
        result.put("Amount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // One rule set is stored under the key "default", and each entry maps a rule name to a
        // field name. Five of those field names (accNo, TransDate, Amount, DCFlag, JnlNo) are the
        // ones listed in getDetailUniqueRule.
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        // Rule names and field names differ in case and wording: transDate reads TransDate, cdFlag
        // reads DCFlag and serialNo reads JnlNo.
        ruleMap.put("transDate", "TransDate");
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "DCFlag");
        ruleMap.put("serialNo", "JnlNo");
        result.put("default", ruleMap);
        return result;
    }

}

/*
 * Describes the bank to the framework. It sets connection defaults, the bank's display names and
 * version id, and the login and front-proxy parameters that users fill in. It also registers the
 * service classes for balance, detail, payment and payment query, and returns the property config.
 * The detail uniqueness rule lists the fields that mark a detail record, and it lines up with the
 * JSON map that DetailImpl writes.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbnxs.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.hbnxs.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.hbnxs.dc.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.hbnxs.dc.services.payment.QryPaymentImpl;
import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

public class HBNXSDCMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {


    //=====登录参数======
    public static final String CORP_NO = "CORP_NO"; //企业编号

    /**
     * Login-parameter key for the wait interval used while reading the response stream. Its label
     * gives the unit as milliseconds, it defaults to 500 and it is entered as an integer.
     */
    public static final String waiting4Data = "waiting4Data";

    //=======前置代理配置=========

    public static final String frontProxy_protocol = "frontProxy_protocol";  //金蝶代理服务器通讯协议


    public static final String frontProxy_ip = "frontProxy_ip";   //金蝶代理服务器ip

    public static final String frontProxy_port = "frontProxy_port"; //金蝶代理服务器端口号

    public static final String frontProxy_timeOut = "frontProxy_timeOut"; //金蝶代理服务超时配置

    /**
     * Connection defaults: TCP to the bank, GBK as the charset, and a timeout value of 3.
     */
    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("TCP");
        this.setTimeOut(3);
        this.setCharSet("GBK");
    }

    /**
     * The bank name and the description load the same resource key (_0), so both show the same
     * localized text.
     */
    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("湖北农信社", "HBNXSDCMetaDataImpl_0",
                "ebg-aqap-banks-hbnxs-dc",
                new Object[0]));
        this.setBankVersionID("HBNXS_DC");
        this.setBankShortName("HBNXS");
        this.setBankVersionName(ResManager.loadKDString("湖北农信社直联版", "HBNXSDCMetaDataImpl_1", "ebg-aqap-banks-hbnxs-dc",
                new Object[0]));
        this.setDescription(ResManager.loadKDString("湖北农信社", "HBNXSDCMetaDataImpl_0",
                "ebg-aqap-banks-hbnxs-dc",
                new Object[0]));
        // An empty key-name list is set, so no key names are declared for this bank.
        this.setKeyNames(Lists.newArrayList());
    }

    /**
     * Two login items: the enterprise code, with an empty default, and the stream wait interval,
     * with a default of "500" and integer input.
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CORP_NO, new MultiLangEnumBridge("企业编码","HBNXSDCMetaDataImpl_2",
                        "ebg-aqap-banks-hbnxs-dc"), new MultiLangEnumBridge("银行提供","HBNXSDCMetaDataImpl_3",
                        "ebg-aqap-banks-hbnxs-dc"),""),
                BankLoginConfigUtil.getMlBankLoginConfig(waiting4Data, new MultiLangEnumBridge("流读取过程中等待间隔(单位：毫秒)","HBNXSDCMetaDataImpl_4",
                        "ebg-aqap-banks-hbnxs-dc"),"500").set2InputType(ConfigInputType.INTEGER.getInputType())
        );
    }



    /**
     * 前置代理服务器参数默认设置
     */
    public List<BankLoginConfig> getFrontProxyConfig() {
        // The port defaults to 8001 and may be left empty. The protocol is fixed at HTTP as
        // read-only, and the timeout defaults to 5.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(frontProxy_port, new MultiLangEnumBridge("金蝶代理服务器端口号","HBNXSDCMetaDataImpl_5","ebg-aqap-banks-hbnxs-dc"),"8001").set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig(frontProxy_protocol,new MultiLangEnumBridge("金蝶代理服务器通讯协议","HBNXSDCMetaDataImpl_6","ebg-aqap-banks-hbnxs-dc"),"HTTP").set2ReadOnly(),
                BankLoginConfigUtil.getMlBankLoginConfig(frontProxy_timeOut, new MultiLangEnumBridge("金蝶代理服务器超时设置","HBNXSDCMetaDataImpl_7","ebg-aqap-banks-hbnxs-dc"),"5")
        );
    }


    /**
     * Only these four classes are offered as services for this bank version.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                BalanceImpl.class,
                DetailImpl.class,
                PaymentImpl.class,
                QryPaymentImpl.class
                );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new BankBusinessConfig is built on each call, so callers get no shared instance.
        return new BankBusinessConfig();
    }

    /**
     * A LinkedHashMap keeps the five fields in insertion order, and each one is compared as a
     * string. The last four names are the same keys that DetailImpl puts into each record's JSON
     * map.
     */
    @Override
    public Map<String, String> getDetailUniqueRule() {
        Map<String, String> result = new LinkedHashMap(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transDate", DetailUniqueTypeEnum.STRING.getType());
        result.put("transNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("payerAmount", DetailUniqueTypeEnum.STRING.getType());
        result.put("payeeAmount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }



}

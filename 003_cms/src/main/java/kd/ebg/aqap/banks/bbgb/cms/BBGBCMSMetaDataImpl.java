/*
 * Describes this bank connector to the framework: the transport defaults (TCP, a timeout of 3 and
 * GBK text), display names loaded from resource keys, the service classes that carry out balance,
 * detail and payment work, the bank property set, the front-proxy login fields and the fields that
 * make a transaction detail unique. Each member is an override that the template or the collector
 * calls. None of them shares state with another, except that the wait-interval key below is used
 * as a login-field key.
 */
package kd.ebg.aqap.banks.bbgb.cms;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.detail.DetailImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.PaymentImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.QryPaymentImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.allocation.AllocPaymentImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.allocation.QryAllocPaymentImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.salary.QrySalPaymentImpl;
import kd.ebg.aqap.banks.bbgb.cms.services.payment.salary.SalPaymentImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * 广西北部湾银行
 *
 */
public class BBGBCMSMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the front-proxy field holding the wait interval, in milliseconds, used while reading
     * a stream; getFrontProxyConfig registers it with a default of "500".
     */
    public static final String waiting4Data = "waiting4Data";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("广西北部湾银行","BBGBCMSMetaDataImpl_0", "ebg-aqap-banks-bbgb-cms",
         new Object[0]));

        setBankVersionID("BBGB_CMS");

        setBankShortName("BBGB");

        setBankVersionName(ResManager.loadKDString("广西北部湾银行直联版","BBGBCMSMetaDataImpl_1", "ebg-aqap-banks-bbgb-cms",
         new Object[0]));
        // The description reuses the bank-name resource key, so both show the same text.
        setDescription(ResManager.loadKDString("广西北部湾银行","BBGBCMSMetaDataImpl_0", "ebg-aqap-banks-bbgb-cms",
         new Object[0]));

        // No key names are declared for this bank, so an empty list is set instead of leaving the
        // value unset.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These classes are the service implementations this bank reports: balance, detail,
        // allocation and salary payment with their queries, ordinary payment with its query, and
        // payment pretreatment.
        return Lists.newArrayList(BalanceImpl.class, DetailImpl.class, AllocPaymentImpl.class,
                QryAllocPaymentImpl.class, QrySalPaymentImpl.class, SalPaymentImpl.class, PaymentImpl.class,
                QryPaymentImpl.class,PretreatmentImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Builds a new config object on each call; its items are static, so every instance exposes
        // the same properties.
        return new BankBusinessConfig();
    }

    @Override
    public List<BankLoginConfig> getFrontProxyConfig() {
        // Two login fields: the proxy service port, with an empty default and the flags false and
        // true, and the stream wait interval, with "500" as its default and both flags false.
        return Lists.newArrayList(BankLoginConfigUtil
                        .getMlBankLoginConfig("frontProxy_Port", new MultiLangEnumBridge("金蝶代理服务端口号","BBGBCMSMetaDataImpl_2", "ebg-aqap-banks-bbgb-cms"),
                                new MultiLangEnumBridge("金蝶前置代理开放的服务端口号","BBGBCMSMetaDataImpl_3", "ebg-aqap-banks-bbgb-cms"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig(waiting4Data, new MultiLangEnumBridge("流读取过程中等待间隔(毫秒)","BBGBCMSMetaDataImpl_4", "ebg-aqap-banks-bbgb-cms"), "500", false, false)
        );
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        // LinkedHashMap keeps insertion order, so the key fields come out as account, accounting
        // date, host serial number, received amount and paid amount. Every one of them is compared
        // as a STRING.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("tr_acdt", DetailUniqueTypeEnum.STRING.getType());
        result.put("host_serial_no", DetailUniqueTypeEnum.STRING.getType());
        result.put("rcvamt", DetailUniqueTypeEnum.STRING.getType());
        result.put("payamt", DetailUniqueTypeEnum.STRING.getType());
        return result;

    }
}

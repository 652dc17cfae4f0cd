/*
 * Registers the BEA direct-connect bank with the framework. baseConfigInit sets transport basics:
 * HTTP, a timeout value of 3 and GBK encoding. metaDataInit supplies the localized names, the
 * BEA_DC version ID and an empty key-name list. getBizImplClasses lists the five service classes
 * that carry the actual queries, and getPropertyConfig supplies the bank's switch list.
 */
package kd.ebg.aqap.banks.bea.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bea.dc.balance.BalanceImpl;
import kd.ebg.aqap.banks.bea.dc.balance.HisBalanceImpl;
import kd.ebg.aqap.banks.bea.dc.detail.DetailImpl;
import kd.ebg.aqap.banks.bea.dc.payment.PaymentImpl;
import kd.ebg.aqap.banks.bea.dc.payment.QueryPaymentImpl;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;

public class    BeaMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        //交换协议
        setExchangeProtocol("HTTP");
        //报文交互超时时间
        setTimeOut(3);
        //编码消息所使用的字符集
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("东亚银行", "BeaMetaDataImpl_0",
                "ebg-aqap-banks-bea-dc"));
        setBankVersionID("BEA_DC");
        setBankShortName("BEA");
        setBankVersionName(ResManager.loadKDString("东亚银行（中国大陆）直联版", "BeaMetaDataImpl_1",
                "ebg-aqap-banks-bea-dc"));
        // Reuses the bank-name resource key BeaMetaDataImpl_0, so the description and the bank
        // name show the same localized text.
        setDescription(ResManager.loadKDString("东亚银行", "BeaMetaDataImpl_0",
                "ebg-aqap-banks-bea-dc"));
        // An empty list rather than null, so no key names are declared for this bank.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The return type requires each listed class to implement IBankService, which is checked
        // at compile time.
        return Lists
                .newArrayList(BalanceImpl.class, DetailImpl.class, HisBalanceImpl.class, PaymentImpl.class, QueryPaymentImpl.class);
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new object is built on each call, but its only item is a static field, so every
        // instance shares that item.
        return new BankBusinessConfig();
    }

}

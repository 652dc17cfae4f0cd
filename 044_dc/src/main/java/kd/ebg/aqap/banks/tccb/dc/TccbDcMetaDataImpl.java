/*
 * Registers the TCCB_DC version with the framework. baseConfigInit and metaDataInit fill the
 * template's transport, timeout, charset and names. getBankLoginBanksConfig declares the login
 * parameters, whose keys userID, userPassword and operatorID are the same strings
 * TccbTransferPayImpl passes to getBankParameterValue, so a key renamed on one side no longer
 * matches the other. getBizImplClasses lists the four services the version offers.
 */
package kd.ebg.aqap.banks.tccb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.inner.InnerBankPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.outter.OutterBankPayImpl;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * Describes the direct-connect version TCCB_DC: XML over HTTP to the bank's B2e front-end, the login
 * fields its packers read, and its services (detail, same-bank and cross-bank transfer, payment routing).
 */
public class TccbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("TCCB", "TccbDcMetaDataImpl_0", "ebg-aqap-banks-tccb-dc"));
        setBankVersionID("TCCB_DC");
        setBankShortName("TCCB");
        setBankVersionName(ResManager.loadKDString("TCCB直联版", "TccbDcMetaDataImpl_1", "ebg-aqap-banks-tccb-dc"));
        setDescription(ResManager.loadKDString("TCCB直联版", "TccbDcMetaDataImpl_1", "ebg-aqap-banks-tccb-dc"));
        // An empty key-name list is given, so this version declares no extra key names.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("userID", new MultiLangEnumBridge("企业客户号", "TccbDcMetaDataImpl_2", "ebg-aqap-banks-tccb-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig("userPassword", new MultiLangEnumBridge("客户密码", "TccbDcMetaDataImpl_3", "ebg-aqap-banks-tccb-dc")).set2password(),
                BankLoginConfigUtil.getMlBankLoginConfig("operatorID", new MultiLangEnumBridge("操作员号", "TccbDcMetaDataImpl_4", "ebg-aqap-banks-tccb-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig("HttpUri", new MultiLangEnumBridge("B2e服务地址", "TccbDcMetaDataImpl_5", "ebg-aqap-banks-tccb-dc"), "").set2Nullable()
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // The list contains no payment query service, and TccbTransferPayImpl.defaultQueryClass
        // likewise returns null.
        return Lists.newArrayList(DetailImpl.class, InnerBankPayImpl.class, OutterBankPayImpl.class, PretreatmentImpl.class);
    }
}

/*
 * Registers the SFRCB_DC version with the framework. It sets the transport settings, the names
 * shown in each language, and the login fields an administrator must fill in. It also lists the
 * business services the version offers, which here is a single detail query. The framework calls
 * these overrides, so the class holds no state of its own.
 */
package kd.ebg.aqap.banks.sfrcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sfrcb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * Describes the direct-connect version SFRCB_DC: messages over TCP in UTF-8, the signing port of the
 * front machine (TCP: SignUtil opens the reply stream before it writes the request), the customer number
 * the bank assigns, and its statement query.
 */
public class SfrcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("SFRCB", "SfrcbDcMetaDataImpl_0", "ebg-aqap-banks-sfrcb-dc"));
        setBankVersionID("SFRCB_DC");
        setBankShortName("SFRCB");
        setBankVersionName(ResManager.loadKDString("SFRCB直连版", "SfrcbDcMetaDataImpl_1", "ebg-aqap-banks-sfrcb-dc"));
        // The description uses the same resource key as the version name, so both show the same
        // text in every language.
        setDescription(ResManager.loadKDString("SFRCB直连版", "SfrcbDcMetaDataImpl_1", "ebg-aqap-banks-sfrcb-dc"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // signPort must be filled in; signProtocol is preset to TCP and is read-only, so it cannot
        // be changed from the configuration screen.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名端口号", "SfrcbDcMetaDataImpl_2", "ebg-aqap-banks-sfrcb-dc")).set2Nullable(false),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名协议", "SfrcbDcMetaDataImpl_4", "ebg-aqap-banks-sfrcb-dc"), "TCP").set2ReadOnly());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // custNo is a per-login bank field and cannot be left empty.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("custNo", new MultiLangEnumBridge("客户号", "SfrcbDcMetaDataImpl_3", "ebg-aqap-banks-sfrcb-dc")).set2Nullable(false));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only DetailImpl is registered, so the version offers the statement query and no balance
        // or payment services.
        return Lists.newArrayList(DetailImpl.class);
    }
}

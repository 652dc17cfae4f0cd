/*
 * Registers a bank version TEST_DC with only basic metadata: bank and version names, short name,
 * description and an empty key name list. It sets TCP as the exchange protocol, returns no
 * business implementation classes and no property config.
 */
package kd.ebg.aqap.mservice.testbank;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;

/**
 * A bank version registered only on the test class path, so listBank has one bank to find.
 */
public class TestBankMetaDataImpl extends FBEMetaDataTemplate {
    @Override
    public void metaDataInit() {
        setBankName("Test bank");
        setBankVersionID("TEST_DC");
        setBankShortName("TEST");
        setBankVersionName("Test bank");
        setDescription("Test bank");
        setKeyNames(new ArrayList<>());
    }

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return new ArrayList<>();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return null;
    }
}

/*
 * Registers the GZCB_DC bank version with the platform's metadata template. baseConfigInit sets
 * the transport, timeout and charset, and metaDataInit sets the localized bank and version names.
 * The two config methods add the fields a bank login must fill in, and getBizImplClasses names the
 * service classes the platform may run for this version. Names and descriptions are loaded through
 * ResManager under the project resource name, so each can be localized.
 */
package kd.ebg.aqap.banks.gzcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzcb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.gzcb.dc.services.payment.QueryPayImpl;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * Describes the direct-connect version GZCB_DC: HTTP in UTF-8 to the login's request path, the signing
 * port of the front machine, the user id and password of the sign-on, and its balance and transfer result
 * queries.
 */
public class GzcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("广州银行", "GzcbDcMetaDataImpl_0", GZCB_DC_Constants.PROJECT_NAME));
        setBankVersionID("GZCB_DC");
        setBankShortName("GZCB");
        setBankVersionName(ResManager.loadKDString("广州银行直联版", "GzcbDcMetaDataImpl_1", GZCB_DC_Constants.PROJECT_NAME));
        setDescription(ResManager.loadKDString("广州银行直联版", "GzcbDcMetaDataImpl_1", GZCB_DC_Constants.PROJECT_NAME));
        // An empty list, so no key names are declared for this version.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // The uri defaults to "/" and is what LoginAndOut.getConnectionURI reads. signPort has no
        // default and is marked non-nullable.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("uri", new MultiLangEnumBridge("URI路径", "GzcbDcMetaDataImpl_2", GZCB_DC_Constants.PROJECT_NAME), "/"),
                BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名端口号", "GzcbDcMetaDataImpl_3", GZCB_DC_Constants.PROJECT_NAME)).set2Nullable(false));
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Both sign-on credentials are marked non-nullable, and userPWD is also flagged as a
        // password field.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("userID", new MultiLangEnumBridge("用户ID", "GzcbDcMetaDataImpl_4", GZCB_DC_Constants.PROJECT_NAME)).set2Nullable(false),
                BankLoginConfigUtil.getMlBankLoginConfig("userPWD", new MultiLangEnumBridge("用户密码", "GzcbDcMetaDataImpl_5", GZCB_DC_Constants.PROJECT_NAME)).set2password().set2Nullable(false));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only these two classes are listed, so balance and transfer-result queries are the only
        // services registered for this version.
        return Lists.newArrayList(BalanceImpl.class, QueryPayImpl.class);
    }
}

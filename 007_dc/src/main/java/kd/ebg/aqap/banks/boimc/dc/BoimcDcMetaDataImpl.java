/*
 * Registers this bank's front-end connector with the framework. It sets the base exchange settings
 * (HTTP, timeout 3, GBK charset and the labels for the address fields), the bank names and version
 * ID, the three login fields the user fills in, and the service classes. It also sets the rules
 * for numbering transaction details and for telling them apart. The version ID comes from the same
 * constant that BankBusinessConfig returns, so both report BOIMC_DC. No batch or detail sequence
 * ID creators are registered, and each call to getPropertyConfig builds a new BankBusinessConfig.
 */
package kd.ebg.aqap.banks.boimc.dc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boimc.dc.service.BOIMC_Constants;
import kd.ebg.aqap.banks.boimc.dc.service.balance.BalanceImpl;
import kd.ebg.aqap.banks.boimc.dc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.boimc.dc.service.payment.BankCrossPayImpl;
import kd.ebg.aqap.banks.boimc.dc.service.payment.BankCrossQueryPayImpl;
import kd.ebg.aqap.banks.boimc.dc.service.payment.BankInnerPayImpl;
import kd.ebg.aqap.banks.boimc.dc.service.payment.BankInnerQueryPayImpl;
import kd.ebg.aqap.banks.boimc.dc.service.payment.PretreatmentImpl;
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

/**
 * 内蒙古银行
 *
 */
public class BoimcDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * These three constants are the keys of the login entries built in getBankLoginBanksConfig.
     */
    public static final String CUST_NO = "CUST_NO";//客户号
    public static final String OPERATOR = "OPERATOR";//操作员号
    /**
     * The key's value is "PASSWORD" even though the field is named ACCESS_NUMBER, and its login
     * entry is the one marked with set2password.
     */
    public static final String ACCESS_NUMBER = "PASSWORD";// 操作员网银登录密码

    @Override
    public void baseConfigInit() {
        /**
         * 默认GBK
         */
        setExchangeProtocol("HTTP");
        // The timeout is the bare number 3, in whatever unit the template's setter uses; the
        // charset set on the next line matches the GBK that BalanceImpl uses to build and read its
        // messages.
        setTimeOut(3);
        setCharSet("GBK");
        // Only the labels for the IP, port name and port description are given. Each is loaded
        // through ResManager by key, so it can be translated.
        builder()
                .ipDesc(ResManager.loadKDString("安装内蒙古银行网银企业端通讯机的服务器IP", "BoimcDcMetaDataImpl_0", "ebg-aqap-banks-boimc-dc" ))
                .portName(ResManager.loadKDString("HTTP端口号", "BoimcDcMetaDataImpl_1", "ebg-aqap-banks-boimc-dc" ))
                .portDesc(ResManager.loadKDString("通讯机的本机HTTP端口号", "BoimcDcMetaDataImpl_2", "ebg-aqap-banks-boimc-dc" )).build();
    }

    @Override
    public void metaDataInit() {
        // The same resource key, BoimcDcMetaDataImpl_3, is reused for the bank name, version name
        // and description, so the three always show the same text in every language.
        setBankName(ResManager.loadKDString("内蒙古银行", "BoimcDcMetaDataImpl_3", "ebg-aqap-banks-boimc-dc" ));
        setBankVersionID(BOIMC_Constants.BOIMC);
        setBankShortName(BOIMC_Constants.BOIMC);
        setBankVersionName(ResManager.loadKDString("内蒙古银行", "BoimcDcMetaDataImpl_3", "ebg-aqap-banks-boimc-dc" ));
        setDescription(ResManager.loadKDString("内蒙古银行", "BoimcDcMetaDataImpl_3", "ebg-aqap-banks-boimc-dc" ));
        // The key-name list is left empty.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // The entries appear in the order customer number, operator, password; only the last is
        // flagged as a password field.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CUST_NO, new MultiLangEnumBridge("客户号（标识企业身份，与网银的客户号一致）", "BoimcDcMetaDataImpl_4", "ebg-aqap-banks-boimc-dc") ),
                BankLoginConfigUtil.getMlBankLoginConfig(OPERATOR, new MultiLangEnumBridge("企业操作员（在网上银行的各种级别操作员的登录名，转账交易限定为\"操作复核员\"）",
                        "BoimcDcMetaDataImpl_8", "ebg-aqap-banks-boimc-dc") ),
                BankLoginConfigUtil.getMlBankLoginConfig(ACCESS_NUMBER, new MultiLangEnumBridge("操作员网银登录密码", "BoimcDcMetaDataImpl_7", "ebg-aqap-banks-boimc-dc")).set2password()
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only the services listed here are registered for this bank: detail, balance, inner and
        // cross-bank pay with their result queries, and the payment pretreatment.
        return Lists.newArrayList(DetailImpl.class, // 交易明细查询
                BalanceImpl.class, // 账户余额查询
                BankCrossPayImpl.class,
                BankInnerPayImpl.class,
                BankCrossQueryPayImpl.class,
                BankInnerQueryPayImpl.class,
                PretreatmentImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // This returns an empty list, so no batch sequence ID creator is supplied for this bank.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // This returns an empty list, so no detail sequence ID creator is supplied either.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // This builds one rule, stored under the key "default". In it, accNo, transDate and
        // serialNo map to fields of the same name, while oppAccNo, Amount and cdFlag all map to
        // "e".
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, String> ruleMap = new HashMap<>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "e");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "e");
        ruleMap.put("cdFlag", "e");
        ruleMap.put("serialNo", "serialNo");
        result.put("default", ruleMap);
        return result;
    }

    public Map<String, String> getDetailUniqueRule() {
        // A LinkedHashMap keeps the insertion order: accNo, transDate, detailSequence, then logNo,
        // each typed as a string. This method carries no @Override.
        Map<String, String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transDate", DetailUniqueTypeEnum.STRING.getType());
        //网银唯一流水号
        result.put("detailSequence", DetailUniqueTypeEnum.STRING.getType());
        result.put("logNo", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }

}

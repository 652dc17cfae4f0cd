/*
 * Describes the PSBC_SRDC bank version to the framework. It sets the TCP exchange, the timeout and
 * the GBK charset, and gives the bank's names. It defines the login parameters that Packer copies
 * into every request Head. It lists the service classes for balances, details and both payment
 * modes. It supplies BankBusinessConfig as the property config and defines how transaction details
 * are numbered and de-duplicated.
 */
package kd.ebg.aqap.banks.psbc.srdc;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.service.balance.FixedBalanceImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.balance.HistoryBalanceImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.detail.DetailImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.company.authorized.AuthorizedPayImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.company.authorized.AuthorizedQueryPayImpl;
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

public class PsbcSrdcMetaDateImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Packer reads these three parameters by the same literal strings, so a rename here must also
     * be made there.
     */
    public static final String OUT_SYS_CODE = "Outsys_Code";
    public static final String GROUPNUM = "groupNum";
    public static final String TRANS_DATE = "transDate";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP"); // 前置交换协议
        setTimeOut(3); // 通讯超时
        // Packer measures message lengths in bytes of the request charset, so this choice changes
        // the length prefix for non-ASCII text.
        setCharSet("GBK"); // 通讯报文字符集设为GBK
        setProtocolReadonly(false); // 协议设置有修改权
        // Only the port field's label is customized.
        builder().portName(new MultiLangEnumBridge("端口号","PsbcSrdcMetaDateImpl_0","ebg-aqap-banks-psbc-srdc")).build();
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中国邮政储蓄银行", "PsbcSrdcMetaDateImpl_1","ebg-aqap-banks-psbc-srdc"));// 银行名称
        setBankVersionID("PSBC_SRDC"); // 银行版本ID
        setBankShortName("PSBC");// 银行简称
        setBankVersionName(ResManager.loadKDString("中国邮政储蓄银行直联2.0系统", "PsbcSrdcMetaDateImpl_2","ebg-aqap-banks-psbc-srdc"));// 银行版本名称
        setDescription(ResManager.loadKDString("中国邮政储蓄银行", "PsbcSrdcMetaDateImpl_1","ebg-aqap-banks-psbc-srdc"));// 银行版本描述

        // An empty list registers no key node names.
        setKeyNames(Lists.<String>newArrayList());// 添加注册关键字：Key节点名称
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // All three parameters can be left empty and default to "". groupNum goes out as merch_id
        // and Outsys_Code as Outsys_Code. A transDate in yyyyMMdd replaces the current date in
        // OpDate, which is meant for a bank test environment.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(GROUPNUM,
                        new MultiLangEnumBridge("集团客户号","PsbcSrdcMetaDateImpl_3","ebg-aqap-banks-psbc-srdc"),
                        new MultiLangEnumBridge("请填入签约时银行提供的集团客户号", "PsbcSrdcMetaDateImpl_4","ebg-aqap-banks-psbc-srdc"), "").set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig(OUT_SYS_CODE,
                        new MultiLangEnumBridge("外系统代码","PsbcSrdcMetaDateImpl_5","ebg-aqap-banks-psbc-srdc"),
                        new MultiLangEnumBridge("（7位，银行方提供，可为空）", "PsbcSrdcMetaDateImpl_6","ebg-aqap-banks-psbc-srdc"), "").set2Nullable(),
                BankLoginConfigUtil.getMlBankLoginConfig(TRANS_DATE,
                        new MultiLangEnumBridge("银行测试系统日期","PsbcSrdcMetaDateImpl_7","ebg-aqap-banks-psbc-srdc"),
                        new MultiLangEnumBridge("银行测试环境清算日期，用于测试环境，格式为yyyyMMdd", "PsbcSrdcMetaDateImpl_8","ebg-aqap-banks-psbc-srdc"), "").set2Nullable()


        );
    }

    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {
        // Per its hint, exchangeUri is filled in only when the protocol is http, and otherwise
        // left empty.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeUri",
                        new MultiLangEnumBridge("URI路径","PsbcSrdcMetaDateImpl_9","ebg-aqap-banks-psbc-srdc"),
                        new MultiLangEnumBridge("通讯协议*选择http时填写/custagent/customer/msg，否则留空","PsbcSrdcMetaDateImpl_10","ebg-aqap-banks-psbc-srdc"), "",false)
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Registers both the normal and the authorized payment classes, each with its matching
        // status query. It also registers today, history and fixed-deposit balance and the detail
        // query.
        return Lists.newArrayList(
                TodayBalanceImpl.class,
                DetailImpl.class,
                CompanyPayImpl.class,
                CompanyQueryPayImpl.class,
                AuthorizedPayImpl.class,
                AuthorizedQueryPayImpl.class,
                HistoryBalanceImpl.class,
                FixedBalanceImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // No bank-specific batch sequence ID creators are registered.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // No bank-specific detail sequence ID creators are registered.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        //银企联的流水
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(16);
        // Every field maps to itself except serialNo, which is taken from Reserved2. This single
        // rule is stored under "default".
        Map<String, String> ruleMap = new HashMap<String, String>(16);
        ruleMap.put("accNo", "accNo");
        ruleMap.put("oppAccNo", "oppAccNo");
        ruleMap.put("transDate", "transDate");
        ruleMap.put("Amount", "Amount");
        ruleMap.put("cdFlag", "cdFlag");
        ruleMap.put("serialNo", "Reserved2");

        result.put("default", ruleMap);

        return result;
    }

    @Override
    public Map<String, String> getDetailUniqueRule() {
        //只用这三个字段
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("Trans_Date", DetailUniqueTypeEnum.STRING.getType());
        result.put("Reserved2", DetailUniqueTypeEnum.STRING.getType());

        return result;
    }
}

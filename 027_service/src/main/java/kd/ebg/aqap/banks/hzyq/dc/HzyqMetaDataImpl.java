/*
 * Declares the HZYQ_DC bank version to the platform: how messages are exchanged, the bank and
 * version names, the login parameters a user fills in, and the five service classes this version
 * offers.
 */
package kd.ebg.aqap.banks.hzyq.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.detail.TodayDetailImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.batchPay.CompanyBatchPayImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.batchPay.CompanyBatchPayQueryImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.hzyq.dc.service.payment.salary.SalaryQueryPayImpl;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * The HZYQ_DC direct-connect version (Bank of Hangzhou): its login settings and service classes.
 */
public class HzyqMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Messages go over HTTP to the bank parameter "uri", in GBK.
     */
    @Override
    public void baseConfigInit() {
        // Messages go over HTTP, GBK-encoded, with a timeout value of 3.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // The same resource key, HzyqMetaDataImpl_0, is used for both the bank name and the
        // description.
        setBankName(ResManager.loadKDString("杭州银行", "HzyqMetaDataImpl_0", "ebg-aqap-banks-hzyq-dc"));
        setBankVersionID("HZYQ_DC");
        setBankShortName("HZYQ");
        setBankVersionName(ResManager.loadKDString("杭州银行直联版", "HzyqMetaDataImpl_1", "ebg-aqap-banks-hzyq-dc"));
        setDescription(ResManager.loadKDString("杭州银行", "HzyqMetaDataImpl_0", "ebg-aqap-banks-hzyq-dc"));
        // Empty list of key names.
        setKeyNames(Lists.newArrayList());
    }

    /**
     * The bank parameters the messages carry: ERP system code and customer number (head), the payer's
     * ERP company code (transfers), and the request path.
     */
    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // erpSysCode and custNo are read by HZYQ_Packer.createHZYQRoot into the head of every
        // request; uri is the request path the messages are sent to.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("erpSysCode", new MultiLangEnumBridge("ERP系统编码", "HzyqMetaDataImpl_2", "ebg-aqap-banks-hzyq-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig("custNo", new MultiLangEnumBridge("客户号", "HzyqMetaDataImpl_3", "ebg-aqap-banks-hzyq-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig("erpPayerCorpCode", new MultiLangEnumBridge("ERP付款单位编码", "HzyqMetaDataImpl_4", "ebg-aqap-banks-hzyq-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig("uri", new MultiLangEnumBridge("请求路径", "HzyqMetaDataImpl_5", "ebg-aqap-banks-hzyq-dc")));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Today's detail, batch transfer with its query, and salary payment with its query; salary
        // and batch transfer each have their own query class.
        return Lists.newArrayList(TodayDetailImpl.class, CompanyBatchPayImpl.class, CompanyBatchPayQueryImpl.class,
                SalaryPayImpl.class, SalaryQueryPayImpl.class);
    }
}

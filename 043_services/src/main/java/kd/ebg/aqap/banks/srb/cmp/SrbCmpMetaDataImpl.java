/*
 * Describes the SRB_CMP bank version to the framework. baseConfigInit and metaDataInit fill the
 * template's transport, charset and naming fields, and getBizImplClasses names the two services
 * that the version offers: salary payment and the salary result query.
 */
package kd.ebg.aqap.banks.srb.cmp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srb.cmp.services.payment.salary.QrySalaryPaymentImpl;
import kd.ebg.aqap.banks.srb.cmp.services.payment.salary.SalaryPaymentImpl;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;

/**
 * 上饶银行
 */
public class SrbCmpMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("TCP");
        setTimeOut(3);
        // The GBK set here is separate from Common.getCharset, which reads the request context's
        // charset and falls back to its own GBK default.
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("上饶银行", "SrbCmpMetaDataImpl_0", "ebg-aqap-banks-srb-cmp"));
        setBankVersionID("SRB_CMP");
        setBankShortName("SRB");
        setBankVersionName(ResManager.loadKDString("上饶银行推广版", "SrbCmpMetaDataImpl_1", "ebg-aqap-banks-srb-cmp"));
        setDescription(ResManager.loadKDString("上饶银行", "SrbCmpMetaDataImpl_0", "ebg-aqap-banks-srb-cmp"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // This list holds only the salary pay and salary result query classes; no other service is
        // registered for the version.
        return Lists.newArrayList(SalaryPaymentImpl.class, QrySalaryPaymentImpl.class);
    }
}

/*
 * Queries the result of one company payment at a time. queryPay delegates to the inherited doBiz,
 * pack and parse hand the payments to QueryPayPacker and QueryPayParser, and configFactory applies
 * the same HTTP path and content type as CompanyPayImpl.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

/**
 * 单位付款结果查询（srv008_transferResultInfoQuery），查询 CompanyPayImpl 发出的付款
 */
public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        // One payment per query, matching CompanyPayImpl's batch size of 1.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        // The bank service name serves as the business code.
        return "srv008_transferResultInfoQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询单位付款结果", "CompanyQueryPayImpl_0", "ebg-aqap-banks-nbcb-dc");
    }

    @Override
    public String pack(BankPayRequest request) {
        return QueryPayPacker.packQueryPay(request.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return QueryPayParser.parseQueryPay(request.getPaymentInfos(), responseStr);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        NBCBEBankDataHelper.configConnection(factory);
    }
}

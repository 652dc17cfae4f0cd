/*
 * Status query counterpart of PaymentImpl, which names it in defaultQueryClass. queryPay runs the
 * inherited doBiz, pack builds the request through QueryPayPacker from the payment list, and parse
 * maps the reply through QueryPayParser. It shares connection setup with PaymentImpl through
 * NBCBEBankDataHelper.configConnection.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.newindiv;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

public class QueryPaymentPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String getDeveloper() {
        return "dev_alpha";
    }

    @Override
    public String getBizCode() {
        // This is the service code for the result query, distinct from the srv007 code used to
        // submit the transfer.
        return "srv008_transferResultInfoQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询跨行汇款","QueryPaymentPayImpl_0","ebg-aqap-banks-nbcb-dc",new Object[0]);
    }


    @Override
    public String pack(BankPayRequest request) {
        return QueryPayPacker.packQueryPay(request.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The parser updates only the first payment in the list, so no other entry gets a state
        // here.
        return QueryPayParser.parseQueryPay(request.getPaymentInfos(), responseStr);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        NBCBEBankDataHelper.configConnection(factory);
    }


}

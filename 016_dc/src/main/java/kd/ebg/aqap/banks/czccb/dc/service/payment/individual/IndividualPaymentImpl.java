/*
 * Sends a single transfer to an individual account. The request is packed with PayPacker and the
 * bank's reply is read with PayParser, after which the request's own PaymentInfo list is wrapped
 * in the response. Status follow-up goes to QueryIndividualPaymentImpl through defaultQueryClass.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class IndividualPaymentImpl extends AbstractPayImpl implements IPay {
    private PayPacker payPacker;
    private PayParser payParser;

    public IndividualPaymentImpl() {
        this.payPacker = new PayPacker();
        this.payParser = new PayParser();
    }

    public String getDeveloper() {
        return "Kingdee";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("转账交易 代发工资", "IndividualPaymentImpl_0", "ebg-aqap-banks-czccb-dc", new Object[0]);
    }

    public String pack(BankPayRequest bankPayRequest) {
        return this.payPacker.packPay(bankPayRequest.getPaymentInfoAsArray());
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        this.payParser.parsePay(bankPayRequest.getPaymentInfoAsArray(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * One payment per request; PayPacker throws when given more than one.
     */
    public int getBatchSize() {
        return 1;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryIndividualPaymentImpl.class;
    }

    /**
     * Selects payments going to an individual unless the sub-business type is income in any letter
     * case. For example, a to-individual payment with subBizType INCOME is not matched.
     */
    @Override
    public boolean match(PaymentInfo info) {
        return (info.is2Individual()) && (!("income".equalsIgnoreCase(info.getSubBizType())));
    }
}

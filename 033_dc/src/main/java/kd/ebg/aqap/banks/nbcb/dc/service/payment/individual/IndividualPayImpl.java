/*
 * Carries out the bank's wage-agency batch payment. pay passes the request to the inherited doBiz,
 * whose pack and parse hooks here hand the request's whole payment list to PayPacker to build the
 * XML and to PayParser to set each payment's state from the reply. Connection settings come from
 * NBCBEBankDataHelper, and IndividualQueryPayImpl is declared as the query class for this payment
 * type.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 代发工资
 */
public class IndividualPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest requestPayVO) {
        return doBiz(requestPayVO);
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return IndividualQueryPayImpl.class;
    }


    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        // PayPacker writes the same value into the request header, but as its own literal, so a
        // change here must be made there too.
        return "srv011_wageAgencyDeal";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("1.3.9.代发工资", "IndividualPayImpl_0", "ebg-aqap-banks-nbcb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Returns false for every PaymentInfo, whatever its contents.
        return false;
    }

    @Override
    public String pack(BankPayRequest requestPayVO) {
        return PayPacker.packPay(requestPayVO.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest requestPayVO, String str) {
        return PayParser.parsePay(requestPayVO.getPaymentInfos(), str);
    }


    @Override
    public void configFactory(ConnectionFactory factory) {
        NBCBEBankDataHelper.configConnection(factory);
    }

}

/*
 * Queries the outcome of a wage-agency batch. queryPay runs the inherited doBiz, whose pack hook
 * builds the query through QueryPayPacker from the request's payment list and whose parse hook
 * hands the reply to QueryPayParser. Connection setup is shared with the payment side through
 * NBCBEBankDataHelper.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

public class IndividualQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {


    @Override
    public EBBankPayResponse queryPay(BankPayRequest requestPayVO) {
        return doBiz(requestPayVO);
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        // The payment side sends srv011_wageAgencyDeal, and this query is a separate bank service
        // with its own code.
        return "srv043_agencyResultQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询代发工资", "IndividualQueryPayImpl_0", "ebg-aqap-banks-nbcb-dc");
    }


    @Override
    public String pack(BankPayRequest requestPayVO) {
        return QueryPayPacker.packQueryPay(requestPayVO.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest requestPayVO, String str) {
        // The same payment list given to pack is passed on, so the parser's states land on the
        // request's own PaymentInfo objects.
        return QueryPayParser.parseQueryPay(requestPayVO.getPaymentInfos(), str);
    }



    @Override
    public void configFactory(ConnectionFactory factory) {
        NBCBEBankDataHelper.configConnection(factory);
    }


}

/*
 * Queries the results of salary payments using bank transaction code 200201. queryPay hands the
 * request to the inherited doBiz. pack builds the request text from the request's payment infos
 * through QueryPayPacker. parse turns the bank's response string into an EBBankPayResponse through
 * QueryPayParser.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public EBBankPayResponse queryPay(BankPayRequest bankPayRequest) {
        return doBiz(bankPayRequest);
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String getDeveloper() {
        return "dev_author";
    }

    @Override
    public String getBizCode() {
        // The bank's transaction code, which also appears in the description text below.
        return "200201";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资结果明细查询(200201交易)", "SalaryQueryPayImpl_0", "ebg-aqap-banks-hsb-dc", (new Object[0]));
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return QueryPayPacker.packQueryPay(bankPayRequest.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        // Receives the same payment infos that pack used, together with the raw response string.
        return QueryPayParser.parseQueryPay(bankPayRequest.getPaymentInfos(), responseStr);
    }
}

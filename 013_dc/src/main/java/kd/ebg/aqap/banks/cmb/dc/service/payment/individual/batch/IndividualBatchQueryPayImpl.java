/*
 * Queries the status of batches sent by IndividualBatchPayImpl and writes the bank's answer back
 * into the same payments. The first payment's bank reference ID picks the query form. If it is
 * present, a batch detail query is sent. If it is absent, a query by business code N03020 and the
 * batch sequence ID is sent. pack and parse apply the same test, so each response is read by the
 * parser that matches its request.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.individual.batch;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayPacker;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

// 批量代发实现类（工资除外）：查询
public class IndividualBatchQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    /** 设置业务请求最大条数限制*/
    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A payment whose implementation class name is null makes this comparison throw
        // NullPointerException.
        return paymentInfo.getImplClassName().equalsIgnoreCase(IndividualBatchPayImpl.class.getName());
    }

    @Override
    public String getDeveloper() {
        return "hpf";
    }

    @Override
    public String getBizCode() {
        return "NTAGDINF";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询代发非工资", "IndividualBatchQueryPayImpl_0",
                "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // The first payment decides for the whole batch. A bank reference ID recorded on it allows
        // the detail query.
        if (!StringUtils.isEmpty(paymentInfos.get(0).getBankRefID()))
        {
            return CMB_DC_QueryPayPacker.packQueryBatchIndividualDetail(paymentInfos);
        }
        else
        {
            PaymentInfo paymentInfo = paymentInfos.get(0);
            String buscod = "N03020";
            // The batch sequence ID is the same value that IndividualBatchPayImpl sent as YURREF,
            // so the bank can find the batch without a bank reference.
            return CMB_DC_QueryPayPacker.packQueryIndividulPay(paymentInfos, buscod,
                    PaymentUtil.getBankBatchSeqId(paymentInfo));
        }
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        if (!StringUtils.isEmpty(paymentInfos.get(0).getBankRefID()))
        {
            // The parsers receive the payment list and their return value is not used. The same
            // list is then wrapped in the response.
            CMB_DC_QueryPayParser.parseQueryBatchIndividualDetail(paymentInfos, responseStr);
        }
        else
        {
            CMB_DC_QueryPayParser.parseQueryIndividualPay(paymentInfos, responseStr);
        }
        return new EBBankPayResponse(paymentInfos);
    }
}

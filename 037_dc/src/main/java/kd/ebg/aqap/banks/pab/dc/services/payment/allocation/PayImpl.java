/*
 * Builds and reads the single-payment 4052 message for payments that isAllocation accepts. pack
 * turns one PaymentInfo into a flat Result XML body and wraps it with a head that carries the
 * context's bank request sequence. parse hands the bank reply to SzdbNewParser.parsePay. Later
 * status checks use the company QueryPayImpl, which sends back the ThirdVoucher value written here
 * as OrigThirdVoucher.
 */
package kd.ebg.aqap.banks.pab.dc.services.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.services.PackerHelper;
import kd.ebg.aqap.banks.pab.dc.services.SzdbNewParser;
import kd.ebg.aqap.banks.pab.dc.services.payment.company.QueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

public class PayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, the same limit pack enforces by rejecting arrays longer than
        // one.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Status queries reuse the 4005 query from the company package, keyed by the bank batch
        // sequence id that pack sends as ThirdVoucher.
        return QueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "jane doe";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("集团内手工归集下拨 (4052)" , "PayImpl_0", "ebg-aqap-banks-pab-dc", new Object[0] );
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("划拨", "PayImpl_1", "ebg-aqap-banks-pab-dc", new Object[0] );
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isAllocation(paymentInfo);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        /**
         * 集团内手工归集下拨 (4052)
         */
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // More than one payment raises a service exception before any XML is built.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("集团内手工归集下拨 (4052)不支持批量" , "PayImpl_2", "ebg-aqap-banks-pab-dc", new Object[0] ));
        } else {
            PaymentInfo paymentInfo = paymentInfos[0];
            Element request = new Element("Result");

            String acctNo = paymentInfo.getAccNo();
            String subAccountNo = paymentInfo.getIncomeAccNo();
            // When isTransUp is true the two accounts swap roles. For payer A and payee B, AcctNo
            // becomes B and subAccountNo becomes A, and guiJiType below becomes 1 instead of 2.
            if (UseConvertor.isTransUp(paymentInfo)) {
                acctNo = paymentInfo.getIncomeAccNo();
                subAccountNo = paymentInfo.getAccNo();
            }
            // ThirdVoucher carries the bank batch sequence id, the key the 4005 query later
            // returns as OrigThirdVoucher.
            JDomUtils.addChild(request, "ThirdVoucher", paymentInfo.getBankBatchSeqId());
            JDomUtils.addChild(request, "AcctNo", acctNo);
            JDomUtils.addChild(request, "guiJiAreaOption", "2");
            JDomUtils.addChild(request, "subAccountNo", subAccountNo);
            JDomUtils.addChild(request, "guiJiType", UseConvertor.isTransUp(paymentInfo) ? "1" : "2");
            JDomUtils.addChild(request, "Amount", BigDecimalHelper.plain2(paymentInfo.getAmount()));
            // The body is serialized without indentation or line separators, in the charset of the
            // current request.
            String content = JDomUtils.root2StringNoIndentLineNoSeparator(request,
                    RequestContextUtils.getCharset());
            // The head holds the per-request bank sequence from EBContext and the transaction code
            // 4052.
            return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4052", content);
        }

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        // The reply goes to parsePay together with the request's payments. The response is then
        // built from the request's payment list, not from anything parsePay returns.
        SzdbNewParser.parsePay(bankPayRequest.getPaymentInfoAsArray(), s);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }



}

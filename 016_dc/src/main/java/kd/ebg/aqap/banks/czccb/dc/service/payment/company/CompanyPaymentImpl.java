/*
 * Carries out a single transfer from a company account. pack hands the instruction to PayPacker,
 * which builds the signed, length-prefixed request. parse hands the bank's reply to PayParser,
 * which writes status and serial number onto the request's payment instructions. The response is
 * then built from that same request.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class CompanyPaymentImpl extends AbstractPayImpl implements IPay {

    private PayPacker payPacker = new PayPacker();
    private PayParser payParser = new PayParser();

    /**
     * 根据BankPayRequest重新排列拼接为字符串形式的报文
     *
     * @param bankPayRequest 结构化的付款请求
     * @return String类型的报文
     */
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        return payPacker.packPay(paymentInfos);
    }

    /**
     * 将字符串形式的报文解析为EBBankPayResponse对象
     *
     * @param bankPayRequest 结构化的付款请求
     * @param rsp            银行的响应报文
     * @return 把解析的结果填入EBBankPayResponse返回
     */
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rsp) {
        // parsePay records its results on the instructions before the response is built from the
        // request, so this order matters.
        payParser.parsePay(bankPayRequest.getPaymentInfoAsArray(), rsp);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    public int getBatchSize() {
        // Allows one instruction per batch, which matches PayPacker rejecting more than one.
        return 1;
    }

    /**
     * 支付指令查询类
     */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryCompanyPaymentImpl.class;
    }

    @Override
    public boolean match(PaymentInfo info) {
        // Claims only the sub-type "pay" when the instruction is not flagged individual.
        return "pay".equalsIgnoreCase(info.getSubBizType()) && !info.getIndividual();
    }

    public String getDeveloper() {
        return "Kingdee";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("转账交易", "CompanyPaymentImpl_0",
                "ebg-aqap-banks-czccb-dc", new Object[0]);
    }
}

/*
 * Builds and reads the batch transfer message. pack rejects an empty package, takes header fields
 * from its first payment, sums the amounts into TotalAmount and writes one Paydetails node per
 * payment, storing each list code on the payment as it goes. parse logs the reply and hands all
 * the payments to PayParser.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.banks.adbc.dc.services.payment.ADBCPayImpl;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 批量转账：笔数多于 1 的对公付款和代发工资，一个包里的付款同一付款账号、同为行内或跨行、同为加急或普通（见 PretreatmentImpl 的打包关键字）。
 * 每笔付款以银行明细流水号作为明细唯一编号(ListCode)上送并保存在付款上，查询结果按 OriginalListCode 对应到付款；
 * 应答由 PayParser 解析。
 */
public class BatchPayImpl extends ADBCPayImpl {

    /**
     * 批量转账报文类型
     */
    private static final String MSG_TYPE = "eb.pay.002.1";

    /**
     * eb.pay.002.1 doubles as the business code, and BatchPayImpl_2 keys the send-failure text.
     */
    public BatchPayImpl() {
        super(MSG_TYPE, "BatchPayImpl_2");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账", "BatchPayImpl_0", "ebg-aqap-banks-adbc-dc", new Object[0]);
    }

    /**
     * 一个批次的最多笔数：500 笔，使一个批次的报文大小适中。
     */
    @Override
    public int getBatchSize() {
        return 500;
    }

    /**
     * 与 PretreatmentImpl 的路由一致：笔数多于 1 的对公付款，以及代发工资
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Examples: pay with totalCount 2 matches; pay with totalCount 1 or null does not, and
        // goes to SinglePayImpl; pay_for_salary matches at any count; any other sub-type never
        // matches here.
        String subBizType = paymentInfo.getSubBizType();
        if ("pay".equals(subBizType)) {
            return paymentInfo.getTotalCount() != null && paymentInfo.getTotalCount().intValue() > 1;
        }
        return "pay_for_salary".equals(subBizType);
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // This check must come before get(0), which would otherwise fail on an empty list with an
        // index error instead of a readable message.
        if (paymentInfos.isEmpty()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("批量转账没有付款明细", "BatchPayImpl_1", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }
        // Payer account, same-bank and urgent flags come only from the first payment; the
        // packaging keys keep these equal across the package.
        PaymentInfo first = paymentInfos.get(0);

        // Example: details of 300.00 and 400.00 give TotalAmount 700.00 and TotalNumber 2.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (PaymentInfo paymentInfo : paymentInfos) {
            totalAmount = totalAmount.add(paymentInfo.getAmount());
        }

        Element document = Packer.createDocument(MSG_TYPE);
        Element totalRecord = Packer.addChild(document, "TotalRecord");
        Packer.addChild(totalRecord, "BatchCode", first.getBankBatchSeqID());//批次号
        Packer.addChild(totalRecord, "PayerAcct", first.getAccNo());//付款账号
        Packer.addChild(totalRecord, "PayerName", first.getAccName());//付款户名
        Packer.addChild(totalRecord, "Currency", first.getCurrency());
        Packer.addChild(totalRecord, "TotalNumber", String.valueOf(paymentInfos.size()));//总笔数
        // formatAmount throws for digits below cents, so a single such amount stops the whole
        // package.
        Packer.addChild(totalRecord, "TotalAmount", Packer.formatAmount(totalAmount));//总金额
        Packer.addChild(totalRecord, "SameBankFlag", first.is2SameBank() ? "1" : "0");//1-行内，0-跨行
        Packer.addChild(totalRecord, "UrgentFlag", first.is2Urgent() ? "1" : "0");//1-加急，0-普通

        for (PaymentInfo paymentInfo : paymentInfos) {
            // The bank detail sequence id is the list code the result query echoes back as
            // OriginalListCode; QueryPayParser reads it from the payment's ListCode field.
            String listCode = paymentInfo.getBankDetailSeqID();
            PaymentInfoSysFiled.set(paymentInfo, "ListCode", listCode);

            Element payDetails = Packer.addChild(document, "Paydetails");
            Packer.addChild(payDetails, "ListCode", listCode);//明细唯一编号
            // PayType is decided per detail from its own sub-type.
            Packer.addChild(payDetails, "PayType", "pay_for_salary".equals(paymentInfo.getSubBizType()) ? "1" : "0");//1-代发工资，0-转账
            Packer.addChild(payDetails, "PayeeAcct", paymentInfo.getIncomeAccNo());//收款账号
            Packer.addChild(payDetails, "PayeeName", paymentInfo.getIncomeAccName());//收款户名
            Packer.addChild(payDetails, "PayeeBankCode", paymentInfo.getIncomeCnaps());//收款行行号
            Packer.addChild(payDetails, "PayeeBankName", paymentInfo.getIncomeBankName());//收款行名
            Packer.addChild(payDetails, "Amount", Packer.formatAmount(paymentInfo.getAmount()));
            Packer.addChild(payDetails, "PersonalFlag", paymentInfo.is2Individual() ? "1" : "0");//1-对私，0-对公
            Packer.addChild(payDetails, "Remark", paymentInfo.getExplanation());//附言
        }

        // The package id becomes the message id in the header.
        String requestStr = Packer.pack(MSG_TYPE, first.getPackageId(), document);
        logger.info("批量转账请求报文：" + requestStr);
        return requestStr;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        logger.info("批量转账应答报文：" + responseStr);
        // PayParser reads the reply for the request's payments, and the response then wraps the
        // request's own payment list.
        new PayParser().parsePay(request.getPaymentInfoAsArray(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}

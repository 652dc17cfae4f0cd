/*
 * Hands the whole payment array unchanged to RequestPacker.getPayMessage, which builds the signed
 * transfer message.
 */
package kd.ebg.aqap.banks.crcb.dc.payment.company;

import kd.ebg.aqap.banks.crcb.dc.helper.RequestPacker;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 对公转账请求报文：同行走 CL0005、跨行走 CL0006，一次一笔。
 */
public class PayPacker {

    /**
     * 组装第一笔付款的转账报文（签名后的报文头、签名值和报文体）
     */
    public String packPay(PaymentInfo[] paymentInfos) {
        return RequestPacker.getPayMessage(paymentInfos);
    }
}

/*
 * Interprets the bank's reply to a payment submission and sets the state of every payment in the
 * request from it. An empty reply is rejected; otherwise the text is handed to
 * Parser.parseResponse, and only response code S0121 is treated as accepted. Every other code
 * leaves all payments UNKNOWN.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

final class PayParser {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayParser.class);

    public void parsePay(PaymentInfo[] paymentInfos, String rspStr) {

        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获得报文为空", "PayParser_0", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }

        BankResponse rsp = Parser.parseResponse(rspStr);

        // On acceptance each payment is marked SUBMITED with a "bank processing" text plus the
        // bank's code and message, not SUCCESS, so the outcome is left to the result query.
        if ("S0121".equals(rsp.getResponseCode())) {
            for (int i = 0; i < paymentInfos.length; i++) {
                EBGBusinessUtils.setPaymentState(paymentInfos[i], PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "PayParser_1", "ebg-aqap-banks-adbc-dc", new Object[0]),
                        rsp.getResponseCode(), rsp.getResponseMessage());
            }
            logger.info("银行返回码为" + rsp.getResponseCode() + "，解析转账支付成功！");
        } else {
            // The array overload applies the same UNKNOWN state, code and message to all payments
            // at once.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未知", "PayParser_2", "ebg-aqap-banks-adbc-dc", new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());
        }
    }
}

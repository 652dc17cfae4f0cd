/*
 * Turns the bank's transfer reply into a state on the first payment. An empty reply or "-1" goes
 * straight to ResponseParser.parserPaymentMessage with an empty map. Any other reply is read by
 * JDOMHelper and reduced to a map by ResponseParser.submitPaymentMessage. Its serial number is
 * copied onto the payment before the state is chosen.
 */
package kd.ebg.aqap.banks.crcb.dc.payment.company;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.helper.JDOMHelper;
import kd.ebg.aqap.banks.crcb.dc.helper.ResponseParser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 对公转账应答：按银行返回的交易状态（O1JYZT）设置付款状态，规则与转账状态查询相同。
 */
public class PayParser {

    /**
     * 解析转账应答并设置付款状态（只有一笔）；报文未签名发出（"-1"）或应答为空时状态未知
     */
    public void parsePay(PaymentInfo[] paymentInfos, String rspStr) {
        // Both cases are passed on as "-1" with an empty map because nothing was read from the
        // reply.
        if (StringUtils.isEmpty(rspStr) || "-1".equals(rspStr)) {
            ResponseParser.parserPaymentMessage(paymentInfos, "-1", new HashMap<>(1));
            return;
        }
        Map<String, Object> resBankMessage = JDOMHelper.getBodyData(rspStr);
        Map<String, Object> map = ResponseParser.submitPaymentMessage(resBankMessage);

        Object serialNo = map.get("serialNo");
        // A missing or blank serial number leaves the payment's bank serial number as it was.
        if (serialNo != null && !StringUtils.isEmpty(serialNo.toString())) {
            paymentInfos[0].setBankSerialNo(serialNo.toString());
        }
        // The bank took the transfer but gave no state: it is submitted, the query confirms it.
        if ("00000000".equals(map.get("retCode")) && StringUtils.isEmpty((String) map.get("status"))) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已受理", "PayParser_0", "ebg-aqap-banks-crcb-dc", new Object[0]),
                    (String) map.get("retCode"), (String) map.get("errorMsg"));
            return;
        }
        // Every other case, including a non-zero retCode or a non-empty status, is left to
        // ResponseParser with the raw reply and the map.
        ResponseParser.parserPaymentMessage(paymentInfos, rspStr, map);
    }
}

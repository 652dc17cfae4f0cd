/*
 * Reads an acknowledgement file into a map from reference number to status, reason code and reason
 * text, and applies one such record to a payment's state. parse builds the arrays, and apply
 * expects exactly that three-element form, with an empty string wherever a field was missing.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款回执：每行一笔，以逗号分隔 参考号（付款文件中的 reference No，即银行明细流水号）,状态,原因码,原因说明；
 * 状态 ACSC 已入账为成功，RJCT 为拒绝（失败），ACCP/ACTC/PDNG 已受理处理中，其他未确认
 */
public class OcbcAck {

    private static final String PROJECT = "ebg-aqap-banks-ocbcsg-dc";

    /**
     * 参考号 -> [状态, 原因码, 原因说明]
     */
    public static Map<String, String[]> parse(String content) {
        Map<String, String[]> records = new HashMap<>(16);
        if (content == null) {
            return records;
        }
        for (String line : content.replace("\r", "").split("\n")) {
            // A limit of 4 keeps commas inside the reason text; "G1,rjct,R01,Bad acct, closed"
            // gives the text "Bad acct, closed".
            String[] fields = line.split(",", 4);
            // Lines with no comma or an empty reference are skipped, and this also drops blank
            // lines.
            if (fields.length < 2 || fields[0].trim().isEmpty()) {
                continue;
            }
            String reason = fields.length > 2 ? fields[2].trim() : "";
            String text = fields.length > 3 ? fields[3].trim() : "";
            // The status is upper-cased here, so apply's exact comparisons accept any case from
            // the file. A repeated reference keeps its last line.
            records.put(fields[0].trim(), new String[]{fields[1].trim().toUpperCase(), reason, text});
        }
        return records;
    }

    /**
     * 按回执设置付款状态
     */
    public static void apply(PaymentInfo paymentInfo, String[] record) {
        String status = record[0];
        // The bank message is the reason code, followed by a space and the text when the text is
        // non-empty; ["RJCT","R01","Bad acct"] gives "R01 Bad acct".
        String bankMsg = record[2].isEmpty() ? record[1] : record[1] + " " + record[2];
        if ("ACSC".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "OcbcAck_0", PROJECT), status, bankMsg);
        } else if ("RJCT".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("银行拒绝", "OcbcAck_1", PROJECT), status, bankMsg);
        } else if ("ACCP".equals(status) || "ACTC".equals(status) || "PDNG".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "OcbcAck_2", PROJECT), status, bankMsg);
        } else {
            // Any other status, including an empty one, stays UNKNOWN and is quoted in the
            // message.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("银行回执状态%s未知，请与银行核对", "OcbcAck_3", PROJECT), status), status, bankMsg);
        }
    }

    private OcbcAck() {
    }
}

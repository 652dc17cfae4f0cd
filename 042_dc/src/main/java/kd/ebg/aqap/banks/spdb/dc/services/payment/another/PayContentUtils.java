/*
 * Joins one payment into the pipe-separated detail string, in the field order the class comment
 * gives, and the AQ53 query reads that order back. The amount is rounded half up to two decimals,
 * so 12.345 becomes 12.35.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.another;

import java.math.BigDecimal;

import kd.ebg.aqap.banks.spdb.dc.services.CommonUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 代收/代付（AQ52）单笔明细的要素集，以 "|" 分隔：
 * 0 明细流水号、1 收款账号、2 收款户名、3 金额、4 收款行行号、5 收款行名称、6 本行他行标志（0 本行 1 他行）、7 附言
 */
public class PayContentUtils {

    public static final String SEPARATOR = "|";

    public static String packPayContent(PaymentInfo paymentInfo) {
        StringBuilder content = new StringBuilder(128);
        content.append(paymentInfo.getBankDetailSeqID()).append(SEPARATOR)
                .append(paymentInfo.getIncomeAccNo()).append(SEPARATOR)
                .append(paymentInfo.getIncomeAccName()).append(SEPARATOR)
                .append(paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).append(SEPARATOR)
                .append(nullAsBlank(paymentInfo.getIncomeCnaps())).append(SEPARATOR)
                .append(nullAsBlank(paymentInfo.getIncomeBankName())).append(SEPARATOR)
                .append(paymentInfo.is2SameBank() ? "0" : "1").append(SEPARATOR)
                .append(nullAsBlank(CommonUtils.getExplanationForSalary(paymentInfo)));
        return content.toString();
    }

    private static String nullAsBlank(String value) {
        // Null becomes empty, and pipes inside optional text become spaces so they cannot split a
        // field. The account numbers and names earlier in the string are appended unchanged.
        return value == null ? "" : value.replace(SEPARATOR, " ");
    }

    private PayContentUtils() {
    }
}

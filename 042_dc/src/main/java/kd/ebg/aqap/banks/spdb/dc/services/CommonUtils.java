/*
 * Builds payment fields that optionally carry a framework marker, depending on
 * BankBusinessConfig.isAddKDFlagToPay. When the flag is off, each method returns the PaymentInfo
 * value unchanged. When it is on, PaymentUtil is called first and the marked value is then
 * composed from the payment's sequence id.
 */
package kd.ebg.aqap.banks.spdb.dc.services;

import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

public class CommonUtils {

    public static String getExplanation(PaymentInfo paymentInfo) {
        String explanation;
        // PaymentUtil is invoked before getBankDetailSeqId is read, then BizNoUtil.cont joins that
        // id with the explanation text.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            explanation = BizNoUtil.cont(paymentInfo.getBankDetailSeqId(), paymentInfo.getExplanation());
        } else {
            explanation = paymentInfo.getExplanation();
        }
        return explanation;
    }

    public static String getBankBatchSeqId(PaymentInfo paymentInfo) {
        String bankBatchSeqId;
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfo);
            // With the flag on, a batch id of "B001" becomes "_KD_B001"; with it off, "B001" is
            // returned as is.
            bankBatchSeqId = "_KD_" + paymentInfo.getBankBatchSeqId();
        } else {
            bankBatchSeqId = paymentInfo.getBankBatchSeqId();
        }
        return bankBatchSeqId;
    }

    public static String getExplanationForSalary(PaymentInfo paymentInfo) {
        String explanation;
        // In the flagged branch the usage text from getUseCN is joined with the detail sequence
        // id. The unflagged branch returns getExplanation instead.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            explanation = BizNoUtil.cont(paymentInfo.getBankDetailSeqId(), paymentInfo.getUseCN());
        } else {
            explanation = paymentInfo.getExplanation();
        }
        return explanation;
    }


}

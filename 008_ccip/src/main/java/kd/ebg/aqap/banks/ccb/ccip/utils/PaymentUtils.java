/*
 * Payment helpers: one derives a prefixed business number from a payment's detail sequence ID, the
 * other checks an account's configured type.
 */
package kd.ebg.aqap.banks.ccb.ccip.utils;

import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PaymentUtils {
    public static String getKD(PaymentInfo info) {
        // Sets the flag on the info before the detail sequence ID is read and prefixed.
        PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
        return BizNoUtil.prefix_cont(info.getBankDetailSeqId());
    }

    /**
     * 判断账户类型是否为caizi
     */
    public static boolean isCaiziAcnt(String accNo) {
        // A null configured type gives false, since equalsIgnoreCase returns false for null.
        String accType = BankAcntPropertyConfig.getAccType(accNo);
        return "caizi".equalsIgnoreCase(accType);
    }
}

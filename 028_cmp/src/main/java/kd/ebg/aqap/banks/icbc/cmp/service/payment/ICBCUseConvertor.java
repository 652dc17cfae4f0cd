/*
 * Validates the payment purpose (use code and Chinese use text) of a PaymentInfo before an ICBC
 * payment is routed. checkUse accepts only the use code "-1". For it, the use text may be at most
 * 10 characters. When the payment's implementation class is one of the four individual-pay
 * classes, as tested by isIndividualImpl, the text must also be a key of BusTypeUtils.busTypeMap.
 * Any other use code is rejected as not implemented.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.PAYPERIndividualPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.IndividualNewPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.PAYPERIndividualNewPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.BusTypeUtils;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

public class ICBCUseConvertor {


    /**
     * Throws a service exception on any failed rule and returns normally only on the "-1" path.
     * The use code is compared ignoring case, and a null use code falls through to the
     * not-implemented exception.
     */
    static void checkUse(PaymentInfo paymentInfo) throws EBBaseException {
        String useCn = paymentInfo.getUseCn();
        if ("-1".equalsIgnoreCase(paymentInfo.getUseCode())) {
            // The limit counts Java chars, so a 10-character Chinese text passes and an
            // 11-character one fails.
            if (paymentInfo.getUseCn().length() > 10) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("错误的付款用途:'%s'。在工行推广版中，付款用途长度不能超过10个字", "ICBCUseConvertor_6", "ebg-aqap-banks-icbc-cmp", new Object[0]), paymentInfo.getUseCn()));
            }
            // This reads the implClassName already set on the payment, so the map check applies
            // only once an individual implementation has been chosen.
            if (isIndividualImpl(paymentInfo)) {
                BusTypeUtils instance = BusTypeUtils.getInstance();
                if (!instance.busTypeMap.containsKey(useCn)) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("错误的对私付款用途:'%1$s'。在工行推广版中，对私付款用途必须是%2$s之一", "ICBCUseConvertor_7", "ebg-aqap-banks-icbc-cmp", new Object[0]), useCn, BusTypeUtils.busTypeMap));
                }
            }
            return;
        }
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s", "ICBCUseConvertor_8", "ebg-aqap-banks-icbc-cmp", new Object[0]), paymentInfo.getUseCode()));
    }


    /**
     * Matches the stored implementation class name against the four individual-pay class names,
     * ignoring case. Any other name, including null, gives false.
     */
    public static boolean isIndividualImpl(PaymentInfo paymentInfo) {
        if (IndividualPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName())
                || PAYPERIndividualPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName())
                || PAYPERIndividualNewPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName())
                || IndividualNewPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName())
        ) {
            return true;
        }
        return false;
    }
}

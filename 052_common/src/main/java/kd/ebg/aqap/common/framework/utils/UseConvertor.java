/*
 * Classifies a payment by its purpose text, but only after confirming that its purpose code is
 * "-1". Each public check runs checkUseCode first, so any other code makes every method throw. The
 * comparison texts come from ResManager on each call, so they follow the current language, and all
 * comparisons ignore case. isTransUp builds on isTransfer and throws for any payment that is not a
 * transfer.
 */
package kd.ebg.aqap.common.framework.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款用途分类
 * 只支持用途代码 "-1"（用途由中文描述给出），其他代码抛出业务异常
 */
public class UseConvertor {

    private UseConvertor() {
    }

    /**
     * 是否代发工资：用途描述为 "工资"（不区分大小写）
     */
    public static boolean isSalary(PaymentInfo paymentInfo) {
        checkUseCode(paymentInfo);
        // The constant is on the left, so a null useCN gives false rather than an exception.
        return ResManager.loadKDString("工资", "UseConvertor_0", "ebg-aqap-common", new Object[0]).equalsIgnoreCase(paymentInfo.getUseCN());
    }

    /**
     * 是否资金调拨：用途描述为 "资金上划" 或 "资金下拨"
     */
    public static boolean isTransfer(PaymentInfo paymentInfo) {
        checkUseCode(paymentInfo);
        String useCn = paymentInfo.getUseCN();
        return transUpText().equalsIgnoreCase(useCn) || transDownText().equalsIgnoreCase(useCn);
    }

    /**
     * 是否资金上划；不是资金调拨时抛出业务异常，所以只用于已确定是调拨的付款
     */
    public static boolean isTransUp(PaymentInfo paymentInfo) {
        // isTransfer also runs the code check, so an unsupported code raises that exception before
        // this one.
        if (!isTransfer(paymentInfo)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("开发错误，不是资金上划,也不是资金下拨", "UseConvertor_3", "ebg-aqap-common", new Object[0]));
        }
        return transUpText().equalsIgnoreCase(paymentInfo.getUseCN());
    }

    private static void checkUseCode(PaymentInfo paymentInfo) {
        // The comparison is constant-first, so a null code fails the check, and String.format
        // shows it as "null" in the message.
        if (!"-1".equalsIgnoreCase(paymentInfo.getUseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("尚未实现付款用途统一编码%s", "UseConvertor_4", "ebg-aqap-common", new Object[0]), paymentInfo.getUseCode()));
        }
    }

    private static String transUpText() {
        return ResManager.loadKDString("资金上划", "UseConvertor_1", "ebg-aqap-common", new Object[0]);
    }

    private static String transDownText() {
        return ResManager.loadKDString("资金下拨", "UseConvertor_2", "ebg-aqap-common", new Object[0]);
    }
}

/*
 * Validates the payment list before a payment is sent, throwing a service exception with a
 * localized message at the first rule that is broken.
 */
package kd.ebg.aqap.banks.boimc.dc.service.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 检查单笔付款信息
 *
 */
public class PaymentChecker {


    /**
     * 检查付款时的信息
     * @param paymentInfos
     * @throws EBServiceException
     */
    public void check4Payment( List<PaymentInfo> paymentInfos) throws EBServiceException {
        // A null or empty list is rejected first so the get(0) calls below never run on an empty
        // list; a second item is rejected next, so exactly one payment reaches the field checks.
        if (paymentInfos == null || paymentInfos.size() == 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("缺少付款信息", "PaymentChecker_0", "ebg-aqap-banks-boimc-dc", new Object[0]));
        }
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持批量支付.", "PaymentChecker_1", "ebg-aqap-banks-boimc-dc", new Object[0]));
        }
        // The payee account number and name must be non-empty and the amount must be set; the
        // amount's value, such as zero or a negative, is not checked here.
        if (StringUtils.isEmpty(paymentInfos.get(0).getIncomeAccNo())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("收款方账号不能为空", "PaymentChecker_2", "ebg-aqap-banks-boimc-dc", new Object[0]));
        }
        if (StringUtils.isEmpty(paymentInfos.get(0).getIncomeAccName())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("收款方户名不能为空", "PaymentChecker_3", "ebg-aqap-banks-boimc-dc", new Object[0]));
        }
        if (paymentInfos.get(0).getAmount() == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易金额不能为空", "PaymentChecker_4", "ebg-aqap-banks-boimc-dc", new Object[0]));
        }
    }
}

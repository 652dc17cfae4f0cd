/*
 * Contract for the routing step before payment: appendData writes the chosen implementations and
 * package key back onto the payment, and getBusiImplInfo exposes the route. Two default helpers
 * build route node text, one from the caller's method name and one from a localized payment
 * property label.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款前置处理：为每笔付款选择付款实现、查询实现和打包关键字
 */
public interface IPretreat extends IBankService {

    /**
     * 选择该笔付款的付款实现、查询实现和打包关键字，并写回付款信息
     */
    void appendData(PaymentInfo paymentInfo);

    /**
     * 该笔付款的路由结果
     */
    BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo);

    /**
     * 前置处理不向银行发送请求
     */
    EBBankPayResponse doBiz(BankPayRequest request);

    /**
     * Whether this pretreatment handles the given payment.
     */
    boolean match(PaymentInfo paymentInfo);

    /**
     * 调用者的方法名，用作路由节点
     */
    default String getMethodName() {
        // 0: getStackTrace, 1: this method, 2: the caller
        return Thread.currentThread().getStackTrace()[2].getMethodName();
    }

    /**
     * 付款属性的显示名称加 "="，例如 "urgent=" 为“是否加急=”
     * key 中的 "=" 先去掉，所以 "urgent" 与 "urgent=" 相同；未知的属性原样返回并加 "="
     */
    default String getPaymentPropertyTranslate(String key) {
        // replaceAll removes every "=", not just a trailing one, and a null key throws
        // NullPointerException.
        String property = key.replaceAll("=", "");
        String label;
        // Names are matched case-sensitively, so "Urgent" falls through to the default branch.
        switch (property) {
            case "batchSeqID":
                label = ResManager.loadKDString("批次流水号", "IPretreat_0", "ebg-aqap-business", new Object[0]);
                break;
            case "is2Merge":
                label = ResManager.loadKDString("是否并笔", "IPretreat_1", "ebg-aqap-business", new Object[0]);
                break;
            case "urgent":
                label = ResManager.loadKDString("是否加急", "IPretreat_2", "ebg-aqap-business", new Object[0]);
                break;
            case "useCn":
                label = ResManager.loadKDString("用途", "IPretreat_3", "ebg-aqap-business", new Object[0]);
                break;
            case "isIndividual":
                label = ResManager.loadKDString("是否对私", "IPretreat_4", "ebg-aqap-business", new Object[0]);
                break;
            case "subBizType":
                label = ResManager.loadKDString("子业务类型", "IPretreat_5", "ebg-aqap-business", new Object[0]);
                break;
            // Unknown names keep their text, so "currency=" comes back as "currency=".
            default:
                label = property;
        }
        // Example: "subBizType" returns the sub-business type label followed by "=".
        return label + "=";
    }
}

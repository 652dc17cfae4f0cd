package kd.ebg.aqap.business.payment.atomic;

/**
 * 标记接口：实现该接口的付款服务由银行原生支持联动支付
 */
public interface INativeLinkPayable {
}

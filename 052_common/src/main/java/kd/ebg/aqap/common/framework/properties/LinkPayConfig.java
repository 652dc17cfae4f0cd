package kd.ebg.aqap.common.framework.properties;

/**
 * 银行支持的联动支付方式
 */
public enum LinkPayConfig {
    /**
     * 先下拨再对外支付，两笔交易
     */
    ALLOCATION_AND_PAY,
    /**
     * 银行原生的联动支付，一笔交易
     */
    NATIVE_LINK_PAY
}

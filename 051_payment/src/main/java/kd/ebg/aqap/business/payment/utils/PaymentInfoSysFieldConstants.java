/*
 * Key names for payment system fields, such as those passed to PaymentInfoSysFiled.
 */
package kd.ebg.aqap.business.payment.utils;

/**
 * 付款信息系统字段的名称
 */
public final class PaymentInfoSysFieldConstants {

    /**
     * 发往银行的批次流水号
     */
    public static final String BANK_BATCH_SEQ_ID = "bankBatchSeqID";

    private PaymentInfoSysFieldConstants() {
    }
}

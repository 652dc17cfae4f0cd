/*
 * Gives a detail sequence ID; bank versions list implementations through getDetailSeqIDClasses.
 */
package kd.ebg.aqap.common.framework.atomic;

/**
 * 银行明细流水号生成
 */
public interface IBankDetailSeqIDCreator extends IBankService {
    String getBankDetailSeqID();
}

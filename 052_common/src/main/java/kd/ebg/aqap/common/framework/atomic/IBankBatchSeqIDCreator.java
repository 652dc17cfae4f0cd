/*
 * Gives a batch sequence ID; bank versions list implementations through getBatchSeqIDClasses.
 */
package kd.ebg.aqap.common.framework.atomic;

/**
 * 银行批次流水号生成
 */
public interface IBankBatchSeqIDCreator extends IBankService {
    String getBankBatchSeqID();
}

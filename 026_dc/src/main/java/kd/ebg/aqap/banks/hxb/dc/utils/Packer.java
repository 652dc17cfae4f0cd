/*
 * Builds batch and package numbers from the clock, and joins or splits a payment's bank detail
 * sequence id and explanation text through BizNoUtil.
 */
package kd.ebg.aqap.banks.hxb.dc.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 打包相关
 */
public class Packer {
    /**
     * 通过时间生成唯一的批次号
     */
    public static String createBatchIDByTime() {
        long currentTimeMillis = System.currentTimeMillis();
        // Drops the first two digits of the millisecond count, so a 13-digit value becomes an
        // 11-digit id.
        return Long.toString(currentTimeMillis).substring(2);
    }

    /**
     * 通过时间生成唯一的批次号
     */
    public static String createBatchIDByDate() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }
    /**
     * 为每个包构造格式化的4位顺序批号
     */
    public static String createClientPatchID(String batchID, int index) {
        String indexStr = "" + index;
        // Left-pads to four digits: batch B with index 7 gives B0007, while an index of five or
        // more digits is appended unpadded, so 12345 gives B12345.
        for (int i = 4 - indexStr.length(); i > 0; i--) {
            indexStr = "0" + indexStr;
        }
        return batchID + indexStr;
    }

    public static String getKDExp(PaymentInfo info) {
        // Runs before the sequence id is read, so the id passed to BizNoUtil reflects whatever
        // this call sets on the info.
        PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
        return BizNoUtil.cont(info.getBankDetailSeqId(), info.getExplanation());
    }


    public static String getKDExp(PaymentInfo info, String exp) {
        PaymentUtil.setKdFlagIDByBankDetailSeqID(info);
        return BizNoUtil.cont(info.getBankDetailSeqId(), exp);
    }

    public static String parseKDExp(String bankExp) {
        return BizNoUtil.getMsg(bankExp);
    }

    public static String parseKDDetailNo(String bankExp) {
        return BizNoUtil.getId(bankExp);
    }

}

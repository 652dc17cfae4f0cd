/*
 * Keeps one shared instance whose length table is filled in the constructor and only read
 * afterwards, so concurrent reads see a fixed map.
 */
package kd.ebg.aqap.banks.hsbl.dc.service.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 跨境付款的交易附言：整理为银行可接受的一行文本。
 * 换行和连续空白合并为一个空格，再按银行版本的长度上限截取（花旗 pain.001 的 RgltryRptg/Dtls/Inf 为 35 个字符）；
 * 没有登记上限的银行版本不截取。
 */
public class TransactionRemarksUtils {

    private static final TransactionRemarksUtils INSTANCE = new TransactionRemarksUtils();

    /** 银行版本 -> 附言最大长度 */
    private final Map<String, Integer> maxLengths = new HashMap<>(8);

    private TransactionRemarksUtils() {
        maxLengths.put("CITI_DC", 35);
    }

    public static TransactionRemarksUtils getInstance() {
        return INSTANCE;
    }

    /**
     * @param transactionRemarks 付款的交易附言
     * @param bankVersionID      银行版本
     * @return 整理后的附言；附言为 null 时为 ""
     */
    public String getTransactionRemark(String transactionRemarks, String bankVersionID) {
        if (transactionRemarks == null) {
            return "";
        }
        // Tabs and line breaks count as whitespace: "a\n  b " becomes "a b".
        String remark = transactionRemarks.replaceAll("\\s+", " ").trim();
        // The version is upper-cased before lookup, so citi_dc also matches; a null version means
        // no limit.
        Integer max = bankVersionID == null ? null : maxLengths.get(bankVersionID.toUpperCase());
        if (max != null && remark.length() > max) {
            remark = remark.substring(0, max);
        }
        return remark;
    }
}

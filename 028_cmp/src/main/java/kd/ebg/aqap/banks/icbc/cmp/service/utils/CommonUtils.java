/*
 * Helpers shared by the ICBC cash-management services. One checks an account's configured type
 * against the cash-pool category. The other cuts text to a byte budget in the message charset.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.utils;

import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;

/**
 * 工行现金管理版公共方法
 */
public class CommonUtils {

    /** 账户类别：实体现金池 */
    public static final String CASH_POOL = "cash_pool";

    /**
     * 账号的账户类别是否为实体现金池（现金池账户的可用余额另按 QFACCTMEAS 交易查询）
     */
    public static boolean isCashPoolAcnt(String accNo) {
        // The comparison ignores case, and it is made on the constant, so an account with no
        // configured type gives false instead of throwing.
        return CASH_POOL.equalsIgnoreCase(BankAcntPropertyConfig.getAccType(accNo));
    }

    /**
     * 按报文字符集截取，不超过 length 个汉字（即 2*length 个 GBK 字节），不截断汉字；null 时为 ""
     */
    public static String substringChinese(String str, int length) {
        if (str == null) {
            return "";
        }
        String charset = RequestContextUtils.getCharset();
        // The budget is two bytes per Chinese character: a length of 10 allows 20 bytes. GBK is
        // used when the request context gives no charset.
        return StringUtils.substringChinese(str, StringUtils.isEmpty(charset) ? "GBK" : charset, length * 2);
    }
}

/*
 * Decides whether a statement line is an ordinary transaction or an automatic upward or downward
 * transfer between accounts. It looks at the business type, a user code and the receipt text, and
 * compares the receipt text against values read from configured properties.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.detail;

import kd.ebg.aqap.common.constant.PropertiesConstants;

/**
 * 明细相关的工具类
 */
public class ICBC_CMP_DetailUtils {

    public static String getTransType(String busTypNo, String user, String receiptInfo) {
        String transType = "normal";
        // 业务种类为46且user为79时，根据回单信息判断上划/下拨
        if ("46".equalsIgnoreCase(busTypNo)) {
            if ("79".equalsIgnoreCase(user)) {
                // All comparisons ignore case. A receipt text that matches none of the five
                // configured values leaves the result at "normal", as does any other business type
                // or user code.
                if (PropertiesConstants.getValue("LINK_PAY").equalsIgnoreCase(receiptInfo)
                        || PropertiesConstants.getValue("MULTY_LINK_PAY").equalsIgnoreCase(receiptInfo)
                        || PropertiesConstants.getValue("DOWN").equalsIgnoreCase(receiptInfo)) {
                    transType = "autotransup";
                } else if (PropertiesConstants.getValue("COLLECTION").equalsIgnoreCase(receiptInfo)
                        || PropertiesConstants.getValue("REAL_TIME_COLLECTION").equalsIgnoreCase(receiptInfo)) {
                    transType = "autotransdown";// 归集
                }
            }
        }
        return transType;
    }
}

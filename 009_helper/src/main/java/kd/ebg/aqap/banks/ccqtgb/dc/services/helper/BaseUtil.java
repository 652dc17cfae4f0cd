package kd.ebg.aqap.banks.ccqtgb.dc.services.helper;

import java.math.BigDecimal;

import kd.ebg.aqap.common.core.utils.StringUtils;

/**
 * 报文取值的基础工具
 */
public class BaseUtil {

    private BaseUtil() {
    }

    /**
     * 把银行返回的金额文本转为 BigDecimal；去掉首尾空白和千分位逗号，文本为空时返回 null（银行未返回该金额）
     *
     * @param text 金额文本，如 "1,234.56"
     * @return 金额，文本为空时为 null
     * @throws NumberFormatException 文本不是数字时
     */
    public static BigDecimal getBigDecimal(String text) {
        if (StringUtils.isEmpty(text) || text.trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(text.trim().replace(",", ""));
    }
}

/*
 * Reads required child elements from bank reply XML parsed with JDOM, and converts cent strings to
 * yuan.
 */
package kd.ebg.aqap.common.framework.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.Element;

/**
 * 解析银行应答的工具
 */
public class ParserUtils {

    /**
     * 零，两位小数
     */
    public static final BigDecimal ZERO = new BigDecimal("0.00");

    private ParserUtils() {
    }

    /**
     * 必须存在的子节点的文本（去掉首尾空白，可以为空串）；父节点或子节点不存在时抛出业务异常
     */
    public static String checkUnNullableElement(Element parent, String childName) {
        // A child that is present but empty passes this check and yields an empty string.
        if (parent == null || parent.getChild(childName) == null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文缺少节点%s", "ParserUtils_0", "ebg-aqap-common", new Object[0]), childName));
        }
        return parent.getChildTextTrim(childName);
    }

    /**
     * 必须存在的子节点的文本（去掉首尾空白）；子节点不存在时抛出业务异常，异常信息带字段说明
     */
    public static String getUnNullElementTextValue(Element parent, String childName, String fieldDesc) {
        // Performs the same check as checkUnNullableElement. In the message, fieldDesc comes first
        // and childName goes inside the parentheses.
        if (parent == null || parent.getChild(childName) == null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文缺少%1$s(%2$s)", "ParserUtils_1", "ebg-aqap-common", new Object[0]), fieldDesc, childName));
        }
        return parent.getChildTextTrim(childName);
    }

    /**
     * 分转为元，例如 "123456" 转为 1234.56；空串或 null 返回 null，不是数字时抛出 NumberFormatException
     */
    public static BigDecimal convertCentStr2Yuan(String cent) {
        // The extra trim check makes whitespace-only input such as "  " return null as well.
        if (StringUtils.isEmpty(cent) || cent.trim().isEmpty()) {
            return null;
        }
        // movePointLeft keeps the digits exact: "-50" becomes -0.50 and "7" becomes 0.07.
        return new BigDecimal(cent.trim()).movePointLeft(2);
    }
}

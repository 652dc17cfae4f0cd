/*
 * Static input checks for bank payment data: non-empty strings with position details in the error,
 * money strings that must carry exactly two decimals, integers, and pattern checks for
 * account-style numbers and disallowed characters. Empty-value and amount failures throw
 * EBPreCheckException with localized text, while null objects and non-numeric integers throw
 * EBServiceException. Setting the system property testMode to true makes every pattern check
 * return true.
 */
package kd.ebg.aqap.common.utils;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.aqap.common.exception.EBPreCheckException;
import kd.ebg.aqap.common.exception.EBServiceException;

public class CheckUtil {

    private static final BigDecimal ZERO = new BigDecimal("0.00");

    private static final String ILLEAGE_WORD_REGEXT = "[.~!@#$%\\^\\+\\*&\\\\\\/\\?\\|:\\.{}()';=\"～！＠＃＄％＾＆＊（）＿－＋＝，．？／]";

    private static final String ILLEAGE_WORD_REG = "[.~!@#$%\\^\\+\\*&\\\\\\/\\?\\|:\\.{}';=\"～！＠＃＄％＾＆＊＿－＋＝，．？／]";

    /**
     * One or more word characters, with single hyphens only between them. For example "AB-12_3"
     * matches, while "-AB", "AB-" and "A--B" do not.
     */
    private static final String NUMBER_REG = "^\\w(\\w*-\\w+)*\\w*$";

    /**
     * Word characters only, at least one: "AB_12" matches, while "AB-12" and "" do not.
     */
    private static final String NUMBER_WORD = "^\\w+$";

    /**
     * 将字符串转化为BigDecimal，检查是否为空字符串、数字及精确度
     * 
     * @param str
     * @param name
     * @return
     */
    public static BigDecimal checkBigDecimal(String str, String name) {
        str = checkStringNotNull(str, name);
        // Uses the first dot in the trimmed text; the digits after it must number exactly two.
        int index = str.indexOf(".");
        if (-1 != index) {
            // For "12.345" the length is 6 and the dot is at 2, so 6-1-2 = 3 digits, which is too
            // precise. "12.3" gives 1, too coarse, and "12.30" gives 2 and passes.
            if (str.length() - 1 - index > 2) {
                throw new EBPreCheckException(String
                        .format(ResManager.loadKDString("非法输入:%1$s;%2$s", "CheckUtil_15", "ebg-aqap-common",
                            new Object[0]), str, name)
                        + String.format(ResManager.loadKDString(
                            "的值为%s,过于精确，而银企中间件只支持精确到小数点后两位的金额", "CheckUtil_16",
                            "ebg-aqap-common", new Object[0]), str));
            }
            if (str.length() - 1 - index < 2) {
                throw new EBPreCheckException(String
                        .format(ResManager.loadKDString("非法输入:%1$s;%2$s", "CheckUtil_15", "ebg-aqap-common",
                            new Object[0]), str, name)
                        + String.format(ResManager.loadKDString(
                            "的值为%s,精确度不够，银企中间件要求金额数据精确到小数点后两位", "CheckUtil_17",
                            "ebg-aqap-common", new Object[0]), str));
            }
            BigDecimal amount = null;
            // The text already has two decimals, so setScale does not change the value. A
            // non-numeric string such as "1a.00" fails in the BigDecimal constructor.
            try {
                // 精确到小数点后两位
                amount = new BigDecimal(str).setScale(2, BigDecimal.ROUND_DOWN);
            } catch (Throwable t) {
                throw new EBPreCheckException(String
                        .format(ResManager.loadKDString("非法输入:%1$s;%2$s的值不是数字", "CheckUtil_18", "ebg-aqap-common",
                            new Object[0]), str, name),
                    t);
            }

            return amount;
        } else {
            // A value with no dot, such as "12", is rejected as not precise enough rather than
            // read as 12.00.
            throw new EBPreCheckException(String
                    .format(ResManager.loadKDString("非法输入:%1$s;%2$s", "CheckUtil_15", "ebg-aqap-common", new Object[0]),
                        str, name)
                    + String.format(ResManager
                            .loadKDString("的值为%s,精确度不够，银企中间件要求金额数据精确到小数点后两位", "CheckUtil_17", "ebg-aqap-common", new Object[0]),
                        str));

        }
    }

    /**
     * 检查字符串不能为空
     * 
     * @param str
     * @param parentName
     * @param num
     * @return
     */
    public static String checkStringNotNull(String str, String name, String parentName, int num) {
        StringBuilder sb = new StringBuilder();
        // A negative num leaves out the ordinal. Otherwise num is zero-based, so num 0 puts the
        // first-item label (第1笔) before the quoted parent name.
        if (num >= 0) {
            sb.append(ResManager.loadKDString("第", "CheckUtil_5", "ebg-aqap-common", new Object[0]));
            sb.append(num + 1);
            sb.append(ResManager.loadKDString("笔", "CheckUtil_6", "ebg-aqap-common", new Object[0]));
        }
        sb.append("'");
        sb.append(parentName);
        sb.append("'");
        String position = sb.toString();
        return checkStringNotNull(str, name, position);
    }

    /**
     * 检查字符串不为空，并且在异常信息中提供指定位置信息
     * 
     * @param str
     * @param name
     * @param position
     * @return
     */
    private static String checkStringNotNull(String str, String name, String position) {
        // On success the trimmed text is returned, so callers get the value without surrounding
        // spaces.
        if (StringUtils.isEmpty(str)) {
            throw new EBPreCheckException(String
                    .format(ResManager.loadKDString("非法输入:'%s", "CheckUtil_19", "ebg-aqap-common", new Object[0]), str)
                    + String.format(ResManager.loadKDString("' ; 在%s", "CheckUtil_20", "ebg-aqap-common", new Object[0]),
                        position)
                    + String.format(
                        ResManager.loadKDString("中,'%s'的值为空", "CheckUtil_21", "ebg-aqap-common", new Object[0]),
                        name));
        }
        return str.trim();
    }

    /**
     * 检查字符串不为空
     * 
     * @param str
     * @param name
     * @return
     */
    private static String checkStringNotNull(String str, String name) {
        if (StringUtils.isEmpty(str)) {
            throw new EBPreCheckException(
                    String.format(ResManager.loadKDString("非法输入:'%1$s' ;  %2$s的值为空", "CheckUtil_22", "ebg-aqap-common",
                        new Object[0]), str, name));
        }
        return str.trim();
    }

    private static boolean isTestMode() {
        // Read on every call, so the property can be switched at runtime.
        return System.getProperty("testMode", "false").equalsIgnoreCase("true");
    }

    /**
     * 检查包含"_"、"-"和字母、数字的银行账号、合同号等
     * 
     * @param str
     * @return
     */
    public static boolean checkNumber(String str) {
        if (isTestMode()) {
            return true;
        }
        // Zero-width spaces (U+200B) are removed before matching, so text carrying them can still
        // pass.
        return str.replaceAll("\u200B", "").matches(NUMBER_REG);
    }

    public static Object checkObjectNotNull(Object object, String name) {
        // Thrown as EBServiceException rather than the pre-check exception that the string checks
        // use.
        if (Objects.isNull(object)) {
            throw new EBServiceException(
                    String.format(ResManager.loadKDString("非法输入：%s", "CheckUtil_23", "ebg-aqap-common", new Object[0]), object)
                            + String.format(ResManager.loadKDString("的值%s为空", "CheckUtil_24", "ebg-aqap-common", new Object[0]),
                                name));
        }
        return object;
    }

    /**
     * 检查字符串是否为非法字符（含括号及全角字符）
     * 
     * @param str
     * @return
     */
    public static boolean checkIlleageWordsExt(String str) {
        if (isTestMode()) {
            return true;
        }
        // Returns false when the string contains any listed character anywhere.
        return !Pattern.compile(ILLEAGE_WORD_REGEXT).matcher(str).find();
    }

    /**
     * 含字母与数字
     * 
     * @param str
     * @return
     */
    public static boolean checkNumberWord(String str) {
        if (isTestMode()) {
            return true;
        }
        return str.matches(NUMBER_WORD);
    }

    /**
     * 检查字符串是否为非法字符（含全角字符，不含括号）
     * 
     * @param str
     * @return
     */
    public static boolean checkIlleageWords(String str) {
        if (isTestMode()) {
            return true;
        }
        // Same rule as checkIlleageWordsExt, but parentheses are not in this
        // character set.
        return !Pattern.compile(ILLEAGE_WORD_REG).matcher(str).find();
    }

    /**
     * 将字符串转化为int，检查空字符串及数字
     * 
     * @param str
     * @return
     */
    public static int checkInt(String str, String name) {
        str = checkStringNotNull(str, name);
        try {
            // Parses the trimmed text. Values such as "1.0", or numbers beyond the int range,
            // raise NumberFormatException, which is rethrown as EBServiceException.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new EBServiceException(String
                    .format(ResManager.loadKDString("非法输入：%1$s;%2$s的值不是数字", "CheckUtil_25", "ebg-aqap-common",
                        new Object[0]), str, name),
                e);
        }
    }

    public static String formatStringMaybeNull(String str) {
        // Never returns null: null or empty input becomes "".
        if (StringUtils.isEmpty(str)) {
            return "";
        }
        return str.trim();
    }
}

package kd.ebg.aqap.common.utils;

/**
 * 字符串工具类
 */
public class StrUtil {

    /**
     * Null or "" only; whitespace is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null, "" and whitespace-only text are blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 去掉首尾空白，null 返回 ""
     */
    public static String trim(String str) {
        // Unlike isEmpty and isBlank, null becomes "", so callers can use the result without a
        // null check.
        return str == null ? "" : str.trim();
    }

    /**
     * 用分隔符连接，null 和空串跳过
     * For example join(" ", "E01", null, "failed") gives "E01 failed".
     */
    public static String join(String separator, String... strs) {
        StringBuilder sb = new StringBuilder();
        // A null array gives "".
        if (strs != null) {
            for (String str : strs) {
                // Only null and "" are skipped; whitespace-only strings are kept.
                if (isEmpty(str)) {
                    continue;
                }
                // The separator goes only between kept values, so skipped ones leave no doubled or
                // trailing separator.
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(str);
            }
        }
        return sb.toString();
    }
}

// Stand-in for the hosting platform's class kd.bos.util.StringUtils,
// written for this project (not the platform's code).
package kd.bos.util;

/**
 * String checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "" (a blank string is not empty). */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

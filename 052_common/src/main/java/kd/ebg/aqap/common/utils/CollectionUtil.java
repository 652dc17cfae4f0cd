/*
 * Null-tolerant emptiness checks for any Collection, so callers need not test for null before
 * calling isEmpty.
 */
package kd.ebg.aqap.common.utils;

import java.util.Collection;

/**
 * 集合工具
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * null 或没有元素
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}

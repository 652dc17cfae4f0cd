package kd.ebg.aqap.common.utils;

/**
 * 取 @Value 的配置值
 * 配置取自系统属性，写法为 "${key}" 或带默认值的 "${key:default}"，也可以直接写 key
 */
public class PropertiesUtils {

    /**
     * Returns the value converted to type (String, int, long or boolean and their wrappers), or
     * null when the key is not set and has no default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(String key, Class<T> type) {
        String name = key.trim();
        String defaultValue = null;
        // Only a whole "${...}" is unwrapped; a plain key such as "bank.timeout" is looked up as
        // written and has no default.
        if (name.startsWith("${") && name.endsWith("}")) {
            name = name.substring(2, name.length() - 1);
            // The first colon splits, so "${a:b:c}" gives key "a" and default "b:c".
            int colon = name.indexOf(':');
            if (colon >= 0) {
                defaultValue = name.substring(colon + 1);
                name = name.substring(0, colon);
            }
        }
        String value = System.getProperty(name, defaultValue);
        if (value == null) {
            return null;
        }
        // A value that is not a number throws NumberFormatException.
        if (type == int.class || type == Integer.class) {
            return (T) Integer.valueOf(value.trim());
        }
        if (type == long.class || type == Long.class) {
            return (T) Long.valueOf(value.trim());
        }
        // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
        // false rather than an error.
        if (type == boolean.class || type == Boolean.class) {
            return (T) Boolean.valueOf(value.trim());
        }
        return (T) value;
    }
}

package kd.ebg.aqap.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON 工具类（fastjson）
 * java.time.LocalDateTime is written as ISO text such as "2024-03-05T14:25:01.123" and read back
 * to the same value.
 */
public class JsonUtil {

    /**
     * Output uses fastjson's defaults; nothing here sets features or date formats.
     */
    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}

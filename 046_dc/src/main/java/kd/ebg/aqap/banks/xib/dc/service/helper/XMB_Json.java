/*
 * Reads string fields from parsed bank replies, trimming each value. A missing or JSON-null field
 * comes back as null, which blank then turns into an empty string.
 */
package kd.ebg.aqap.banks.xib.dc.service.helper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 厦门国际银行 JSON 应答的取值
 */
public final class XMB_Json {

    private XMB_Json() {
    }

    /**
     * 字段的文本（去掉首尾空白），没有该字段或为 null 时返回 null
     */
    public static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString().trim();
    }

    /**
     * null 作空串
     */
    public static String blank(String value) {
        return value == null ? "" : value;
    }
}

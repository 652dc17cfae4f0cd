package kd.ebg.aqap.banks.pab.opa.sign.util;

/**
 * 签名报文的字符串工具
 */
public class StringTool {

    /**
     * 用 fill 把 src 补足到 length 位：left 为 true 时补在左边，否则补在右边；已够长时原样返回
     */
    public static String fillChar(String src, char fill, int length, boolean left) {
        String value = src == null ? "" : src;
        if (value.length() >= length) {
            return value;
        }
        // e.g. fillChar("12", '0', 5, true) gives "00012", and with left false "12000". A null src
        // is padded from empty.
        StringBuilder padding = new StringBuilder(length);
        for (int i = value.length(); i < length; i++) {
            padding.append(fill);
        }
        return left ? padding + value : value + padding;
    }
}

package kd.ebg.aqap.banks.cdb.dc.utils;

/**
 * 报文文本的通用处理
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 把 XML 报文压成一行：去掉回车、换行、制表等控制符以及标签之间的缩进空白，再去掉首尾空白。
     * 标签内的文本（含其中的空格）保持不变，所以签名覆盖的就是压缩后的报文内容。
     *
     * @param xml 明文报文
     * @return 压缩后的报文，入参为 null 时返回 null
     */
    public static String xmlToStrTrim(String xml) {
        if (xml == null) {
            return null;
        }
        String str = xml.replaceAll("[\\r\\n\\t\\f\\x0B]", "");
        str = str.replaceAll(">\\s+<", "><");
        return str.trim();
    }
}

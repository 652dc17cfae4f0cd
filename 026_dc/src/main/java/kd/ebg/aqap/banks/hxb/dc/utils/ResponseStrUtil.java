package kd.ebg.aqap.banks.hxb.dc.utils;

/**
 * 银行应答报文的预处理
 */
public class ResponseStrUtil {

    /**
     * 报文结束标志
     */
    private static final String END_FLAG = "@@@@";

    private ResponseStrUtil() {
    }

    /**
     * 整理前置机返回的原始应答，使之成为 "返回码#域1#域2#...#@@@@" 的形式再交给调用方按 '#' 切分：
     * 去掉回车、换行、制表符和空字符（socket 读取时可能带出的填充），去掉首尾空白，
     * 结束标志 "@@@@" 之后的内容丢弃。结束标志本身保留，调用方按位置跳过或过滤它。
     * null 得到空串，调用方据此报告应答为空。
     *
     * @param responseStr 原始应答
     * @return 整理后的应答
     */
    public static String process(String responseStr) {
        if (responseStr == null) {
            return "";
        }
        String str = responseStr.replaceAll("[\\r\\n\\t\\u0000]", "").trim();
        int end = str.indexOf(END_FLAG);
        if (end >= 0) {
            str = str.substring(0, end + END_FLAG.length());
        }
        return str;
    }
}

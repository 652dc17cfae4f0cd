/*
 * Packs an id in front of a message body with a separator, and splits such a combined string back
 * into id and body. cont writes id + sep + body, with "_KD_" as the default separator. getId and
 * getMsg look for the first occurrence of the separator and take the text before or after it.
 * getId also has a fallback for strings that carry only the "KD_" prefix written by prefix_cont.
 * The NullAsBlank variants turn a null or empty result into "".
 */
package kd.ebg.aqap.common.core.utils;

public class BizNoUtil {

    public static final String EB_SEP = "_KD_";
    public static final String PREFIX = "KD_";

    /**
     * id拼接后添加到报文中
     * @param id 唯一id
     * @param srcMsg 原始报文
     * @return 拼接结果
     */
    public static String cont(String id, String srcMsg) {
        return cont(id, EB_SEP, srcMsg);
    }

    public static String cont(String id, String sep, String srcMsg) {
        return id + sep + srcMsg;
    }

    public static String prefix_cont(String id) {
        return PREFIX + id;
    }

    /**
     * 从报文中获取id
     * @param msg
     * @return
     */
    public static String getId(String msg) {
        return getId(EB_SEP, msg);
    }

    public static String getId(String sep, String msg) {

        if (StringUtils.isEmpty(msg)) {
            return null;
        }

        int preIndex = msg.indexOf(PREFIX);
        int index = msg.indexOf(sep);
        // The test is index > 0 rather than >= 0, so a separator at position 0 never gives an
        // empty id. For example, "_KD_body" gives index 0, fails both branches, and returns null.
        // "abc_KD_body" gives "abc".
        if (index > 0) {
            return msg.substring(0, index);
        } else if (index == -1 && preIndex > -1) {
            return msg.substring(preIndex + PREFIX.length());
        } else {
            return null;
        }
    }

    public static String getIdNullAsBlank(String msg) {
        return getIdNullAsBlank(EB_SEP, msg);
    }

    public static String getIdNullAsBlank(String sep, String msg) {
        // Both a null and an empty id from getId end up as "".
        String id = getId(sep, msg);
        if (StringUtils.isEmpty(id)) {
            id = "";
        }
        return id;
    }

    /**
     * 从报文中获取真实内容
     * @param msg
     * @return
     */
    public static String getMsg(String msg) {
        return getMsg(EB_SEP, msg);
    }

    public static String getMsgNullAsBlank(String msg) {
        String retMsg = getMsg(EB_SEP, msg);
        if (StringUtils.isEmpty(retMsg)) {
            retMsg = "";
        }
        return retMsg;
    }

    public static String getMsgNullAsBlank(String sep, String msg) {
        String retMsg = getMsg(sep, msg);
        if (StringUtils.isEmpty(retMsg)) {
            retMsg = "";
        }
        return retMsg;
    }

    public static String getMsg(String sep, String msg) {

        if (StringUtils.isEmpty(msg)) {
            return null;
        }

        int sepIndex = msg.indexOf(sep);
        // This follows the same position rule as getId: "abc_KD_body" yields "body". A separator
        // at index 0, or no separator, returns the whole message unchanged.
        if (sepIndex > 0) {
            return msg.substring(sepIndex + sep.length());
        } else {
            return msg;
        }
    }

}

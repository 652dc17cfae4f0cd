/*
 * Frames messages for the bank. Outgoing XML gets a declaration naming the login charset, or GBK
 * when none is set. Incoming text is cut to start at its first '<', and empty or non-XML responses
 * are rejected with a service exception.
 */
package kd.ebg.aqap.banks.xtb.dc.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

/**
 * 邢台银行报文的收发格式
 * 请求：XML 声明 + ap 报文（不带声明），经 TCP 发送，发送完关闭输出；应答：前置机返回的 XML 之前可能带有长度等报文头
 */
public class TCommon {

    private TCommon() {
    }

    /**
     * 给不带声明的 ap 报文补上 XML 声明（编码为银行登录的字符集，未配置时为 GBK）
     */
    public static String createCommonMsg(String xml) {
        String charset = RequestContextUtils.getCharset();
        if (StringUtils.isEmpty(charset)) {
            // An empty charset setting falls back to GBK, so the declaration always names an
            // encoding.
            charset = "GBK";
        }
        // A null body yields only the declaration, and surrounding whitespace is trimmed so the ap
        // element follows the declaration directly.
        return "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>" + (xml == null ? "" : xml.trim());
    }

    /**
     * 取应答中的 XML：去掉第一个 '<' 之前的内容（长度头等）和首尾空白
     */
    public static String parseRecvMsg(String recvMsg) {
        // A response of only whitespace is treated the same as an empty one.
        if (StringUtils.isEmpty(recvMsg) || StringUtils.isEmpty(recvMsg.trim())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空", "TCommon_0", "ebg-aqap-banks-xtb-dc"));
        }
        int start = recvMsg.indexOf('<');
        if (start < 0) {
            // Only the first 50 characters of a non-XML response go into the error message.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文不是XML格式：%s", "TCommon_1",
                    "ebg-aqap-banks-xtb-dc"), recvMsg.length() > 50 ? recvMsg.substring(0, 50) : recvMsg));
        }
        // Keeps everything from the first '<', so a length prefix such as digits before the XML is
        // dropped.
        return recvMsg.substring(start).trim();
    }
}

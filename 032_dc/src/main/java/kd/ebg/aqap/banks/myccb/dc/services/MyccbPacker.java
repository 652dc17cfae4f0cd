/*
 * Builds the bank's request messages. createCommonHead makes the ap root with a filled head and an
 * empty body for each trade to fill in. createCommonMsg then turns the root into text in the
 * front-end charset and puts the byte length in front.
 */
package kd.ebg.aqap.banks.myccb.dc.services;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 绵阳商业银行直联报文组装
 * 请求为 &lt;ap&gt;&lt;head/&gt;&lt;body/&gt;&lt;/ap&gt;，发送时前加 10 位左补零的报文字节长度（按前置机字符集计）
 */
public class MyccbPacker {

    /**
     * 报文长度头的位数
     */
    public static final int LENGTH_HEAD = 10;

    /**
     * 公共报文头，body 节点随之创建，由各交易填写
     *
     * @param trCode   交易码，如 200108
     * @param reqNo    请求流水号
     * @param fileFlag 是否随交易上传文件：0 否，1 是
     */
    public static Element createCommonHead(String trCode, String reqNo, String fileFlag) {
        // One timestamp feeds both tr_acdt and tr_time, so the date and the time always come from
        // the same instant.
        LocalDateTime now = LocalDateTime.now();
        Element ap = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(ap, "head");
        JDomUtils.addChild(head, "tr_code", trCode);
        JDomUtils.addChild(head, "req_no", reqNo);
        JDomUtils.addChild(head, "tr_acdt", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(head, "tr_time", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        JDomUtils.addChild(head, "file_flag", fileFlag);
        JDomUtils.addChild(ap, "body");
        return ap;
    }

    /**
     * 报文转为字符串并加长度头
     */
    public static String createCommonMsg(Element ap) {
        String encoding = RequestContextUtils.getCharset();
        String xml = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        return createCommonMsg(xml, encoding);
    }

    /**
     * 加长度头：长度为报文按字符集编码后的字节数
     */
    public static String createCommonMsg(String xml, String encoding) {
        // The length counts encoded bytes, not characters: text with two Chinese and ten ASCII
        // characters is 14 bytes in GBK, which gives the header 0000000014. A null or empty
        // charset falls back to GBK.
        Charset charset = encoding == null || encoding.isEmpty() ? Charset.forName("GBK") : Charset.forName(encoding);
        int length = xml.getBytes(charset).length;
        return String.format("%0" + LENGTH_HEAD + "d", length) + xml;
    }
}

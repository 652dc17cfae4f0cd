/*
 * Builds outgoing requests in two calls. createABCRoot4New starts the ap element with the common
 * children, callers append their business elements, and covert2ABCMessage serializes the tree and
 * prepends the plain-text header. For example, a 345-byte body gets flag 0 plus 000345, giving
 * 0000345 followed by the XML.
 */
package kd.ebg.aqap.banks.abc.dc.service;

import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 农行直联请求报文：根节点 ap 下先是公共部分（交易码 CCTransCode、请求流水号 ReqSeqNo、请求日期 ReqDate、请求时间 ReqTime），
 * 再由各交易加入 Cmp、Corp 等业务部分。发送时在 XML 前加报文头：1位加密标志（0 明文）+ 6位报文长度（XML 按请求字符集的字节数，左补0）。
 */
public class ABC_DC_Packer {

    /** 加密标志：明文 */
    public static final String PLAIN_FLAG = "0";

    /** 报文长度位数 */
    public static final int LENGTH_DIGITS = 6;

    private ABC_DC_Packer() {
    }

    /**
     * 带公共部分的请求根节点
     *
     * @param transCode 交易码，如 CFLC01
     * @param reqSeqNo  请求流水号，每个请求唯一
     */
    public static Element createABCRoot4New(String transCode, String reqSeqNo) {
        // A single timestamp keeps ReqDate and ReqTime consistent with each other.
        LocalDateTime now = LocalDateTime.now();
        Element root = new Element("ap");
        JDomUtils.addChild(root, "CCTransCode", transCode);
        JDomUtils.addChild(root, "ReqSeqNo", reqSeqNo);
        JDomUtils.addChild(root, "ReqDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(root, "ReqTime", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        return root;
    }

    /**
     * 发送给银行的报文：加密标志 + 6位长度 + 不带声明的 XML
     */
    public static String covert2ABCMessage(Element root) {
        // The same charset serializes the XML and measures it, so the header counts bytes in that
        // encoding; in GBK one Chinese character counts as two bytes.
        String charset = RequestContextUtils.getCharset();
        // No declaration: the length header already tells the bank where the body ends.
        String xml = JDomUtils.root2StringWithoutXMLDeclaration(root, charset);
        try {
            int length = xml.getBytes(charset).length;
            String len = String.valueOf(length);
            // Six digits cap the body at 999999 bytes, so a body of 1000000 bytes or more throws
            // rather than being sent with a wrong length.
            if (len.length() > LENGTH_DIGITS) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("报文过长：%s字节",
                        "ABC_DC_Packer_0", "ebg-aqap-banks-abc-dc", new Object[0]), len));
            }
            StringBuilder sb = new StringBuilder(PLAIN_FLAG);
            // Left-pads the length with zeros to six digits, so 345 becomes 000345.
            for (int i = len.length(); i < LENGTH_DIGITS; i++) {
                sb.append('0');
            }
            return sb.append(len).append(xml).toString();
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}

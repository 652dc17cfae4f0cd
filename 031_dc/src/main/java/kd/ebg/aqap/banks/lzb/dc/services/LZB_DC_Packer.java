/*
 * Builds the outgoing request message that every transaction here shares. createCommonHead makes
 * the ap root with a filled head and an empty body, each caller adds its own fields under body,
 * and createCommonMsg serializes the tree and puts the byte length in front. The customer number,
 * the test account date and the charset all come from the current request context, so these calls
 * need a bank request context to be set up.
 */
package kd.ebg.aqap.banks.lzb.dc.services;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.LZBDcMetaDataImpl;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 兰州银行请求报文组装
 * 报文为 "8位长度头 + XML"，长度为 XML 按报文字符集的字节数（左补0）；XML 根节点为 ap，下含 head、body。
 */
public class LZB_DC_Packer {

    /** 长度头位数 */
    public static final int LENGTH_HEAD_SIZE = 8;

    /**
     * 组装 ap 根节点及公共报文头，并挂上空的 body 供各交易填写
     *
     * @param trCode   交易码
     * @param reqNo    请求流水号
     * @param fileFlag 文件标志：0 无文件，1 数据在文件中
     */
    public static Element createCommonHead(String trCode, String reqNo, String fileFlag) {
        Element ap = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(ap, "head");
        Date now = new Date();
        JDomUtils.addChild(head, "tr_code", trCode); // 交易码
        // A missing customer number becomes an empty element, not a null text, so the head keeps
        // the same nine fields in the same order.
        JDomUtils.addChild(head, "corp_no", nullAsBlank(RequestContextUtils.getBankParameterValue(LZBDcMetaDataImpl.CORP_NO))); // 客户号
        JDomUtils.addChild(head, "req_no", nullAsBlank(reqNo)); // 请求流水号
        JDomUtils.addChild(head, "serial_no", ""); // 银行流水号，请求时为空
        // Uses the configured test date when there is one, so tr_acdt can differ from the local
        // date while tr_time always follows the local clock.
        JDomUtils.addChild(head, "tr_acdt", getAccountDate()); // 交易日期
        JDomUtils.addChild(head, "tr_time", DateTimeUtils.format(now, "HHmmss")); // 交易时间
        JDomUtils.addChild(head, "channel", "5"); // 渠道：银企直连
        JDomUtils.addChild(head, "file_flag", nullAsBlank(fileFlag)); // 文件标志
        JDomUtils.addChild(head, "reserved", ""); // 保留
        JDomUtils.addChild(ap, "body");
        return ap;
    }

    /**
     * 会计日期：配置了银行测试系统日期（signDate4Test）时取它，否则为当天
     */
    public static String getAccountDate() {
        String testDate = RequestContextUtils.getBankParameterValue(LZBDcMetaDataImpl.SIGNDATE4TEST);
        if (!StringUtils.isEmpty(testDate)) {
            return testDate.trim();
        }
        return DateTimeUtils.format(new Date(), "yyyyMMdd");
    }

    /**
     * 把 ap 报文转为发送给银行的报文：加上 XML 声明与8位长度头
     */
    public static String createCommonMsg(Element ap) {
        String charset = RequestContextUtils.getCharset();
        String xml = JDomUtils.root2String(ap, charset);
        int length;
        try {
            // The header counts bytes in the message charset, not Java chars: in a charset that
            // takes two bytes per Chinese character, ten such characters add 20 to the length.
            length = xml.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的报文字符集：%s",
                    "LZB_DC_Packer_0", "ebg-aqap-banks-lzb-dc"), charset), e);
        }
        String lengthHead = String.valueOf(length);
        // Eight digits hold at most 99999999 bytes; a nine-digit length cannot fit, so the message
        // is refused rather than sent with a wrong header.
        if (lengthHead.length() > LENGTH_HEAD_SIZE) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("报文过长，长度为%s字节",
                    "LZB_DC_Packer_1", "ebg-aqap-banks-lzb-dc"), lengthHead));
        }
        StringBuilder msg = new StringBuilder(LENGTH_HEAD_SIZE + xml.length());
        // Pads the length on the left with zeros to eight digits, e.g. a 345-byte XML gets the
        // header 00000345 followed by the XML.
        for (int i = lengthHead.length(); i < LENGTH_HEAD_SIZE; i++) {
            msg.append('0');
        }
        return msg.append(lengthHead).append(xml).toString();
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }
}

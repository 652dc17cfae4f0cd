/*
 * Builds the parts shared by every request to this bank: the header line from the login
 * parameters, the length prefix, and XML text escaping. Callers build the header, then append
 * their XML body and signature. The length is computed over that whole string and put in front, so
 * it must be taken last. Header and length both read the current request context.
 */
package kd.ebg.aqap.banks.czccb.dc.service;

import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.CzccbDcMetaDataImpl;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

/**
 * 沧州银行请求报文的公共部分。
 * 一个请求为：5 位报文长度 + 报文头 + XML 报文体 + 签名；报文头是以 "|" 分隔、以 "#" 结尾的一行
 * （交易码|企业客户号|企业用户编号|证件类型|证件号|请求流水号|请求时间#），与银行应答头
 * （应答码|应答信息#，由 Parser.parseResponse 读取）的写法相同。
 */
public class Packer {

    /**
     * 报文长度字段的位数，与应答报文中 Parser.parseResponse 跳过的长度相同
     */
    public static final int LENGTH_DIGITS = 5;

    /**
     * Only static helpers; never instantiated.
     */
    private Packer() {
    }

    /**
     * 报文头：交易码与登录配置中的企业客户号、企业用户编号、证件类型、证件号，加本次请求流水号和时间
     *
     * @param tranCode 交易码，如 CBE010102 历史明细查询
     * @return 以 "#" 结尾的报文头
     */
    public static String createHeadMessage(String tranCode) {
        StringBuilder head = new StringBuilder();
        head.append(tranCode).append('|');
        // A login parameter that is not set becomes an empty field, so the header always has seven
        // fields and six "|" separators.
        head.append(nullAsBlank(RequestContextUtils.getBankParameterValue(CzccbDcMetaDataImpl.customerId))).append('|');
        head.append(nullAsBlank(RequestContextUtils.getBankParameterValue(CzccbDcMetaDataImpl.user_id))).append('|');
        head.append(nullAsBlank(RequestContextUtils.getBankParameterValue(CzccbDcMetaDataImpl.certType))).append('|');
        head.append(nullAsBlank(RequestContextUtils.getBankParameterValue(CzccbDcMetaDataImpl.certNo))).append('|');
        // A new serial on every call, so two headers built for the same transaction differ.
        head.append(Sequence.gen18Sequence()).append('|');
        // Fourteen characters of local time, year through second, with no separators.
        head.append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        head.append('#');
        return head.toString();
    }

    /**
     * 报文长度：报文按通讯字符集编码后的字节数，左补 0 到 5 位
     *
     * @param reqMsg 报文头 + 报文体 + 签名
     * @return 5 位长度
     */
    public static String getLength(String reqMsg) {
        String charset = RequestContextUtils.getCharset();
        // Without a configured charset, bytes are counted in GBK. There a Chinese character counts
        // 2, so 4 ASCII letters plus 6 Chinese characters count 16.
        if (StringUtils.isEmpty(charset)) {
            charset = "GBK";
        }
        int length;
        try {
            length = reqMsg.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的字符集：%s", "Packer_0",
                    "ebg-aqap-banks-czccb-dc", new Object[0]), charset), e);
        }
        String strLen = String.valueOf(length);
        // Five digits allow at most 99999 bytes; a 100000-byte message has a six-digit length and
        // is rejected, not truncated.
        if (strLen.length() > LENGTH_DIGITS) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("报文长度%s超过5位长度字段的上限", "Packer_1",
                    "ebg-aqap-banks-czccb-dc", new Object[0]), strLen));
        }
        StringBuilder sb = new StringBuilder(LENGTH_DIGITS);
        // Left-pads with zeros: a length of 873 becomes "00873".
        for (int i = strLen.length(); i < LENGTH_DIGITS; i++) {
            sb.append('0');
        }
        return sb.append(strLen).toString();
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    /**
     * Escapes the five XML special characters so a value can sit in element text: "A&B" becomes
     * "A&amp;B". Null stays null.
     */
    public static String xmlText(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

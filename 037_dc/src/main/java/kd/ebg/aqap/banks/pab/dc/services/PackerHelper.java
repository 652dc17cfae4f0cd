/*
 * Builds the request message for the bank link: a fixed-width text header of twenty fields,
 * followed by the XML body. createReqMsgWithHead appends the header fields in a fixed order. Each
 * goes through addFomatedField (space-padded) or addFomatedFieldNumber ('0'-padded), which hand
 * off to a formatLen4 method that wraps StringFormater.formatLen with the request charset. The
 * widths add up to 222 and mirror the offsets ParserHelper reads from responses, so a change to a
 * field's width or position has to be made in both places. The charset, enterprise code and
 * operator code are read from RequestContextUtils, so a request context must exist before calling.
 */
package kd.ebg.aqap.banks.pab.dc.services;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.services.utils.EncodingUtil;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class PackerHelper
{
    /**
     * Shortcut for a single-page request: it passes pageNum 0, which sends continuation flag "0"
     * and a request count of 0.
     */
    public static String createReqMsgWithHead(String reqNo, String tradeCode, String xmlStr)
    {
        return createReqMsgWithHead(reqNo, tradeCode, xmlStr, 0);
    }

    public static String createReqMsgWithHead(String reqNo, String tradeCode, String xmlStr, int pageNum)
    {
        StringBuilder sb = new StringBuilder();
        // 报文类别编号
        addFomatedField(sb, ResManager.loadKDString("报文类别编号", "PackerHelper_0", "ebg-aqap-banks-pab-dc", new Object[0]), "A00101", 6);
        // The encoding field holds the two-character code that SzdbNewMessageUtil derives from the
        // request charset, the same charset used to measure the body and pad every field.
        addFomatedField(sb, ResManager.loadKDString("报文编码", "PackerHelper_1", "ebg-aqap-banks-pab-dc", new Object[0]), SzdbNewMessageUtil.getCharsetParameterValue(RequestContextUtils.getCharset()), 2);
        // 报文发送协议
        addFomatedField(sb, ResManager.loadKDString("报文发送协议", "PackerHelper_2", "ebg-aqap-banks-pab-dc", new Object[0]), "01", 2);
        // 企业银企直连标准代码
        addFomatedField(sb, ResManager.loadKDString("企业银企直连标准代码", "PackerHelper_3", "ebg-aqap-banks-pab-dc", new Object[0]), RequestContextUtils.getBankParameterValue("EnterpriseCode"), 20);
        // The length field counts bytes of the body in the request charset, not Java characters:
        // four ASCII letters plus three Chinese characters are 7 chars but 13 bytes in UTF-8, so
        // "13" is written, padded with '0' to ten places.
        int xmlLeng = EncodingUtil.encode(xmlStr, RequestContextUtils.getCharset()).length;
        addFomatedFieldNumber(sb, ResManager.loadKDString("接收报文长度", "PackerHelper_4", "ebg-aqap-banks-pab-dc", new Object[0]), String.valueOf(xmlLeng), 10);
        addFomatedField(sb, ResManager.loadKDString("交易码", "PackerHelper_5", "ebg-aqap-banks-pab-dc", new Object[0]), tradeCode, 6);
        addFomatedField(sb, ResManager.loadKDString("操作员代码", "PackerHelper_6", "ebg-aqap-banks-pab-dc", new Object[0]), RequestContextUtils.getBankParameterValue("OperatorCode"), 5);
        addFomatedField(sb, ResManager.loadKDString("服务类型", "PackerHelper_7", "ebg-aqap-banks-pab-dc", new Object[0]), "01", 2);
        addFomatedField(sb, ResManager.loadKDString("交易日期", "PackerHelper_8", "ebg-aqap-banks-pab-dc", new Object[0]), DateTimeUtils.format(new Date(), "yyyyMMdd"), 8);
        addFomatedField(sb, ResManager.loadKDString("交易时间", "PackerHelper_9", "ebg-aqap-banks-pab-dc", new Object[0]), DateTimeUtils.format(new Date(), "HHmmss"), 6);
        addFomatedField(sb, ResManager.loadKDString("请求方系统流水号", "PackerHelper_10", "ebg-aqap-banks-pab-dc", new Object[0]), reqNo, 20);
        // Return code and description are the fields ParserHelper reads from the response; the
        // request leaves them empty, so they become 6 and 100 pad characters that keep the later
        // offsets in place.
        addFomatedField(sb, ResManager.loadKDString("返回码", "PackerHelper_11", "ebg-aqap-banks-pab-dc", new Object[0]), "", 6);
        addFomatedField(sb, ResManager.loadKDString("返回描述", "PackerHelper_12", "ebg-aqap-banks-pab-dc", new Object[0]), "", 100);
        // Any nonzero pageNum, e.g. 2, sends flag "1" and request count "2" padded with '0' to
        // three places; 0 sends flag "0" and a count of 0.
        if(0 == pageNum)
        {
            addFomatedField(sb, ResManager.loadKDString("后续包标志", "PackerHelper_13", "ebg-aqap-banks-pab-dc", new Object[0]), "0", 1);
        }
        else
        {
            addFomatedField(sb, ResManager.loadKDString("后续包标志", "PackerHelper_13", "ebg-aqap-banks-pab-dc", new Object[0]), "1", 1);
        }
        addFomatedFieldNumber(sb, ResManager.loadKDString("请求次数", "PackerHelper_14", "ebg-aqap-banks-pab-dc", new Object[0]), String.valueOf(pageNum), 3);
        // The signature fields are fixed: flag "0", a signature length of ten zeros and no
        // attachments, so the body follows the header directly.
        addFomatedField(sb, ResManager.loadKDString("签名标识", "PackerHelper_15", "ebg-aqap-banks-pab-dc", new Object[0]), "0", 1);
        addFomatedField(sb, ResManager.loadKDString("签名数据包格式", "PackerHelper_16", "ebg-aqap-banks-pab-dc", new Object[0]), "1", 1);
        addFomatedField(sb, ResManager.loadKDString("签名算法", "PackerHelper_17", "ebg-aqap-banks-pab-dc", new Object[0]), "RSA-SHA1", 12);
        addFomatedField(sb, ResManager.loadKDString("签名数据长度", "PackerHelper_18", "ebg-aqap-banks-pab-dc", new Object[0]), "0000000000", 10);
        addFomatedField(sb, ResManager.loadKDString("附件数目", "PackerHelper_19", "ebg-aqap-banks-pab-dc", new Object[0]), "0", 1);

        // The XML is appended without padding; its byte length has already been declared in the
        // header.
        sb.append(xmlStr);

        return sb.toString();
    }

    public static void addFomatedField(StringBuilder sb, String fieldName, String fieldValue, int fixLen)
    {
        String formatedValue = formatLen4Normal(fieldName, fieldValue, fixLen);
        sb.append(formatedValue);
    }

    public static void addFomatedFieldNumber(StringBuilder sb, String fieldName, String fieldValue, int fixLen)
    {
        String formatedValue = formatLen4Number(fieldName, fieldValue, fixLen);
        sb.append(formatedValue);
    }

    /**
     * Numeric fields use pad character '0'. An unsupported request charset is rethrown as a
     * service exception that carries the label of the field being formatted and the original
     * message.
     */
    public static String formatLen4Number(String fieldName, String fieldValue, int fixLen)
    {
        try
        {
            return StringFormater.formatLen(fieldValue, fixLen, true, '0', RequestContextUtils.getCharset());
        }
        catch(UnsupportedEncodingException e)
        {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("格式化'%1$s'字段异常.%2$s", "PackerHelper_22", "ebg-aqap-banks-pab-dc", new Object[0]), fieldName, e.getMessage()), e);
        }
    }

    /**
     * Text fields use pad character ' ' and handle a charset failure the same way as
     * formatLen4Number.
     */
    public static String formatLen4Normal(String fieldName, String fieldValue, int fixLen)
    {
        try
        {
            return StringFormater.formatLen(fieldValue, fixLen, false, ' ', RequestContextUtils.getCharset());
        }
        catch(UnsupportedEncodingException e)
        {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("格式化'%1$s'字段异常.%2$s", "PackerHelper_22", "ebg-aqap-banks-pab-dc", new Object[0]), fieldName, e.getMessage()), e);
        }
    }
}

/*
 * Builds outgoing bank requests. createReqRootElement makes a root element with a Head filled from
 * the bank login parameters. The caller adds the body and turns the tree into a string, then
 * createCommonMsg puts a 10-character header in front of it. The header is a five-digit byte
 * length, a one-character more-messages flag and "0000". Lengths are counted in bytes of the
 * request charset, not in Java characters.
 */
package kd.ebg.aqap.banks.psbc.srdc;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

public class Packer {

    /**
     * OpName names the operation. Outsys_Code and groupNum are login parameters, and groupNum is
     * sent as merch_id. An unset parameter still produces its element in the Head.
     */
    public static Element createReqRootElement(String OpName) {
        Element root = new Element("root");
        Element Head = JDomUtils.addChild(root, "Head");
        JDomUtils.addChild(Head, "OpName", OpName);
        JDomUtils.addChild(Head, "Outsys_Code", RequestContextUtils.getBankParameterValue("Outsys_Code"));
        JDomUtils.addChild(Head, "merch_id", RequestContextUtils.getBankParameterValue("groupNum"));
        // The optional transDate parameter replaces today's date, so requests to a test system can
        // carry that system's clearing date. If it is empty, OpDate is today's date as yyyyMMdd,
        // for example 20240105.
        String testDate = RequestContextUtils.getBankParameterValue("transDate");
        if (StringUtils.isEmpty(testDate))
            JDomUtils.addChild(Head, "OpDate", DateTimeUtils.format(new Date(), "yyyyMMdd"));
        else {
            JDomUtils.addChild(Head, "OpDate", testDate);
        }

        return root;
    }

    public static String createCommonMsg(String xmlStr) {
        return createCommonMsg(xmlStr, false);
    }

    /**
     * Worked example: an XML string of 123 bytes with moreMsgFlag false gives a five-character
     * zero-padded length field, then "0", then "0000", then the XML. The length counts only the
     * XML bytes, not the 10 header characters.
     */
    public static String createCommonMsg(String xmlStr, boolean moreMsgFlag) {
        int xmlStrLen = getLength(xmlStr);
        StringBuilder buffer = new StringBuilder();
        buffer.append(formatLen(String.valueOf(xmlStrLen), 5, '0'));
        if (moreMsgFlag)
            buffer.append("1");
        else
            buffer.append("0");
        buffer.append("0000");
        buffer.append(xmlStr);

        return buffer.toString();
    }

    public static String formatLen(String orgStr, int exptecedLength, char pad) {
        try {
            // Any failure, such as an unknown charset name, is rethrown as a service exception.
            String encoding = RequestContextUtils.getCharset();
            return StringFormater.formatLen(orgStr, exptecedLength, true, pad, encoding);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Returns the byte count in the request charset. With GBK, which PsbcSrdcMetaDateImpl sets,
     * each Chinese character counts as two bytes, so the result can exceed msg.length().
     */
    public static int getLength(String msg) {
        try {
            String encoding = RequestContextUtils.getCharset();
            // A null msg throws here too and is wrapped with a localized message, like an encoding
            // failure.
            return msg.getBytes(encoding).length;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("获取字符串长度发生异常：%s","Packer_1","ebg-aqap-banks-psbc-srdc"),
                    e.getMessage()), e);
        }
    }
}

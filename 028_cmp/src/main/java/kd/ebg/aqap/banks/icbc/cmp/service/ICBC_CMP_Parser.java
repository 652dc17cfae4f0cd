/*
 * Turns a raw bank reply into plain XML text, and reads the common header of that XML. decodeRsp
 * runs first. It splits the reply at its first '=', and only a reqData key yields text,
 * Base64-decoded in the context charset. parseHeader then takes the parsed pub element and packs
 * its return code and joined messages into a BankResponse. It uses e2StrPlain to serialize RetMsg.
 */
package kd.ebg.aqap.banks.icbc.cmp.service;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.LoggerConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.utils.StrUtil;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ICBC_CMP_Parser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ICBC_CMP_Parser.class);

    /**
     * The response code is the trimmed text of RetCode. The message is RetMsg's inner content and
     * ErrMsg's text, joined by a space. pub must not be null.
     */
    public static BankResponse parseHeader(Element pub) {
        BankResponse rsp = new BankResponse();
        String retCode = pub.getChildTextTrim("RetCode");

        String retMsg = "";
        Element RetMsgElement = pub.getChild("RetMsg");
        if (null != RetMsgElement) {
            // RetMsg is serialized and its inner part is cut out between the tags, so nested
            // markup and entity escapes stay as written instead of being unescaped as getText
            // would.
            String retMessage = e2StrPlain(RetMsgElement, "GBK");
            int start = retMessage.indexOf("<RetMsg>");
            int end = retMessage.indexOf("</RetMsg>", start);
            retMsg = retMessage.substring(start + "<RetMsg>".length(), end);
        }


        String errMsg = pub.getChildText("ErrMsg");
        rsp.setResponseCode(retCode);
        rsp.setResponseMessage(StrUtil.join(" ", retMsg, errMsg));
        return rsp;
    }

    /**
     * 将一个元素转化成字符串
     */
    private static String e2StrPlain(Element element, String encoding) {
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(Format.getRawFormat().setEncoding(encoding).setLineSeparator(""));
        outputter.setFormat(outputter.getFormat().setExpandEmptyElements(true));
        return outputter.outputString(element).trim();
    }

    public static String decodeRsp(String content, boolean logContent) {

        if (StrUtil.isEmpty(content)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("工行响应内容为空", "ICBC_CMP_Parser_0", "ebg-aqap-banks-icbc-cmp"));
        }
        // Only the first '=' splits, so Base64 padding stays in the payload; e.g. reqData=abc==
        // gives key reqData and payload abc==.
        int sep = content.indexOf("=");
        if (sep == -1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解码失败,工行响应格式错误:不含'='", "ICBC_CMP_Parser_1", "ebg-aqap-banks-icbc-cmp"));
        }

        String temp = content.substring(0, sep);
        String result = content.substring(sep + 1);

        // The key match ignores case. An errorCode key throws with the whole reply in the message,
        // and any other key throws a fixed error.
        if ("reqData".equalsIgnoreCase(temp)) {//正常请求才尝试解密
            String charsetName = EBContext.getContext().getCharsetName();
            String reqData;
            try {
                // The charset comes from the current EBContext, which is also where callers take
                // the charset for parsing the result.
                reqData = new String(Base64.decodeBase64(result), charsetName);
            } catch (UnsupportedEncodingException e) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解码失败，不支持的字符集%s", "ICBC_CMP_Parser_6", "ebg-aqap-banks-icbc-cmp"), charsetName), e);
            }
            LoggerConnection.writeLogger("response", String.format(ResManager.loadKDString("解码后得到明文是%s", "ICBC_CMP_Parser_7", "ebg-aqap-banks-icbc-cmp"), reqData));
            return reqData;
        } else if ("errorCode".equalsIgnoreCase(temp)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("工行响应内容错误:%s", "ICBC_CMP_Parser_8", "ebg-aqap-banks-icbc-cmp"), content));
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解码失败,工行响应内容错误:工行返回的密文中不含reqData", "ICBC_CMP_Parser_5", "ebg-aqap-banks-icbc-cmp"));
        }

    }


}

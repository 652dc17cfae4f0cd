/*
 * Gets a signature for a request body from the bank's signing server. sign serializes the body and
 * puts an HTTP-style POST header from setSignHeader in front of it. It sends this over a raw
 * socket to the ip and signPort bank parameters, reads until the server closes the connection, and
 * parses the reply with string2Root. The singleton holds no state; charset and parameters are read
 * from the request context on every call.
 */
package kd.ebg.aqap.banks.cqb.dc.services;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Signature {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Signature.class);

    private Signature() {
    }

    private static Signature sign = null;

    public static synchronized Signature getInstance() {
        if (sign == null) {
            sign = new Signature();
        }
        return sign;
    }

    /**
     * 生成签名字符串
     */
    public Element sign(Element body) {
        //报文体
        String bodycontent = JDomUtils.element2StringPlain(body, RequestContextUtils.getCharset());
        logger.info("签名原文:" + bodycontent);
        // Line breaks are stripped after logging, so the text that is measured and sent contains
        // none.
        bodycontent = bodycontent.replace("\r\n", "");
        bodycontent = bodycontent.replace("\n", "");
        //构建完整的报文，并发送到重庆银行签名服务器
        bodycontent = setSignHeader(bodycontent) + bodycontent;
        String verifyIp = RequestContextUtils.getBankParameterValue("ip");
        String verifyPort = RequestContextUtils.getBankParameterValue("signPort");
        // A missing or non-numeric signPort throws NumberFormatException here, before any
        // connection is opened.
        Integer port = Integer.parseInt(verifyPort);
        logger.info("重庆银行签名服务ip:{},端口:{}", verifyIp, verifyPort);
        BufferedReader rd = null;
        Socket socket = null;//创建一个链接
        DataOutputStream out = null;
        try {
            //创建一个Socket对象来连接服务器的指定ip + 端口
            socket = new Socket(verifyIp, port);
            //使用输出流的方法来打印消息
            out = new DataOutputStream(socket.getOutputStream());
            // The body is sent as GB18030, the same charset Content-Length is counted in, so the
            // byte count matches the declared length.
            out.write(bodycontent.getBytes("gb18030"));

            rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line = null;
            StringBuilder sb = new StringBuilder();
            // Reads to end of stream, so the call blocks until the server closes the connection.
            // readLine drops line terminators, so the header lines and the XML are joined into one
            // string.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }

            String returnStr = sb.toString();
            logger.info("签名数据返回：" + returnStr);

            //重新组织一下签名返回报文，获取签名返回结果，返回错误信息。
            final Element root = string2Root(returnStr, RequestContextUtils.getCharset());
            Element head = root.getChild("head");
            String result = head.getChildText("result");
            String title = head.getChildText("title");

            // 0 is the only success value; any other result, including a missing one, raises a
            // service exception carrying the server's title text.
            if (!"0".equalsIgnoreCase(result)) {
                throw EBExceiptionUtil.serviceException(String.format(
                        ResManager.loadKDString("签名失败，原因：%1$s", "Signature_5",
                                "ebg-aqap-banks-cqb-dc"), title));
            }

            Element signbody = root.getChild("body");
            String sign = signbody.getChildText("sign");
            // Only the signature text is returned, inside a fresh body element with a single
            // signature child.
            Element newBody = new Element("body");
            JDomUtils.addChild(newBody, "signature", sign);
            return newBody;
        } catch (IOException e) {
            logger.error("重庆银行签名出现异常", e);
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("重庆银行签名出现异常", "Signature_1",
                            "ebg-aqap-banks-cqb-dc"), e);
        } finally {
            // Each resource is closed separately and close errors are ignored, so one failing
            // close does not keep the others open.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 根据字符集将报文字符串解析为xml根元素
     */
    public static Element string2Root(String content, String encoding) throws EBServiceException {
        Document document = string2Document(content, encoding);
        return document.getRootElement();
    }

    private static Document string2Document(String content, String encoding) throws EBServiceException {
        // The original text is kept in data so the not-XML message shows what was received, before
        // the cuts below.
        String data = content;
        int startPoint = content.indexOf("<html");
        // When <html occurs, everything before it is discarded; otherwise the whole text is parsed
        // as it is.
        if (-1 != startPoint) {
            content = content.substring(startPoint);
        }
        // The declaration names the same encoding later passed to getBytes, so the parser decodes
        // the bytes with the charset that produced them.
        content = "<?xml version=\"" + "1.0" + "\" encoding = \"" + encoding + "\"" + "?>" + content;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(content.getBytes(encoding));
            SAXBuilder builder = new SAXBuilder();
            // 不解析外部实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builder.setExpandEntities(false);
            return builder.build(bais);
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("不支持字符集%1$s", "Signature_6",
                            "ebg-aqap-banks-cqb-dc"), encoding), e);
        } catch (UTFDataFormatException e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("字符集不符,实际报文字符集不是%1$s", "Signature_7",
                            "ebg-aqap-banks-cqb-dc"), encoding), e);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("不是xml格式 :%1$s", "Signature_8",
                            "ebg-aqap-banks-cqb-dc"), data), e);
        } finally {
            IOUtils.closeInputStreamQuietly(bais);
        }
    }

    private String setSignHeader(String signSrc) {
        int length = 0;
        try {
            // Length is the GB18030 byte count of the body, matching the bytes sign writes: 120
            // ASCII characters give 120, and a common Chinese character adds 2. If the charset is
            // unsupported, the length stays 0.
            length = signSrc.getBytes("gb18030").length;
        } catch (UnsupportedEncodingException e) {
            logger.error("不支持的编码");
        }
        logger.info("签名报文Content-Length:{}", length);
        // The blank line after Host ends the header block, so the body follows directly.
        String header = "POST /servlet/CQBANK.Trans HTTP/1.1\r\n"
                + "Content-Type: INFOSEC_SIGN/1.0\r\n" + "Content-Length: " + length + "\r\n"
                + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)\r\n"
                + "Host: 127.0.0.1\r\n\r\n";
        return header;
    }
}

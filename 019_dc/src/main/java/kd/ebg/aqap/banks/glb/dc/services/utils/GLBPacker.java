/*
 * Supplies the shared request head and the signing step for this bank's XML requests.
 * getHeadPackerData fills a head element from the service id, bank parameters and a generated
 * serial number. sign() strips blanks from the head-plus-body text, posts it to a signing
 * connection and returns the text inside the reply's sign element. Callers append that text as a
 * sign node after the head and body. Any failure inside sign(), including from parseSignRspMsg,
 * surfaces as one localized service exception.
 */
package kd.ebg.aqap.banks.glb.dc.services.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

import org.jdom.Element;

public class GLBPacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(GLBPacker.class);


    /**
     * 获取请求报文头
     */
    public static Element getHeadPackerData(String serviceId) {
        Element head = new Element("head");

        //获取流水号
        String serialNo;
        SecureRandom random = new SecureRandom();
        double num = random.nextDouble();
        // Rounding num times 10000 gives a value from 0 to 10000 inclusive, so the prefix has one
        // to five digits.
        long rand = Math.round(num * 10000); // 获取随机数(0-10000)的四舍五入
        long time = System.currentTimeMillis(); //java计算从1970年1月1日开始到现在的毫秒
        // The rounded random value is written before the millisecond clock. A random 42 and a time
        // of 123456 give serial "42123456".
        serialNo = rand + String.valueOf(time); //此处获取的唯一流水号为 随机数+时间数
        Date now = new Date();
        String date = DateTimeUtils.format(now, "yyyyMMddHHmmss");

        //获取客户号、操作员号
        String customerId = RequestContextUtils.getParameter().getBankParameter("customerId");
        // Customer and operator ids come from the current request's bank parameters, not from the
        // payment.
        String user_id = RequestContextUtils.getParameter().getBankParameter("userId");

        JDomUtils.addChild(head, "serviceId", serviceId);    //接口代码
        JDomUtils.addChild(head, "customerId", customerId);
        JDomUtils.addChild(head, "userId", user_id);
        JDomUtils.addChild(head, "reqTime", date);
        JDomUtils.addChild(head, "serialNo", serialNo);

        return head;
    }


    /**
     * Returns only the signature text. Callers wrap it in a sign element themselves.
     */
    public static String sign(String reqstMsg) {
        try {
            //--------------------------对请求报文进行电子签章－Begin--------------------------
            logger.info("[签名]请求银行签名接口,执行签名操作");

            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit(); //获取签名类连接

            // Blanks are stripped before encoding, so the length header and the sent bytes
            // describe the same stripped text that callers later put in the final message.
            reqstMsg = GLBStringUtils.replaceBlank(reqstMsg);//去除空白字符
            String charsetName = RequestContextUtils.getCharset();  //获取签名接口的编码格式
            byte[] bytes = reqstMsg.getBytes(charsetName);    //根据签名接口编码格式，对请求报文进行编码
            // The length is the encoded byte count, not the character count, so multibyte
            // characters in names or remarks count more than once.
            String tmp = String.valueOf(bytes.length);  //获取请求报文编码后长度
            logger.info("[签名]Content-Length = " + tmp);

            factory.setHttpHeader("Content-Length", tmp);//设置字节长度
            // The signing service is told the payload type through this header, not through XML.
            factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");  //设置签名类型

            String signed;//用于存储签名后的请求报文
            IConnection signConn = factory.createSignConnection();
            signConn.openConnection();

            //传输数据(请求报文)给签名系统
            try (OutputStream os = signConn.getOutputStream()) {
                // The request must be fully written before the reply is read on the same
                // connection.
                IOUtils.sendFully(os, reqstMsg);
                //接收签名系统的返回
                try (InputStream is = signConn.getInputStream()) {
                    String signResult = IOUtils.readFully(is);
                    signed = parseSignRspMsg(signResult);//提取<sign>之间的报文
                }
            }
            return signed;
            //--------------------------对请求报文进行电子签章－End--------------------------
        } catch (Throwable t) {
            // Catching Throwable wraps every failure, including those from parseSignRspMsg, in one
            // localized "signing failed" exception with the cause attached.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败", "GLBPacker_0", "ebg-aqap-banks-glb-dc", new Object[0]), t);
        }
    }

    private static String parseSignRspMsg(String signRspMsg) {
        if (StringUtils.isEmpty(signRspMsg)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容为空", "GLBPacker_1", "ebg-aqap-banks-glb-dc", new Object[0]));
        }

        String signStr = "<sign/>";
        if (signRspMsg != null && signRspMsg.trim().length() > 0) {
            int signBegin = signRspMsg.indexOf("<sign>");
            int signEnd = signRspMsg.indexOf("</sign>");
            // Adding 7, the length of "</sign>", keeps the closing tag, so signStr is a complete
            // sign element.
            signStr = signRspMsg.substring(signBegin, signEnd + 7);
        }

        String charsetName = RequestContextUtils.getCharset();
        // The extracted element is parsed as its own XML document, and its root is the sign node.
        Element sign = JDomUtils.string2Root("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + signStr, charsetName);//转成xml格式
        if (sign == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有sign节点", "GLBPacker_2", "ebg-aqap-banks-glb-dc", new Object[0]));
        }

        String signed = sign.getText();
        logger.info("[签名]签名后的内容：" + signed);
        // An empty sign element is rejected, so callers always receive non-empty signature text.
        if (StringUtils.isEmpty(signed)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中sign节点内容为空", "GLBPacker_3", "ebg-aqap-banks-glb-dc", new Object[0]));
        }
        logger.info("[签名]签名成功");
        return signed;
    }
}

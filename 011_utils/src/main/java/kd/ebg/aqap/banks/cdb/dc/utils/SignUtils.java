/*
 * Signs an outgoing message in three steps: flatten the text, post it over a sign connection to
 * the path TCommon.getHttpUrl("sign") returns, and strip every whitespace character from the
 * reply. sign is the public entry point; doSign does the network exchange and getSignedData the
 * clean-up, in that order. Any failure during the exchange reaches callers as a service exception.
 */
package kd.ebg.aqap.banks.cdb.dc.utils;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

/**
 * 签名步骤:
 * 1、去掉明文报文中的换行等控制符；
 * 2、将报文发送到签名服务进行签名；
 * 3、去掉签名结果中的空白和换行符。
 */
public class SignUtils {

    static EBGLogger logger = EBGLogger.getInstance().getLogger(SignUtils.class);

    /**
     * The signing service receives the text after CommonUtils.xmlToStrTrim, not the caller's
     * original, and the result is the service's whole response body.
     */
    public static String sign(String orgMsg) {
        // 1.去掉换行符
        orgMsg = CommonUtils.xmlToStrTrim(orgMsg);
        // 2.签名-响应报文
        String signRspMsg = doSign(orgMsg);
        // 3.去掉签名报文的回车换行符--签名报文
        String signedData = getSignedData(signRspMsg);
        logger.info("###签名成功.");
        return signedData;
    }

    private static String getSignedData(String tmp) {
        // "\\s*" also matches empty strings, which are replaced with nothing. The net effect is to
        // delete every whitespace character, including spaces inside the data: "AB C\r\n" becomes
        // "ABC".
        tmp = tmp.replaceAll("\\s*|\t|\r|\n", "");
        logger.info("###去除换行符的签名数据：" + tmp.length() + " ," + tmp);
        return tmp;
    }

    /**
     * 签名
     *
     * @param signMsg
     * @return
     */
    private static String doSign(String signMsg) {
        // The request-context charset is only advertised in the Accept-Charset header; the message
        // itself is handed to IOUtils.sendFully as a String.
        String encoding = RequestContextUtils.getCharset();
        try {

            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            String url = TCommon.getHttpUrl("sign");
            // The URI and headers are set on the factory before createSignConnection, so the new
            // connection is created with them.
            factory.setUri(url);
            factory.setHttpHeader("Content-Type", "text/plain");
            factory.setHttpHeader("Accept-Charset", encoding);
            IConnection signConn = factory.createSignConnection();
            signConn.openConnection();
            try (OutputStream requestOutputStream = signConn.getOutputStream();
                 // 获取响应
                 InputStream rspInputstram = signConn.getInputStream();) {

                // 发送接收
                IOUtils.sendFully(requestOutputStream, signMsg);
                return IOUtils.readFully(rspInputstram);

            }
        } catch (Throwable t) {
            // Catching Throwable wraps failures from openConnection, the stream calls and the send
            // and read alike, with the cause attached.
            throw EBExceiptionUtil.serviceException(t);
        }

    }

    /**
     * 编码字符串
     *
     * @param str
     * @param encoding
     * @return
     */
    private static byte[] encode(String str, String encoding) {
        byte[] requestByte = new byte[0];
        try {
            // An unknown charset name throws here and is rethrown as a service exception, so the
            // empty starting array is never returned.
            requestByte = str.getBytes(encoding);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("编码失败:", "SignUtils_0", "ebg-aqap-banks-cdb-dc", new Object[0]), e);
        }
        return requestByte;
    }

}

/*
 * Gets a signature for a string from a separate signing server, over the connection that
 * ConnectionFactory supplies for signing. sign wraps the data and its byte length in a msg XML
 * document with a fixed head, exchanges it once, and returns signed_data from the reply body.
 * openConnection stores the connection in the current EBContext before opening it. send and recv
 * read it back from there and pick either the SSL proxy connection's own framing or plain stream
 * writes and reads, so openConnection must run first.
 */
package kd.ebg.aqap.banks.sfrcb.dc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.communication.SSLConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

import org.jdom.Element;

public class SignUtil {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignUtil.class);

    /**
     * Returns the text of signed_data, or null when the reply body has no such child. Any
     * communication failure surfaces as a service exception.
     */
    public static String sign(String data) {
        logger.info("签名数据原文:{}", data);

        /**
         * msg第一层元素
         */
        Element root = JDomUtils.createRoot("msg");

        /**
         * msg_head 第二层元素
         */
        Element msg_head = JDomUtils.addChild(root, "msg_head");
        JDomUtils.addChild(msg_head, "msg_type", "0");
        /**
         * msg_id 业务编号
         */
        JDomUtils.addChild(msg_head, "msg_id", "1005");
        JDomUtils.addChild(msg_head, "msg_sn", "0");
        JDomUtils.addChild(msg_head, "version", "1");

        /**
         * msg_body 第二层元素
         */
        Element msg_body = JDomUtils.addChild(root, "msg_body");
        try {
            // The length counts bytes in the request charset, not characters, so multibyte text
            // gives a larger number than data.length(). If the charset is unsupported, this
            // element is left out and the error is only logged.
            JDomUtils.addChild(msg_body, "origin_data_len",  data.getBytes(RequestContextUtils.getCharset()).length + "");
        } catch (UnsupportedEncodingException e) {
            logger.error("编码出错",e);
        }
        JDomUtils.addChild(msg_body, "origin_data", data);

        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        String rspStr = commumication(factory, JDomUtils.root2String(root, RequestContextUtils.getCharset()));
        // The reply is parsed with the same charset that encoded the request;
        // getChildElementNotNull requires msg_body to be present.
        Element result = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = JDomUtils.getChildElementNotNull(result, "msg_body");

        return body.getChildText("signed_data");
    }

    /**
     * 发送签名请求
     */
    private static String commumication(ConnectionFactory factory, String rqstStr) {
        /**
         * 获取连接,发送报文,获取响应
         */
        try {
            // This is a dedicated signing connection. Both streams are closed by
            // try-with-resources after one request and one reply. Any failure, including one
            // already wrapped by openConnection, is rethrown as a service exception.
            IConnection conn = factory.createSignConnection();
            openConnection(conn);
            try (OutputStream os = conn.getOutputStream();
                 InputStream is = conn.getInputStream()) {
                String bizSeqId = "1";
                send(os, rqstStr, bizSeqId);
                return SignUtil.recv(is, bizSeqId);
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 打开连接
     */
    private static void openConnection(IConnection connection) {
        try {
            // The connection must be in the context before send and recv run, because in proxy
            // mode they fetch it back from there and cast it.
            EBContext.getContext().setConnection(connection);
            connection.openConnection();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("打开连接异常：%s", "SignUtil_2",
                            "ebg-aqap-banks-sfrcb-dc", new Object[0]),
                    e.getMessage()), e);
        }
    }

    /**
     * 是否是SSL代理连接
     */
    private static boolean isSSLProxyConnection() {
        // Any non-null proxy type counts as SSL proxy mode; send and recv then require the stored
        // connection to be an SSLConnection.
        return EBContext.getContext().getProxyType() != null;
    }

    /**
     * 数据发送
     * @param outputStream 输出流
     * @param requestStr   待发送的数据
     * @param bizSeqId     发送的报文序号
     */
    private static void send(OutputStream outputStream, String requestStr, String bizSeqId) {

        // In proxy mode the SSLConnection frames and writes the message itself. Otherwise the
        // string is written straight to the stream with IOUtils.
        if (isSSLProxyConnection()) {
            SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
            connection.sendMsg(outputStream, requestStr);
        } else {
            IOUtils.sendFully(outputStream, requestStr);
        }
    }

    /**
     * 取得输入流中的数据
     * @param inputStream 输入流
     * @param bizSeqId    银行响应信息的唯一标识
     */
    private static String recv(InputStream inputStream,
                               String bizSeqId) {

        if (isSSLProxyConnection()) {
            String response;
            try {
                SSLConnection connection =
                        (SSLConnection) EBContext.getContext().getConnection();
                response = connection.getResponse(inputStream);

                return response;
            } catch (Exception e) {
                // Errors with no message get a generic text. An EBServiceException keeps its error
                // code when it is wrapped again. Other exceptions keep their own message.
                if (StringUtils.isEmpty(e.getMessage())) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取输入流异常",
                            "SignUtil_1", "ebg-aqap-banks-sfrcb-dc", new Object[0]), e);
                } else {
                    if (e instanceof EBServiceException) {
                        throw EBExceiptionUtil.serviceException(e.getMessage(),
                                ((EBServiceException) e).getErrorCode(), e);
                    } else {
                        throw EBExceiptionUtil.serviceException(e.getMessage(), e);
                    }
                }
            }
        } else {
            return IOUtils.readFully(inputStream);
        }
    }
}

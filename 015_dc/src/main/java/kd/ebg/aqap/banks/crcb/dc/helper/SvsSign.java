/*
 * Wraps text in a signing-service XML envelope, sends it to a signing service and cuts the
 * signature out of the reply. signData reads the charset bank parameter and builds the envelope
 * with composeData. It then passes the envelope to comm4Sign, which sets the HTTP headers on a
 * ConnectionFactory, and commumication opens a sign connection and writes and reads through send
 * and recv. openConnection stores the connection in EBContext, and send and recv fetch it back
 * from there when a proxy type is set, so the connection has to be opened before either is called.
 * sendSignRequestTCP is a separate static path that talks to the service over a raw socket with a
 * five-digit length prefix.
 */
package kd.ebg.aqap.banks.crcb.dc.helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import kd.bos.dataentity.resource.ResManager;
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
import kd.ebg.aqap.common.utils.StringLength;

/**
 * 重庆农商行电子签名服务
 */
public class SvsSign {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SvsSign.class);
    /**
     * Lazily created shared instance; the class holds only static fields, so every caller uses
     * this one object.
     */
    private static SvsSign sign = null;
    private static String dataTag = "signed_data";          //签名后的报文检索位置所在节点的名称

    /**
     * Fixed envelope head; composeData replaces the CHARSET_SIGN placeholder with the request
     * charset, and sendEnd closes the msg element this head opens.
     */
    private static String sendHead = "<?xml version=\"1.0\"encoding=\"CHARSET_SIGN\"?>"
            + "<msg><msg_head><msg_type>0</msg_type>"
            + "<msg_id>1005</msg_id>" + "<msg_sn>0</msg_sn><version>1"
            + "</version></msg_head>";
    private static String sendEnd = "</msg>";

    private SvsSign() {
    }

    /**
     * Synchronized so that two concurrent first calls cannot each create their own instance.
     */
    public static synchronized SvsSign getInstance() {
        if (sign == null) {
            sign = new SvsSign();
        }
        return sign;
    }

    /**
     * Returns the text between the signed_data tags with line breaks removed, or "-1" when the
     * service reply is empty by StringUtils.isEmpty, so callers have to check for that marker. Any
     * failure to cut out the tag, such as a substring range error, becomes a localized service
     * exception.
     */
    public String signData(String oriData) throws UnsupportedEncodingException {
        // 获取设置好的编码
        String reqcharset = RequestContextUtils.getBankParameterValue("charset");
        // 用规定的格式来重新包装原始的数据
        oriData = composeData(oriData, reqcharset);
        // 调用电子签名
        String signData = comm4Sign(oriData);
        // 返回签名信息
        String srcData = "-1";
        if (!StringUtils.isEmpty(signData)) {
            try {
                // The start offset skips the opening tag: dataTag has 11 characters, plus 2 for
                // the angle brackets gives 13, the length of <signed_data>, so the cut starts
                // right at the signed value.
                srcData = signData.substring(signData.indexOf("<" + dataTag + ">") + dataTag.length() +
                        2, signData.indexOf("</" + dataTag + ">"));
            } catch (Exception e) {
                logger.info("signData---error---Exception:" + e.getMessage(), e);
                throw EBExceiptionUtil
                        .serviceException(ResManager.loadKDString("签名失败，获取签名结果标签signed_data为空", "SvsSign_0", "ebg-aqap-banks-crcb-dc",
                                new Object[0]), e);
            }

            // CR LF pairs are stripped first, then any remaining lone LF, so the returned value
            // has no line breaks left.
            return srcData.replaceAll("\r\n", "").replaceAll("\n", "");
        }
        //此处需要走失败
        return srcData;
    }

    /**
     * 对数据进行包装
     *
     * @param oriData    要进行签名的原始数据
     * @param reqcharset 编码类型
     * @return 报文包装后的数据
     * @throws UnsupportedEncodingException 编码不支持时抛出
     */
    public static String composeData(String oriData, String reqcharset) throws UnsupportedEncodingException {
        // origin_data_len carries the byte length in reqcharset, not the character count: in
        // UTF-8, "ab中" gives 5. A charset name the JVM does not know makes getBytes throw
        // UnsupportedEncodingException before anything is sent.
        return sendHead.replace("CHARSET_SIGN", reqcharset)
                + "<msg_body><origin_data_len>"
                + oriData.getBytes(reqcharset).length
                + "</origin_data_len><origin_data>"
                + oriData
                + "</origin_data></msg_body>"
                + sendEnd;
    }

    /**
     * 调用电子签名接口
     *
     * @param rqstStr 包装后的待签名报文
     * @return 签名服务返回的报文
     */
    private String comm4Sign(String rqstStr) {
        try {
            String encoding = RequestContextUtils.getCharset();
            // The Content-Length value comes from StringLength for the context charset; both
            // headers are set on the factory before commumication creates the connection from it.
            String length = "" + StringLength.getLength4DataWithEncoding(rqstStr, encoding);
            //实例化连接工厂
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            //将http的消息头的Content-Type属性设置为签名协议类型
            factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
            //将http的消息头的Content-Length属性设置为消息内容的长度
            factory.setHttpHeader("Content-Length", length);
            // 调用通讯方法与签名服务进行通信

            return commumication(factory, rqstStr);
        } catch (Exception e) {
            logger.error("签名过程发生异常",e);
            // Every failure, including exceptions already raised inside commumication, is logged
            // and wrapped again as a service exception.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 创建通道
     *
     * @param factory 连接工厂
     * @param rqstStr 请求报文
     * @return 响应报文
     */
    private String commumication(ConnectionFactory factory, String rqstStr) {

        try {
            IConnection conn = factory.createSignConnection();

            openConnection(conn);

            // try-with-resources closes the input stream first and then the output stream, both
            // only after the reply has been read.
            try (OutputStream outputStream = conn.getOutputStream()) {
                send(outputStream, rqstStr, "1");
                try (InputStream is = conn.getInputStream()) {
                    return recv(is, "1");
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public void openConnection(IConnection connection) {
        try {
            // 将上下文中，通信接口设置为当前通信接口
            EBContext.getContext().setConnection(connection);
            // The connection is stored in the context before it is opened, so that send and recv
            // can look it up. An IOException here becomes a localized service exception carrying
            // its message.
            connection.openConnection();
        } catch (IOException e) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("打开连接异常：%1$s", "SvsSign_4",
                            "ebg-aqap-banks-crcb-dc", new Object[0]), e.getMessage()), e);
        }
    }

    public void send(OutputStream outputStream, String requestStr, String bizSeqId) {
        // When a proxy type is set, the write goes through the SSLConnection held in the context,
        // which openConnection must have stored first; otherwise IOUtils.sendFully writes the text
        // directly.
        if (isSSLProxyConnection()) {
            SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
            connection.sendMsg(outputStream, requestStr);
        } else {
            IOUtils.sendFully(outputStream, requestStr);
        }
    }


    public boolean isSSLProxyConnection() {
        // Any non-null proxy type in the context counts as the SSL proxy path, whatever its value.
        return EBContext.getContext().getProxyType() != null;
    }

    public String recv(InputStream inputStream, String bizSeqId) {
        if (isSSLProxyConnection()) {
            try {
                SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
                return connection.getResponse(inputStream);
            } catch (Exception e) {
                // Exceptions are mapped in three ways: one with no message gets a fixed localized
                // message, an EBServiceException keeps its error code, and any other exception
                // keeps its message.
                if (StringUtils.isEmpty(e.getMessage())) {
                    throw EBExceiptionUtil
                            .serviceException(ResManager.loadKDString("获取输入流异常", "SvsSign_2",
                                    "ebg-aqap-banks-crcb-dc", new Object[0]), e);
                } else {
                    if (e instanceof EBServiceException) {
                        throw EBExceiptionUtil
                                .serviceException(e.getMessage(), ((EBServiceException) e).getErrorCode(), e);
                    }

                    throw EBExceiptionUtil.serviceException(e.getMessage(), e);
                }
            }
        } else {
            return IOUtils.readFully(inputStream);
        }
    }

    /**
     * 签名 TCP
     *
     * @param oriData    原始签名数据
     * @param ip         签名服务地址
     * @param port       签名服务端口
     * @param reqcharset 编码类型
     * @return 签名服务返回的报文
     */
    public static String sendSignRequestTCP(String oriData, String ip, int port, String reqcharset) {
        logger.info("tcp签名ip:{},端口{}，编码{}", new Object[]{ip, port, reqcharset});
        logger.info("tcp签名内容：{}", oriData);
        StringBuilder sb = new StringBuilder();
        Socket socket = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {

            // The frame is a five-byte ASCII decimal length, zero-padded on the left, followed by
            // the body bytes: a 123-byte body is sent as 00123 and then the body. Lengths up to
            // 99999 bytes fit in the prefix.
            int length = oriData.getBytes(reqcharset).length;
            // 格式化发送的报文长度
            byte[] buf = new byte[length + 5];
            // 将要发送的数据长度转化成字符串
            String lenValue = String.valueOf(length);
            //拷贝需要发送的正文
            System.arraycopy(oriData.getBytes(reqcharset), 0, buf, 5, length);
            //报文头5位需要补充位置0
            for (int i = 0; i < 5; i++) {
                //报文头5位需要补充位置0
                buf[i] = '0';
            }
            // 将转化成字符串的长度放入数组中
            int idx = 0;
            //设置数据长度在正文之前，所以需要计算数据长度占用的位置，然后从该处将数据长度放入
            for (int i = 5 - lenValue.length(); i < 5; i++) {
                // Digits are written right-aligned: for lenValue "123" the loop starts at index 2
                // and fills buf[2] to buf[4], leaving the two leading zeros in place.
                buf[i] = (byte) lenValue.charAt(idx++);
            }

            socket = new Socket(ip, port);
            //设置超时时间为15s
            socket.setSoTimeout(15 * 1000);
            out = new BufferedOutputStream(socket.getOutputStream());
            out.write(buf);
            out.flush();
            in = new BufferedInputStream(socket.getInputStream());
            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads until the peer closes the stream. The service must close after replying, or
            // the read blocks until the 15s timeout fires. All bytes are collected first and
            // decoded once, so multi-byte characters across chunk boundaries stay intact.
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            sb.append(bos.toString(reqcharset));
        } catch (Exception e) {
            // Any failure, including a read timeout, surfaces as a localized service exception
            // that carries the original message.
            logger.info("===sendSignRequestTCP=error===" + e.getMessage(), e);
            throw EBExceiptionUtil.serviceException(String.format(ResManager
                    .loadKDString("tcp签名失败%1$s", "SvsSign_5", "ebg-aqap-banks-crcb-dc",
                            new Object[0]), e.getMessage()), e);
        } finally {
            try {
                // Each close has its own try, so one failing close does not stop the others, and
                // close errors are ignored. Closing the socket also closes its streams.
                if (null != socket) {
                    socket.close();
                }
            } catch (Exception e2) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e2) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
            }
        }

        // Reached only on success, so the result is the whole decoded reply.
        return sb.toString();

    }
}

/*
 * Moves files through the front proxy program: upload sends a file's text and download fetches a
 * file by name and returns its text. Both go through exchangeWithProxy, which puts the file name
 * and Base64 content into a frontProxyRequest XML message. It opens a new front proxy connection
 * for each call, sends, reads one reply and closes the connection, then checks returnCode. Content
 * is turned into bytes and back with the request context charset, so both sides of the exchange
 * must use that same charset.
 */
package kd.ebg.aqap.banks.myccb.dc.services.proxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Element;

/**
 * 通过金蝶前置机代理程序（frontProxy_Port）上传代发文件、下载银行返回的明细文件
 * 请求 &lt;frontProxyRequest&gt;&lt;header&gt;sequence,type&lt;/header&gt;&lt;body&gt;fileName,fileContent&lt;/body&gt;，
 * 文件内容按前置机字符集编码后 Base64；应答 header 中 returnCode 为 0000 表示成功
 */
public class MyccbFileProxy extends AbstractImpl {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(MyccbFileProxy.class);

    private static final String PROJECT = "ebg-aqap-banks-myccb-dc";

    /**
     * Value of the header type element for sending a file.
     */
    private static final String UPLOAD = "upload";

    /**
     * Value of the header type element for fetching a file.
     */
    private static final String DOWNLOAD = "download";

    /**
     * returnCode that counts as success; any other value, including a missing one, raises an
     * exception.
     */
    private static final String SUCCESS = "0000";

    /**
     * 上传文件到前置机，供银行交易读取
     */
    public void upload(String fileName, String content) {
        logger.info("上传文件" + fileName);
        // The reply content is ignored for uploads; only a failure matters.
        exchangeWithProxy(UPLOAD, fileName, content);
    }

    /**
     * 从前置机下载银行生成的文件，返回文件内容
     */
    public String download(String fileName) {
        // A null or blank name is rejected before any connection is opened; other names are
        // trimmed before sending.
        if (fileName == null || fileName.trim().isEmpty()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行未返回文件名", "MyccbFileProxy_0", PROJECT));
        }
        logger.info("下载文件" + fileName);
        // Download sends no content, so fileContent goes out as an empty element.
        return exchangeWithProxy(DOWNLOAD, fileName.trim(), "");
    }

    private String exchangeWithProxy(String type, String fileName, String content) {
        String charset = RequestContextUtils.getCharset();
        Element root = JDomUtils.createRoot("frontProxyRequest");
        Element header = JDomUtils.addChild(root, "header");
        // Each exchange gets a new sequence number.
        JDomUtils.addChild(header, "sequence", Sequence.genSequence());
        JDomUtils.addChild(header, "type", type);
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "fileName", fileName);
        JDomUtils.addChild(body, "fileContent", encode(content, charset));
        String request = JDomUtils.root2String(root, charset);

        String response;
        // A new connection is made per exchange; nothing is shared between calls.
        IConnection connection = getFrontProxyConnection(getConnectionFactory());
        openConnection(connection);
        try (OutputStream outputStream = getOutputStream(connection)) {
            send(outputStream, request);
            // The reply is read on the same connection only after the whole request has been sent;
            // any exception from sending or receiving is rethrown as a service exception carrying
            // its message.
            try (InputStream inputStream = getInputStream(connection)) {
                response = recv(inputStream);
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("与前置机代理程序通讯失败：%s", "MyccbFileProxy_1", PROJECT), e.getMessage()), e);
        } finally {
            // Runs on both success and failure, so a connection is never left open after a send or
            // receive error.
            connection.closeConnection();
        }

        Element rspRoot = JDomUtils.string2Root(response, charset);
        // The header element must exist; a missing returnCode reads as blank and fails the check
        // below.
        Element rspHeader = JDomUtils.getChildElementNotNull(rspRoot, "header");
        String returnCode = JDomUtils.getChildTextNullAsBlank(rspHeader, "returnCode");
        if (!SUCCESS.equals(returnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("前置机代理程序处理文件%1$s失败：%2$s %3$s", "MyccbFileProxy_2", PROJECT),
                    fileName, returnCode, JDomUtils.getChildTextNullAsBlank(rspHeader, "returnMsg")));
        }
        Element rspBody = JDomUtils.getChildElement(rspRoot, "body");
        // A reply without body yields an empty string, as does an empty fileContent.
        return rspBody == null ? "" : decode(JDomUtils.getChildTextNullAsBlank(rspBody, "fileContent"), charset);
    }

    private static String encode(String content, String charset) {
        try {
            // Empty or null content becomes an empty string without encoding; an unknown charset
            // name becomes a service exception.
            return content == null || content.isEmpty() ? "" : Base64.encodeBase64String(content.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    private static String decode(String content, String charset) {
        try {
            // The text is trimmed first so whitespace around the XML text does not reach the
            // decoder.
            return content == null || content.isEmpty() ? "" : new String(Base64.decodeBase64(content.trim()), charset);
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}

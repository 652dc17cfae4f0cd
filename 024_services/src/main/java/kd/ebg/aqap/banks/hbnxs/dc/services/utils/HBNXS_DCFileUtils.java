/*
 * Exchanges XML with a front proxy over HTTP to move files. A "simulator" request, with a head of
 * date, time, bizType and sequence and a body of reqPara, is posted to the proxy. The reply's head
 * rspcode and its body status code must both be BIZ_SUCCESS before fileContent is returned.
 * downloadFile runs the chain pack, sendAndRecv, parse. Upload has pack and parse methods of the
 * same shape. The proxy address, port and timeout are bank parameters read from the current
 * request context. sendAndRecvMsgNew is a second transport built on the HttpConnection helpers of
 * AbstractImpl.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.HttpConnection;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

import org.jdom.Element;

public class HBNXS_DCFileUtils extends AbstractImpl {

    /**
     * These two values are sent as the head's bizType in upload and download requests.
     */
    private static String uploadFile = "uploadFile";
    private static String downloadFile = "downloadFile";

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HBNXS_DCFileUtils.class);

    public HBNXS_DCFileUtils() {
    }

    public static String sendAndRecv(String URLStr, String rqstStr) {
        //代理程序软件IP,端口,超时时间
        String ip = RequestContextUtils.getBankParameterValue("frontProxy_ip");
        if (null == ip || "".equals(ip)) {
            ip = RequestContextUtils.getBankParameterValue("ip");
        }
        String proxyPort1 = RequestContextUtils.getBankParameterValue("frontProxy_port");
        String proxyTimeOut1 = RequestContextUtils.getBankParameterValue("frontProxy_timeOut");
        // A missing or non-numeric frontProxy_timeOut throws NumberFormatException here, outside
        // the try, so it is not wrapped as a service exception.
        int proxyTimeOut = Integer.parseInt(proxyTimeOut1);
        // The timeout is in minutes. A value of 0 becomes 5, giving 1000*60*5 = 300000 ms, and a
        // value of 2 gives 120000 ms. It is used only as the connect timeout.
        if (proxyTimeOut == 0) {
            proxyTimeOut = 5;
        }
        String rspStr = "";
        try {
            URL realUrl = new URL("http://" + ip + ":" + proxyPort1 + URLStr);
            URLConnection conn = realUrl.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // setDoOutput lets the request carry a body; for HTTP URLs, asking for the output
            // stream turns the default GET into a POST.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(1000 * 60 * proxyTimeOut);
            // The request is written and flushed before getInputStream is called, because that
            // call completes the request and waits for the reply. Any I/O failure below is
            // rethrown as a service exception.
            try (OutputStream outputStream = conn.getOutputStream()) {
                try (PrintWriter out = new PrintWriter(outputStream)) {
                    out.print(rqstStr);
                    out.flush();
                    try (InputStream inputStream = conn.getInputStream()) {
                        rspStr = IOUtils.readFully(inputStream, "UTF-8");
                    }
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return rspStr;
    }

    /**
     * Asks the proxy for fileName in directory dir and returns the reply's fileContent text.
     * Failures in packing, in transport, or from a non-BIZ_SUCCESS code are all rethrown as
     * service exceptions.
     */
    public String downloadFile(String fileName, String dir) {

        try {
            String rqstStr = packDownlaodFileXML(fileName, dir);
            logger.info("代理程序发送的数据为" + rqstStr);
            String rspStr = sendAndRecv("/ent/transcode=b2e005111.do", rqstStr);
            return parseDownlaodFileXML(rspStr);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * The download request is serialized as UTF-8, while its reply is parsed as GBK in
     * parseDownlaodFileXML.
     */
    private String packDownlaodFileXML(String Filename, String FilePath) {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = createHead(HBNXS_DCFileUtils.downloadFile);
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "fileName", Filename);
        JDomUtils.addChild(reqPara, "filePath", FilePath);
        return JDomUtils.root2String(simulator, "UTF-8");
    }

    /**
     * Has the same shape as the download request, but with file and fileContent elements. It is
     * encoded as GBK, and its reply is parsed as UTF-8.
     */
    private String packUplaodFileXML(String Filename, String FileContent) {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = createHead(HBNXS_DCFileUtils.uploadFile);
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "file", Filename);
        JDomUtils.addChild(reqPara, "fileContent", FileContent);
        return JDomUtils.root2String(simulator, "GBK");
    }

    /**
     * Two checks run in order: the head's rspcode, then rspPara/status/code. Both must equal
     * BIZ_SUCCESS. The first check that fails throws with that level's code and message.
     */
    private String parseUplaodFileXML(String rspXml) {
        Element root = JDomUtils.string2Root(rspXml, "UTF-8");
        BankResponse rsp = parseHeader(root);
        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode()))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件上传异常 %1$s,%2$s",
                    "HBNXS_DCFileUtils_6",
                    "ebg-aqap-banks-hbnxs-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", //状态码
                ResManager.loadKDString("业务状态码","HBNXS_DCFileUtils_1",
                        "ebg-aqap-banks-hbnxs-dc",new Object[0]));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");//返回消息
        if (!"BIZ_SUCCESS".equals(ReturnCode))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件上传失败 %1$s,%2$s",
                    "HBNXS_DCFileUtils_7",
                    "ebg-aqap-banks-hbnxs-dc", new Object[0]), ReturnCode, ReturnMsg));
        // The upload reply's fileContent is read as an element and its trimmed text is returned.
        Element filContent = JDomUtils.getChildElementNotNull(rspPara, "fileContent");
        return filContent.getTextTrim();
    }

    /**
     * Mirrors the upload parse, but reads the reply as GBK, uses the download error texts, and
     * takes fileContent with getChildTextTrim.
     */
    private String parseDownlaodFileXML(String rspXml) {
        Element root = JDomUtils.string2Root(rspXml, "GBK");
        BankResponse rsp = parseHeader(root);
        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode()))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载异常 %1$s,%2$s",
                    "HBNXS_DCFileUtils_8",
                    "ebg-aqap-banks-hbnxs-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", //状态码
                ResManager.loadKDString("业务状态码","HBNXS_DCFileUtils_1",
                        "ebg-aqap-banks-hbnxs-dc",new Object[0]));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");//返回消息
        if (!"BIZ_SUCCESS".equals(ReturnCode))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件下载失败 %1$s,%2$s",
                    "HBNXS_DCFileUtils_9",
                    "ebg-aqap-banks-hbnxs-dc", new Object[0]), ReturnCode, ReturnMsg));
        return JDomUtils.getChildTextTrim(rspPara, "fileContent");
    }

    /**
     * Used when the caller has no sequence number; a fresh one comes from Sequence.genSequence.
     */
    public static Element createHead(String bizCode) {
        return createHead(bizCode, Sequence.genSequence());
    }

    /**
     * Stamps the head with the current date and time as formatted by DateTimeUtils, then with the
     * bizType code and seqno, in that element order.
     */
    public static Element createHead(String bizCode, String seqno) {
        Element head = new Element("head");
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.formatDate(new Date()));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.formatTime(new Date()));
        JDomUtils.addChild(head, "bizType", bizCode);
        JDomUtils.addChild(head, "sequence", seqno);
        return head;
    }

    /**
     * The success value expected both in the head rspcode and in the body status code.
     */
    public static final String BIZ_SUCCESS = "BIZ_SUCCESS";

    /**
     * Reads head/rspcode as the response code and head/rspMsg as the message. These names differ
     * from HBNXS_Parser.parserHead, which reads RtCode and RtMessage.
     */
    public static BankResponse parseHeader(Element root) {
        Element Head = JDomUtils.getChildElementNotNull(root, "head");
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "rspcode",
                ResManager.loadKDString("响应码", "HBNXS_DCFileUtils_5",
                        "ebg-aqap-banks-hbnxs-dc", new Object[0]));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);
        return response;
    }

    /**
     * A second transport using the inherited AbstractImpl stream helpers. It opens an
     * HttpConnection to frontProxy_ip and frontProxy_port with an empty path, sends the request,
     * closes the output and reads the reply. Unlike sendAndRecv, it does not fall back to the ip
     * parameter and passes the timeout value through unchanged.
     */
    private String sendAndRecvMsgNew(String rqstStr) {
        RequestContextUtils.getBankParameterValue("signProtocol");
        String frontIP = RequestContextUtils.getBankParameterValue("frontProxy_ip");
        String frontPort = RequestContextUtils.getBankParameterValue("frontProxy_port");
        String frontTime = RequestContextUtils.getBankParameterValue("frontProxy_timeOut");
        int port = Integer.parseInt(frontPort);
        int timeout = Integer.parseInt(frontTime);

        IConnection connection = new HttpConnection(frontIP, port, "", new HashMap<>(), timeout);
        openConnection(connection);
        try (OutputStream outputStream = getOutputStream(connection)) {
            send(outputStream, rqstStr);
            // The output side is closed before reading, so the whole request has been sent before
            // recv waits for the reply.
            closeOutputStreamQuietly(outputStream);
            try (InputStream inputStream = getInputStream(connection)) {
                return recv(inputStream);
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}

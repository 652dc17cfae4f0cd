/*
 * Moves files to and from the front proxy over HTTP. uploadFile and downloadFile each build a
 * UTF-8 "simulator" XML, with a head that carries bizType, date, time and sequence and a
 * body/reqPara that carries the file data. They send it through sendAndRecvMsg to the host and
 * port taken from the bank parameters. Each reply passes two checks: the head rspcode must be
 * BIZ_SUCCESS, then body/rspPara/status/code must be SUCCESS. Otherwise a service exception
 * carries the failing code and message. Both public methods rewrap any exception, including these,
 * through EBExceiptionUtil.serviceException.
 */
package kd.ebg.aqap.banks.srb.cmp.services.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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

import org.jdom.Element;

public class FileUtil extends AbstractImpl {
    private static EBGLogger ebgLogger = EBGLogger.getInstance().getLogger(FileUtil.class);

    /**
     * These are the bizType values written into the request head, and they pick the operation the
     * proxy performs.
     */
    private static String uploadFile = "uploadFile";
    private static String downloadFile = "downloadFile";


    /**
     * Returns the trimmed text of the reply's fileContent element. SalaryPaymentImpl calls this
     * for its detail file and ignores the value.
     */
    public String uploadFile(String fileName, String fileContent) {
        try {
            String rqstStr = packUplaodFileXML(fileName, fileContent);
            String rspStr = sendAndRecvMsg(rqstStr);
            return parseUplaodFileXML(rspStr);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public String downloadFile(String fileName) {
        try {
            String rqstStr = packDownlaodFileXML(fileName);
            String rspStr = sendAndRecvMsg(rqstStr);
            return parseDownlaodFileXML(rspStr);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }

    }

    private String packUplaodFileXML(String fileName, String fileContent) {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = createHead(uploadFile);
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");

        // The upload puts the file name in an element called "file", while the download request
        // uses "fileName".
        JDomUtils.addChild(reqPara, "file", fileName);

        // The whole content goes in as element text, and JDOM escapes XML special characters when
        // it writes it out.
        JDomUtils.addChild(reqPara, "fileContent", fileContent);
        return JDomUtils.root2String(simulator, "UTF-8");
    }


    private String packDownlaodFileXML(String fileName) {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = createHead(downloadFile);
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");

        JDomUtils.addChild(reqPara, "fileName", fileName);

        return JDomUtils.root2String(simulator, "UTF-8");
    }


    private String parseUplaodFileXML(String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, "UTF-8");
        BankResponse rsp = parseHeader(root);
        // This first check is the transport-level head code, made before the body is read at all.
        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("文件上传异常 ,%1$s,%2$s", "FileUtil_6", "ebg-aqap-banks-srb-cmp", new Object[0]),
                            rsp.getResponseCode(),
                            rsp.getResponseMessage()));
        }
        // The body, rspPara and status elements must all be present, and the code inside status is
        // required too. A missing one fails through the NotNull helpers.
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        //业务交易状态码
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", ResManager.loadKDString("业务状态码", "FileUtil_1", "ebg-aqap-banks-srb-cmp", new Object[0]));
        //响应码描述
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");
        // This second check is the business status code; a reply can pass the head check and still
        // fail here.
        if (!"SUCCESS".equals(ReturnCode)) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("文件上传失败 ,,%1$s,%2$s", "FileUtil_7", "ebg-aqap-banks-srb-cmp", new Object[0]),
                            ReturnCode,
                            ReturnMsg));

        }
        // The fileContent element must be present, and its trimmed text is what the upload
        // returns.
        Element filContent = JDomUtils.getChildElementNotNull(rspPara, "fileContent");
        String fileName = filContent.getTextTrim();

        return fileName;
    }


    private String parseDownlaodFileXML(String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, "UTF-8");
        BankResponse rsp = parseHeader(root);
        // Same two-level check as the upload, with download-specific messages.
        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("文件下载异常 ,,%1$s,%2$s", "FileUtil_8", "ebg-aqap-banks-srb-cmp", new Object[0]),
                            rsp.getResponseCode(),
                            rsp.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        //业务交易状态码
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code", ResManager.loadKDString("业务状态码", "FileUtil_1", "ebg-aqap-banks-srb-cmp", new Object[0]));
        //响应码描述
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");
        if (!"SUCCESS".equals(ReturnCode)) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("文件下载失败 ,,%1$s,%2$s", "FileUtil_9", "ebg-aqap-banks-srb-cmp", new Object[0]),
                            ReturnCode,
                            ReturnMsg));
        }


        // The trimmed fileContent text is the downloaded content, so leading and trailing
        // whitespace, including a final line break, is lost.
        String fileContent = JDomUtils.getChildTextTrim(rspPara, "fileContent");

        return fileContent;
    }


    /**
     * Each call gets a new sequence from Sequence.genSequence, so every request head has its own
     * sequence number.
     */
    public static Element createHead(String bizType) {
        return createHead(bizType, Sequence.genSequence());
    }

    public static Element createHead(String bizType, String seqno) {
        Element head = new Element("head");
        // The date and time come from two separate new Date() calls, so they can straddle midnight
        // and not match each other.
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.formatDate(new Date()));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.formatTime(new Date()));
        JDomUtils.addChild(head, "bizType", bizType);
        JDomUtils.addChild(head, "sequence", seqno);
        return head;
    }


    /**
     * rspcode is required and reported under the given label if missing, while a missing rspMsg
     * becomes blank. Upload and download share this method.
     */
    public static BankResponse parseHeader(Element root) {
        Element Head = JDomUtils.getChildElementNotNull(root, "head");
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "rspcode", ResManager.loadKDString("响应码", "FileUtil_5", "ebg-aqap-banks-srb-cmp", new Object[0]));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);
        return response;

    }

    /**
     * The ip, frontProxy_port and frontProxy_timeOut parameters are read on each call. A missing
     * or non-numeric port or timeout throws NumberFormatException at parseInt, which the public
     * callers wrap as a service exception.
     */
    private String sendAndRecvMsg(String rqstStr) {
        //From 网银前置
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String portStr = RequestContextUtils.getBankParameterValue("frontProxy_port");
        String timeOutStr = RequestContextUtils.getBankParameterValue("frontProxy_timeOut");
        String charsetName = "UTF-8";
        int port = Integer.parseInt(portStr);
        int timeOut = Integer.parseInt(timeOutStr);
        Map<String, String> header = new HashMap<>();
        // The connection uses an empty path and no extra headers, and the timeout value is passed
        // straight through.
        IConnection conn = new HttpConnection(ip, port, "", header, timeOut);
        openConnection(conn);
        try (OutputStream os = getOutputStream(conn)) {
            SRB_CMP_IOUtils.sendFully(os, rqstStr, charsetName);
            // The output stream is closed, and so flushed, before the reply is read, so the whole
            // request is sent first; try-with-resources closes it again afterwards.
            closeOutputStreamQuietly(os);
            try (InputStream is = getInputStream(conn)) {
                return SRB_CMP_IOUtils.readFully(is, charsetName);
            }
        } catch (IOException e) {
            // I/O failures during sending or reading are rethrown as service exceptions.
            throw EBExceiptionUtil.serviceException(e);
        }

    }

}

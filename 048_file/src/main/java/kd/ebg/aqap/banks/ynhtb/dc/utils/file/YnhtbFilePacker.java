package kd.ebg.aqap.banks.ynhtb.dc.utils.file;

import java.util.Date;

import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;

import org.jdom.Element;

/**
 * Builds the front proxy's file messages for upload and download: a "simulator" envelope with a
 * head (date, time, business type, sequence) and body/reqPara, always in UTF-8, which is the
 * encoding YnhtbFileParser reads the replies with.
 */
public class YnhtbFilePacker {

    /**
     * 前置机文件上传业务类型
     */
    private static final String BIZ_TYPE_UPLOAD = "uploadFile";

    /**
     * 前置机文件下载业务类型
     */
    private static final String BIZ_TYPE_DOWNLOAD = "downloadFile";

    private static final String ENCODING = "UTF-8";

    private YnhtbFilePacker() {
    }

    /**
     * 组装文件上传报文：reqPara 下放文件名(file)与文件内容(fileContent)
     *
     * @param fileName    上传后的文件名
     * @param fileContent 文件内容
     * @return 请求报文
     */
    public static String packUploadFileXML(String fileName, String fileContent) {
        Element root = JDomUtils.createRoot("simulator");
        JDomUtils.addChild(root, createHead(BIZ_TYPE_UPLOAD));
        Element body = JDomUtils.addChild(root, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "file", fileName);
        // The file content is sent as element text, exactly as given.
        JDomUtils.addChild(reqPara, "fileContent", fileContent);
        // Upload and download are serialised with the same ENCODING that the reply parser reads
        // with.
        return JDomUtils.root2String(root, ENCODING);
    }

    /**
     * 组装文件下载报文：reqPara 下放要下载的文件名(fileName)
     *
     * @param fileName 要下载的文件名
     * @return 请求报文
     */
    public static String packDownloadFileXML(String fileName) {
        Element root = JDomUtils.createRoot("simulator");
        JDomUtils.addChild(root, createHead(BIZ_TYPE_DOWNLOAD));
        Element body = JDomUtils.addChild(root, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "fileName", fileName);
        return JDomUtils.root2String(root, ENCODING);
    }

    /**
     * Head with request date and time (taken from one instant), business type and a new sequence.
     */
    private static Element createHead(String bizType) {
        Element head = new Element("head");
        // One Date feeds both fields, so reqDate and reqTime cannot fall on different days around
        // midnight.
        Date now = new Date();
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.formatDate(now));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.formatTime(now));
        JDomUtils.addChild(head, "bizType", bizType);
        // Every message gets a new sequence, including a repeated upload of the same file.
        JDomUtils.addChild(head, "sequence", Sequence.genSequence());
        return head;
    }
}

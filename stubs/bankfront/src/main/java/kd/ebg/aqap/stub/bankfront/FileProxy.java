// Stand-in for the banks' front-end servers, written for this project: the file service of the front-end proxy.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.util.Map;

/**
 * The file service of the proxy program on a bank's front-end machine, as the bank folders that put or fetch
 * files through it write it (003_cms, 004_dc, 024_services, 030_cmp, 043_services): an HTTP POST of an XML
 * {@code <simulator><head>reqDate, reqTime, bizType, sequence</head><body><reqPara>..</reqPara></body>}.
 * bizType "uploadFile" puts reqPara/fileContent on the machine under the name reqPara/file; "downloadFile" gives
 * back the file named reqPara/fileName (a reqPara/filePath is not needed: the files are kept by name). The
 * answer's head/rspcode is BIZ_SUCCESS for these two (BIZ_FAIL, with rspMsg, for anything else),
 * body/rspPara/status/code the bank's code for a done request (or FAIL for a missing file) with status/msg,
 * and body/rspPara/fileContent the stored name or the file's content. Bank-neutral.
 */
final class FileProxy {

    private FileProxy() {
    }

    /**
     * @param files   the front-end machine's files by name
     * @param charset of the request unless it names its own, and of the answer
     * @param done    status/code of a done request (SUCCESS; 024_services reads BIZ_SUCCESS)
     */
    static HttpFront.Reply answer(HttpFront.Request request, Map<String, String> files, String charset, String done)
            throws IOException {
        Element simulator;
        try {
            simulator = XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, charset));
        } catch (Exception e) {
            simulator = new Element("simulator");
        }
        String bizType = XmlCodec.text(simulator.getChild("head"), "bizType");
        Element reqPara = simulator.getChild("body") == null ? null : simulator.getChild("body").getChild("reqPara");
        String upload = XmlCodec.text(reqPara, "file");
        String download = XmlCodec.text(reqPara, "fileName");
        boolean known = "uploadFile".equals(bizType) && upload != null && !upload.isEmpty()
                || "downloadFile".equals(bizType) && download != null;
        String content = null;
        if (known && "uploadFile".equals(bizType)) {
            files.put(upload, Ledger.nz(reqPara.getChildText("fileContent")));
            content = upload;
        } else if (known) {
            content = files.get(download);
        }
        Element answer = new Element("simulator");
        Element head = XmlCodec.child(answer, "head");
        XmlCodec.add(head, "bizType", bizType);
        XmlCodec.add(head, "rspcode", known ? "BIZ_SUCCESS" : "BIZ_FAIL");
        XmlCodec.add(head, "rspMsg", known ? "成功" : "不支持的业务或报文不完整：" + bizType);
        Element rspPara = XmlCodec.child(XmlCodec.child(answer, "body"), "rspPara");
        Element status = XmlCodec.child(rspPara, "status");
        XmlCodec.add(status, "code", content != null ? done : "FAIL");
        XmlCodec.add(status, "msg", content != null ? "成功" : known ? "文件不存在：" + download : "不支持的业务");
        XmlCodec.add(rspPara, "fileContent", content);
        return new HttpFront.Reply(200, "text/xml; charset=" + charset, XmlCodec.encode(answer, charset),
                bizType + " " + (upload != null ? upload : download) + " " + (content != null ? done : "FAIL"));
    }
}

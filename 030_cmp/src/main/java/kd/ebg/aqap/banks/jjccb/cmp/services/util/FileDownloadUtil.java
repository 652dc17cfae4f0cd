/*
 * Fetches a file's content from the file proxy over the front proxy connection, and also holds the
 * message helpers that FileUploadUtil reuses. doBiz passes pack and a reply reader to exchange.
 * pack wraps the file name in a simulator message from createSimulator, and the reader checks the
 * reply with getRspPara before taking fileContent. getRspPara throws unless head/rspcode is
 * BIZ_SUCCESS and body/rspPara/status/code is SUCCESS, so any element it returns comes from a
 * reply that passed both checks. pack adds no length header.
 */
package kd.ebg.aqap.banks.jjccb.cmp.services.util;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 从金蝶代理程序下载银行返回的文件（批量代发结果、交易明细）
 * 请求为 simulator 报文：head 中 bizType=downloadFile，body/reqPara/fileName 为文件名；
 * 应答 head/rspcode 为 BIZ_SUCCESS 且 body/rspPara/status/code 为 SUCCESS 时，body/rspPara/fileContent 为文件内容。
 */
public class FileDownloadUtil extends AbstractBankXmlImpl {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileDownloadUtil.class);

    public static final String DOWNLOAD_FILE = "downloadFile";

    /**
     * 下载文件，返回文件内容
     */
    public String doBiz(String fileName) {
        logger.info("从金蝶代理程序下载文件：" + fileName);
        // The four PROXY_PROCESS steps are passed together with the packer and the reader, as in
        // FileUploadUtil.
        return exchange(new int[]{PROXY_PROCESS_PACK, PROXY_PROCESS_CONNECTION, PROXY_PROCESS_CONNECTED, PROXY_PROCESS_PARSE},
                () -> pack(fileName), rsp -> {
                    // A reply without fileContent yields an empty string, so a successful download
                    // never returns null.
                    String content = getRspPara(rsp).getChildText("fileContent");
                    return content == null ? "" : content;
                });
    }

    private String pack(String fileName) {
        Element simulator = createSimulator(DOWNLOAD_FILE);
        Element reqPara = simulator.getChild("body").getChild("reqPara");
        JDomUtils.addChild(reqPara, "fileName", fileName);
        // Serialized with the charset from Common.getCharset, and without Common's length header.
        return JDomUtils.root2String(simulator, Common.getCharset());
    }

    /**
     * 组装 simulator 报文的 head 和空的 body/reqPara
     */
    public static Element createSimulator(String bizType) {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = JDomUtils.addChild(simulator, "head");
        // One Date feeds both reqDate and reqTime, so the two describe the same instant.
        Date now = new Date();
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.formatDate(now));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.formatTime(now));
        JDomUtils.addChild(head, "bizType", bizType);
        // Each message gets a new value from Sequence.genSequence.
        JDomUtils.addChild(head, "sequence", Sequence.genSequence());
        Element body = JDomUtils.addChild(simulator, "body");
        // reqPara is left empty; callers look it up by name through body and fill it.
        JDomUtils.addChild(body, "reqPara");
        return simulator;
    }

    /**
     * 检查代理程序应答并取出 body/rspPara；任一层状态不成功时抛出异常
     */
    public static Element getRspPara(String rspStr) {
        Element simulator = JDomUtils.string2Root(rspStr, Common.getCharset());
        // head, body, rspPara and status are all required, and a missing one makes the NotNull
        // lookups fail.
        Element head = JDomUtils.getChildElementNotNull(simulator, "head");
        String rspCode = JDomUtils.getChildTextTrimNotNull(head, "rspcode",
                ResManager.loadKDString("响应码", "FileDownloadUtil_0", "ebg-aqap-banks-jjccb-cmp", new Object[0]));
        // A proxy-level error is reported with rspcode and rspMsg, and it is checked before the
        // body is read.
        if (!"BIZ_SUCCESS".equals(rspCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代理程序处理文件异常：%1$s,%2$s",
                    "FileDownloadUtil_1", "ebg-aqap-banks-jjccb-cmp", new Object[0]), rspCode,
                    JDomUtils.getChildTextNullAsBlank(head, "rspMsg")));
        }
        Element rspPara = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(simulator, "body"), "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        String code = JDomUtils.getChildTextTrimNotNull(status, "code",
                ResManager.loadKDString("业务状态码", "FileDownloadUtil_2", "ebg-aqap-banks-jjccb-cmp", new Object[0]));
        // A business-level error is reported with status/code and status/msg.
        if (!"SUCCESS".equals(code)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代理程序处理文件失败：%1$s,%2$s",
                    "FileDownloadUtil_3", "ebg-aqap-banks-jjccb-cmp", new Object[0]), code,
                    JDomUtils.getChildTextNullAsBlank(status, "msg")));
        }
        return rspPara;
    }

    /**
     * 连接金蝶代理程序（端口、协议取 frontProxy_Port、frontProxyProtocol）
     */
    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        // Connects through the front proxy, as FileUploadUtil does.
        return getFrontProxyConnection(factory);
    }

    @Override
    public String getBizCode() {
        return DOWNLOAD_FILE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代理程序下载文件", "FileDownloadUtil_4", "ebg-aqap-banks-jjccb-cmp", new Object[0]);
    }
}

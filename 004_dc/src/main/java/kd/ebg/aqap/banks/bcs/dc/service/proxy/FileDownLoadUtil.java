/*
 * Fetches a file that the bank left on the front-end machine, through the proxy program rather
 * than the bank connection. doBiz checks the name and runs exchange through the four proxy stages.
 * The request is built with createSimulator plus a fileName entry. The reply goes through
 * getRspPara, which checks the head and then the body status before returning rspPara, and
 * fileContent is read from that. createSimulator and getRspPara are static, and FileUploadUtil
 * builds its upload message and checks its reply with the same pair, so a change to either one
 * affects both transfers.
 */
package kd.ebg.aqap.banks.bcs.dc.service.proxy;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 从金蝶代理程序（frontProxy_Port）取银行放在前置机上的文件（交易明细、代发结果）。
 * 请求为 simulator 报文：head 含 reqDate、reqTime、bizType=downloadFile、sequence，body/reqPara/fileName 为文件名；
 * 应答 head/rspcode 为 BIZ_SUCCESS 且 body/rspPara/status/code 为 BIZ_SUCCESS 时，body/rspPara/fileContent 为文件内容。
 */
public class FileDownLoadUtil extends AbstractBankXmlImpl {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileDownLoadUtil.class);

    /**
     * Resource project key for every localized message in this class.
     */
    private static final String PROJECT = "ebg-aqap-banks-bcs-dc";

    public static final String DOWNLOAD_FILE = "downloadFile";

    /**
     * The one value that both the head rspcode and body/rspPara/status/code must equal.
     */
    public static final String BIZ_SUCCESS = "BIZ_SUCCESS";

    /**
     * 下载文件，返回文件内容
     */
    public String doBiz(String fileName) {
        // A null or empty name fails before any connection to the proxy is opened.
        if (StringUtils.isEmpty(fileName)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行未返回文件名", "FileDownLoadUtil_0",
                    PROJECT, new Object[0]));
        }
        logger.info("从金蝶代理程序下载文件：" + fileName);
        // The stage constants come from AbstractBankXmlImpl. The name is trimmed before packing,
        // so surrounding spaces from the bank never reach the proxy.
        return exchange(new int[]{PROXY_PROCESS_PACK, PROXY_PROCESS_CONNECTION, PROXY_PROCESS_CONNECTED, PROXY_PROCESS_PARSE},
                () -> pack(fileName.trim()), rsp -> {
                    String content = getRspPara(rsp).getChildText("fileContent");
                    // A reply without a fileContent element yields an empty string, so callers
                    // never receive null.
                    return content == null ? "" : content;
                });
    }

    private String pack(String fileName) {
        Element simulator = createSimulator(DOWNLOAD_FILE);
        // The chained getChild calls rely on createSimulator having already created body/reqPara.
        JDomUtils.addChild(simulator.getChild("body").getChild("reqPara"), "fileName", fileName);
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    /**
     * simulator 报文的 head 和空的 body/reqPara
     */
    public static Element createSimulator(String bizType) {
        // A single timestamp feeds both reqDate and reqTime, so the date and time always describe
        // the same moment.
        LocalDateTime now = LocalDateTime.now();
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = JDomUtils.addChild(simulator, "head");
        JDomUtils.addChild(head, "reqDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(head, "reqTime", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        JDomUtils.addChild(head, "bizType", bizType);
        // Each message gets a new sequence from Sequence.genSequence.
        JDomUtils.addChild(head, "sequence", Sequence.genSequence());
        Element body = JDomUtils.addChild(simulator, "body");
        JDomUtils.addChild(body, "reqPara");
        return simulator;
    }

    /**
     * 检查代理程序的应答并取出 body/rspPara；任一层不成功时抛出异常
     */
    public static Element getRspPara(String rspStr) {
        Element simulator = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = JDomUtils.getChildElementNotNull(simulator, "head");
        // A missing rspcode throws, with the localized label naming the missing item.
        String rspCode = JDomUtils.getChildTextTrimNotNull(head, "rspcode",
                ResManager.loadKDString("响应码", "FileDownLoadUtil_1", PROJECT, new Object[0]));
        // The head is checked before the body. The message carries rspMsg, or blank when it is
        // absent.
        if (!BIZ_SUCCESS.equals(rspCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代理程序处理文件异常：%1$s,%2$s",
                    "FileDownLoadUtil_2", PROJECT, new Object[0]), rspCode, JDomUtils.getChildTextNullAsBlank(head, "rspMsg")));
        }
        // body, rspPara and status are each required; any missing level throws.
        Element rspPara = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(simulator, "body"), "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        String code = JDomUtils.getChildTextTrimNotNull(status, "code",
                ResManager.loadKDString("业务状态码", "FileDownLoadUtil_3", PROJECT, new Object[0]));
        if (!BIZ_SUCCESS.equals(code)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代理程序处理文件失败：%1$s,%2$s",
                    "FileDownLoadUtil_4", PROJECT, new Object[0]), code, JDomUtils.getChildTextNullAsBlank(status, "msg")));
        }
        // Returned so each caller reads its own entries, such as fileContent, from the checked
        // reply.
        return rspPara;
    }

    /**
     * 连接金蝶代理程序（frontProxy_Port、frontProxyProtocol、frontProxy_timeOut）
     */
    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        // Connects to the proxy program using its own port, protocol and timeout settings rather
        // than to the bank.
        return getFrontProxyConnection(factory);
    }

    @Override
    public String getBizCode() {
        return DOWNLOAD_FILE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代理程序下载文件", "FileDownLoadUtil_5", PROJECT, new Object[0]);
    }
}

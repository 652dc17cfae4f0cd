/*
 * Fetches the content of a reply file through the front proxy. getContent runs the framework
 * exchange in four stages. pack builds a simulator request that asks for a file by name in the
 * configured data directory, and parse checks the proxy head and the body status before it returns
 * fileContent. The connection goes to the front proxy, not to the bank address.
 */
package kd.ebg.aqap.banks.lzb.dc.services.proxy;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.LZBDcMetaDataImpl;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 通过金蝶代理程序获取银行返回的应答文件（"代理程序获取"方式）
 * 请求为 simulator 报文：head 中 bizType=downloadFile，body/reqPara 中为文件名和前置机数据目录；
 * 应答 head/rspcode 为 BIZ_SUCCESS 且 body/rspPara/status/code 为 SUCCESS 时，body/rspPara/fileContent 为文件内容。
 */
public class FileDataFroxy extends AbstractBankXmlImpl {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileDataFroxy.class);

    /**
     * Used both as the head bizType and as this class's biz code.
     */
    private static final String DOWNLOAD_FILE = "downloadFile";

    /**
     * 取应答文件的内容
     *
     * @param fileName 银行应答中的文件名
     * @return 文件内容
     */
    public String getContent(String fileName) {
        logger.info("通过代理程序获取兰州银行应答文件：" + fileName);
        // The stages run pack, connection, connected and parse; the pack lambda captures the file
        // name, and parse receives the raw proxy reply.
        return exchange(new int[]{PROXY_PROCESS_PACK, PROXY_PROCESS_CONNECTION, PROXY_PROCESS_CONNECTED, PROXY_PROCESS_PARSE},
                () -> pack(fileName), this::parse);
    }

    private String pack(String fileName) {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = JDomUtils.addChild(simulator, "head");
        Date now = new Date();
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.formatDate(now));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.formatTime(now));
        JDomUtils.addChild(head, "bizType", DOWNLOAD_FILE);
        // Each download request gets its own sequence, separate from the bank request number.
        JDomUtils.addChild(head, "sequence", Sequence.genSequence());
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "fileName", fileName);
        String dataDir = RequestContextUtils.getBankParameterValue(LZBDcMetaDataImpl.DATA_DIR);
        // An unset data directory is sent as an empty filePath.
        JDomUtils.addChild(reqPara, "filePath", dataDir == null ? "" : dataDir);
        // Uses the same request charset that parse uses to read the reply.
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    private String parse(String rspStr) {
        Element simulator = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = JDomUtils.getChildElementNotNull(simulator, "head");
        String rspCode = JDomUtils.getChildTextTrimNotNull(head, "rspcode",
                ResManager.loadKDString("响应码", "FileDataFroxy_0", "ebg-aqap-banks-lzb-dc"));
        // There are two checks: rspcode "BIZ_SUCCESS" in the head, then status code "SUCCESS" in
        // the body. If either fails, a service exception is thrown that carries the matching
        // message text.
        if (!"BIZ_SUCCESS".equals(rspCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代理程序获取文件异常：%1$s,%2$s",
                    "FileDataFroxy_1", "ebg-aqap-banks-lzb-dc"), rspCode, JDomUtils.getChildTextNullAsBlank(head, "rspMsg")));
        }
        Element rspPara = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(simulator, "body"), "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");
        String code = JDomUtils.getChildTextTrimNotNull(status, "code",
                ResManager.loadKDString("业务状态码", "FileDataFroxy_2", "ebg-aqap-banks-lzb-dc"));
        if (!"SUCCESS".equals(code)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代理程序获取文件失败：%1$s,%2$s",
                    "FileDataFroxy_3", "ebg-aqap-banks-lzb-dc"), code, JDomUtils.getChildTextNullAsBlank(status, "msg")));
        }
        // A missing fileContent gives an empty string, not null, so a success reply without
        // content looks like an empty file.
        return JDomUtils.getChildTextNullAsBlank(rspPara, "fileContent");
    }

    /**
     * 连接金蝶代理程序（端口、协议取 frontProxy_Port、frontProxyProtocol）
     */
    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        return getFrontProxyConnection(factory);
    }

    @Override
    public String getBizCode() {
        return DOWNLOAD_FILE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代理程序获取应答文件", "FileDataFroxy_4", "ebg-aqap-banks-lzb-dc");
    }
}

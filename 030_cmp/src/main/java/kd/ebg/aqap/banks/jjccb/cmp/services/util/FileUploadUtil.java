/*
 * Uploads a file's text through the file proxy, using the same simulator message shape and reply
 * checks as FileDownloadUtil. pack puts the file name in reqPara/file and the content in
 * reqPara/fileContent. The reply goes through FileDownloadUtil.getRspPara, which throws on any
 * unsuccessful status. doBiz returns the name the proxy reports, or the requested name when none
 * is reported.
 */
package kd.ebg.aqap.banks.jjccb.cmp.services.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 通过金蝶代理程序把批量代发文件放到前置机，供 300002 交易读取
 * 请求为 simulator 报文：head 中 bizType=uploadFile，body/reqPara 中 file 为文件名、fileContent 为文件内容。
 */
public class FileUploadUtil extends AbstractBankXmlImpl {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileUploadUtil.class);

    public static final String UPLOAD_FILE = "uploadFile";

    /**
     * 上传文件，返回代理程序保存的文件名
     */
    public String doBiz(String fileName, String fileContent) {
        logger.info("通过金蝶代理程序上传文件：" + fileName);
        return exchange(new int[]{PROXY_PROCESS_PACK, PROXY_PROCESS_CONNECTION, PROXY_PROCESS_CONNECTED, PROXY_PROCESS_PARSE},
                () -> pack(fileName, fileContent), rsp -> {
                    // The proxy reports the saved name in fileContent; a missing or blank value
                    // falls back to the requested fileName.
                    String savedName = FileDownloadUtil.getRspPara(rsp).getChildTextTrim("fileContent");
                    return savedName == null || savedName.isEmpty() ? fileName : savedName;
                });
    }

    private String pack(String fileName, String fileContent) {
        Element simulator = FileDownloadUtil.createSimulator(UPLOAD_FILE);
        Element reqPara = simulator.getChild("body").getChild("reqPara");
        JDomUtils.addChild(reqPara, "file", fileName);
        // The content travels inline as element text, in the same message as the name.
        JDomUtils.addChild(reqPara, "fileContent", fileContent);
        return JDomUtils.root2String(simulator, Common.getCharset());
    }

    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        return getFrontProxyConnection(factory);
    }

    @Override
    public String getBizCode() {
        return UPLOAD_FILE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代理程序上传文件", "FileUploadUtil_0", "ebg-aqap-banks-jjccb-cmp", new Object[0]);
    }
}

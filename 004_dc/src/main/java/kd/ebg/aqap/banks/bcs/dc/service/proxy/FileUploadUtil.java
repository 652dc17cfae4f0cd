/*
 * Places a file on the front-end machine through the proxy program and returns the name the proxy
 * saved it under. The content lives on the instance, so setFileContent must be called before
 * doBiz, otherwise an empty file is sent. The message is built and the reply checked with
 * FileDownLoadUtil's shared createSimulator and getRspPara.
 */
package kd.ebg.aqap.banks.bcs.dc.service.proxy;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 通过金蝶代理程序（frontProxy_Port）把代发文件放到前置机，供 300002 交易按 file_name 读取。
 * 请求为 simulator 报文：head 中 bizType=uploadFile，body/reqPara 中 file 为文件名、fileContent 为文件内容；
 * 应答同 FileDownLoadUtil，body/rspPara/fileContent 为代理程序保存的文件名。
 */
public class FileUploadUtil extends AbstractBankXmlImpl {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileUploadUtil.class);

    public static final String UPLOAD_FILE = "uploadFile";

    /**
     * Per-instance state read by pack; it starts empty, so doBiz without a prior setFileContent
     * uploads an empty file.
     */
    private String fileContent = "";

    public String getFileContent() {
        return fileContent;
    }

    /**
     * 要上传的文件内容
     */
    public void setFileContent(String fileContent) {
        // A null value is stored as an empty string, so pack always adds a fileContent element.
        this.fileContent = fileContent == null ? "" : fileContent;
    }

    /**
     * 上传文件，返回代理程序保存的文件名
     */
    public String doBiz(String fileName) {
        logger.info("通过金蝶代理程序上传文件：" + fileName);
        return exchange(new int[]{PROXY_PROCESS_PACK, PROXY_PROCESS_CONNECTION, PROXY_PROCESS_CONNECTED, PROXY_PROCESS_PARSE},
                () -> pack(fileName), rsp -> {
                    // In this reply, fileContent carries the saved file name, not content. When it
                    // is empty, the requested name is returned instead.
                    String savedName = FileDownLoadUtil.getRspPara(rsp).getChildTextTrim("fileContent");
                    return StringUtils.isEmpty(savedName) ? fileName : savedName;
                });
    }

    private String pack(String fileName) {
        Element simulator = FileDownLoadUtil.createSimulator(UPLOAD_FILE);
        Element reqPara = simulator.getChild("body").getChild("reqPara");
        JDomUtils.addChild(reqPara, "file", fileName);
        // The content travels as element text and is encoded in the request charset when
        // serialized.
        JDomUtils.addChild(reqPara, "fileContent", fileContent);
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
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
        return ResManager.loadKDString("代理程序上传文件", "FileUploadUtil_0", "ebg-aqap-banks-bcs-dc", new Object[0]);
    }
}

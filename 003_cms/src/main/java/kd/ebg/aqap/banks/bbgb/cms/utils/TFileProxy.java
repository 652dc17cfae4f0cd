package kd.ebg.aqap.banks.bbgb.cms.utils;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * Puts a file on the front-end machine through the Kingdee front-end proxy (login setting frontProxy_Port), where
 * the batch message that names it in file_name reads it: a simulator message whose head/bizType is uploadFile and
 * whose body/reqPara carries file (the name) and fileContent, in the request charset. The proxy answers
 * head/rspcode BIZ_SUCCESS and body/rspPara/status/code SUCCESS when the file is stored.
 */
public class TFileProxy extends AbstractImpl {

    /**
     * Returns only once the proxy confirms the file is stored, otherwise it throws. It must
     * therefore finish before the batch message naming the file is sent.
     */
    public void upload(String fileName, String content) {
        exchange(() -> pack(fileName, content), this::check);
    }

    private String pack(String fileName, String content) {
        Element simulator = JDomUtils.createRoot("simulator");
        Element head = JDomUtils.addChild(simulator, "head");
        // One Date serves both reqDate and reqTime, so the two cannot fall on opposite sides of
        // midnight.
        Date now = new Date();
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.formatDate(now));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.formatTime(now));
        JDomUtils.addChild(head, "bizType", "uploadFile");
        JDomUtils.addChild(head, "sequence", Sequence.genSequence());
        Element reqPara = JDomUtils.addChild(JDomUtils.addChild(simulator, "body"), "reqPara");
        JDomUtils.addChild(reqPara, "file", fileName);
        JDomUtils.addChild(reqPara, "fileContent", content);
        // This message keeps its XML declaration and is not framed by TCommon, unlike the CMS
        // messages.
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    private Void check(String response) {
        Element simulator = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        String rspCode = JDomUtils.getChildTextTrim(JDomUtils.getChildElementNotNull(simulator, "head"), "rspcode");
        Element status = JDomUtils.getChildElementNotNull(JDomUtils.getChildElementNotNull(
                JDomUtils.getChildElementNotNull(simulator, "body"), "rspPara"), "status");
        String code = status.getChildTextTrim("code");
        // Both levels must succeed. The status code expected here is SUCCESS, while the download
        // side expects BIZ_SUCCESS.
        if (!"BIZ_SUCCESS".equals(rspCode) || !"SUCCESS".equals(code)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代理程序上传文件失败：%1$s,%2$s",
                    "TFileProxy_0", "ebg-aqap-banks-bbgb-cms", new Object[0]), rspCode + " " + code,
                    status.getChildTextTrim("msg")));
        }
        return null;
    }

    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        // Goes to the front-end proxy, not the bank's CMS socket.
        return getFrontProxyConnection(factory);
    }
}

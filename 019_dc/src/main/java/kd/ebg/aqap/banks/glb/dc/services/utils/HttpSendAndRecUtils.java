/*
 * Sends one signed batch-number request over an exchange connection and returns the batch number
 * the bank assigns. The request is written and the reply is read in the context charset, and the
 * connection is closed in the finally block whether the exchange succeeds or not. The reply is
 * then parsed as XML: its head must carry code 000000 and its body a non-empty batchNo. Any other
 * outcome, including a transport failure or an empty reply, ends in a service exception instead of
 * a return value.
 */
package kd.ebg.aqap.banks.glb.dc.services.utils;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

import org.jdom.Element;

/**
 * 付款前的一次额外交互：批量转账先以 CBE020110 向银行申请批次号，再用这个批次号发 CBE020111 付款报文。
 * 请求发往与其他服务相同的前置机地址 /corporbank/httpAccess。
 */
public class HttpSendAndRecUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HttpSendAndRecUtils.class);

    private HttpSendAndRecUtils() {
    }

    /**
     * 发送已签名的申请批次号报文，读取应答并取出银行分配的批次号（body/batchNo）
     *
     * @param requestXml 已签名的完整请求报文
     * @return 银行分配的批次号
     */
    public static String sendAndRecv(String requestXml) {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
        IConnection conn = factory.createExchangeConnection();
        String charset = RequestContextUtils.getCharset();
        String response;
        try {
            conn.openConnection();
            // The input stream is opened only after the whole request has been written, and both
            // streams close before the connection itself is closed in finally.
            try (OutputStream os = conn.getOutputStream()) {
                logger.info("申请批次号请求报文：" + requestXml);
                IOUtils.sendFully(os, requestXml, charset);
                try (InputStream is = conn.getInputStream()) {
                    response = IOUtils.readFully(is, charset);
                }
            }
        } catch (Exception e) {
            // Any failure while opening, writing or reading becomes one service exception with the
            // cause attached, so past this block response is always assigned.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("申请批次号时与银行通讯失败", "HttpSendAndRecUtils_0",
                    "ebg-aqap-banks-glb-dc", new Object[0]), e);
        } finally {
            conn.closeConnection();
        }
        logger.info("申请批次号响应报文：" + response);
        if (StringUtils.isEmpty(response)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("申请批次号银行响应内容为空", "HttpSendAndRecUtils_1",
                    "ebg-aqap-banks-glb-dc", new Object[0]));
        }
        // The reply is parsed with the same charset that was used to read it.
        Element root = JDomUtils.string2Root(response, charset);
        BankResponse headRsp = GLBParser.parseHeader(root.getChild("head"));
        // Without a batch number nothing has been sent yet, so a refusal here is a plain error and
        // no payment state changes.
        if (!"000000".equals(headRsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("申请批次号失败，银行返回码：%1$s，返回信息：%2$s", "HttpSendAndRecUtils_2",
                    "ebg-aqap-banks-glb-dc", new Object[0]), headRsp.getResponseCode(), headRsp.getResponseMessage()));
        }
        Element body = root.getChild("body");
        // A reply without a body gives null here and falls into the missing-batch-number error
        // below rather than a NullPointerException.
        String batchNo = body == null ? null : JDomUtils.getChildTextTrim(body, "batchNo");
        if (StringUtils.isEmpty(batchNo)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("申请批次号失败，银行未返回批次号", "HttpSendAndRecUtils_3",
                    "ebg-aqap-banks-glb-dc", new Object[0]));
        }
        return batchNo;
    }
}

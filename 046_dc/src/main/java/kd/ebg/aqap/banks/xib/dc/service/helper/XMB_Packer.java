/*
 * Builds and signs every request sent to the bank. createHeadRoot wraps a business body with the
 * transaction code, the customer number, a new request serial number and the request date and
 * time. sign posts that text to a separate signing service, checks the XML reply in parseSignRsp
 * and returns the same JSON with signData added at the top level. The signature covers the message
 * as it stood before signData was added, and configFactory sets the path and headers for the bank
 * exchange itself.
 */
package kd.ebg.aqap.banks.xib.dc.service.helper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.XibDcMetaImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

import org.jdom.Element;

/**
 * 厦门国际银行请求报文：JSON，顶层为公共字段（交易码、客户号、请求流水号、请求日期时间），业务内容在 body 中；
 * 发送前经签名服务签名，签名值放在 signData 中
 */
public class XMB_Packer {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(XMB_Packer.class);

    private static final String PROJECT = "ebg-aqap-banks-xib-dc";

    /**
     * 银企直连接口地址
     */
    public static final String URI = "/ifspesi/dbe/api";

    public XMB_Packer() {}

    /**
     * 组装请求报文
     *
     * @param transCode 交易码，例如 IESI109008
     * @param reqBody   业务内容
     * @return JSON 文本
     */
    public static String createHeadRoot(String transCode, JsonObject reqBody) {
        // Read once, so the date and time fields come from the same instant and cannot straddle
        // midnight.
        LocalDateTime now = LocalDateTime.now();
        JsonObject root = new JsonObject();
        root.addProperty("transCode", transCode); // 交易码
        String custId = RequestContextUtils.getBankParameterValue(XibDcMetaImpl.CUST_Id);
        // A missing customer number is sent as an empty string, so the field is always present.
        root.addProperty("custId", custId == null ? "" : custId); // 客户号
        // Each call draws a new serial, so building a request again never repeats an earlier
        // reqSeqNo.
        root.addProperty("reqSeqNo", Sequence.gen18Sequence()); // 请求流水号
        root.addProperty("reqDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd"))); // 请求日期
        root.addProperty("reqTime", now.format(DateTimeFormatter.ofPattern("HHmmss"))); // 请求时间
        // A null body is sent as an empty object, so "body" is always present in the request.
        root.add("body", reqBody == null ? new JsonObject() : reqBody);
        return root.toString();
    }

    /**
     * 发往银行的接口地址和 http 头
     */
    public static void configFactory(ConnectionFactory connectionFactory) {
        // Applied to the factory the caller passes in; sign sets its own Content-Type for the
        // signing call.
        connectionFactory.setUri(URI);
        connectionFactory.setHttpHeader("Content-Type", "text/json");
        connectionFactory.setHttpHeader("Accept-Charset", "GBK");
    }

    /**
     * 请求报文送签名服务签名（INFOSEC_SIGN/1.0），签名值放入报文的 signData 后返回
     * 签名服务应答：head.result 为 0 成功，body.sign 为签名值
     */
    public static String sign(String reqMsg) throws EBServiceException {
        // Empty input is refused before any connection is opened.
        if (StringUtils.isEmpty(reqMsg)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("待签名的报文为空", "XMB_Packer_0", PROJECT, new Object[0]));
        }
        String signRsp;
        try {
            ConnectionFactory connFactory = ConnectionFactory.getInstanceAutoInit();
            String charset = RequestContextUtils.getCharset();
            // The length header counts encoded bytes in the request charset, or in UTF-8 when no
            // charset is set, rather than characters.
            byte[] body = reqMsg.getBytes(StringUtils.isEmpty(charset) ? "UTF-8" : charset);
            connFactory.setHttpHeader("Content-Length", String.valueOf(body.length));
            connFactory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
            IConnection signConn = connFactory.createSignConnection();
            signConn.openConnection();
            // The finally block closes the connection even when writing or reading throws; the
            // streams are closed first by try-with-resources.
            try {
                try (OutputStream out = signConn.getOutputStream()) {
                    IOUtils.sendFully(out, reqMsg);
                    try (InputStream in = signConn.getInputStream()) {
                        signRsp = IOUtils.readFully(in);
                    }
                }
            } finally {
                signConn.closeConnection();
            }
        } catch (EBServiceException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败", "XMB_Packer_1", PROJECT, new Object[0]), e);
        }
        String signData = parseSignRsp(signRsp);
        // The request text is parsed again and signData is appended, so the returned JSON holds
        // every field of the original plus the signature.
        JsonObject root = new JsonParser().parse(reqMsg).getAsJsonObject();
        root.addProperty("signData", signData);
        return root.toString();
    }

    private static String parseSignRsp(String signRsp) {
        // Logged before any check, so a rejected reply can still be inspected.
        log.info("签名服务应答：" + signRsp);
        if (StringUtils.isEmpty(signRsp)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容为空", "XMB_Packer_2", PROJECT, new Object[0]));
        }
        // Unlike the bank's JSON messages, the signing reply is XML. A reply with no head, a
        // result other than 0, or no non-empty sign each raises its own message.
        Element root = JDomUtils.string2Root(signRsp, "UTF-8");
        Element head = root.getChild("head");
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有head节点", "XMB_Packer_3", PROJECT, new Object[0]));
        }
        String result = head.getChildTextTrim("result");
        if (!"0".equals(result)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败,返回结果为%s", "XMB_Packer_4", PROJECT, new Object[0]), result));
        }
        Element body = root.getChild("body");
        String sign = body == null ? null : body.getChildTextTrim("sign");
        if (StringUtils.isEmpty(sign)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有签名值", "XMB_Packer_5", PROJECT, new Object[0]));
        }
        // Line breaks inside the signature are removed, so it sits in the JSON as one unbroken
        // string.
        return sign.replace("\r", "").replace("\n", "");
    }
}

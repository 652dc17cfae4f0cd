/*
 * Signs bank request messages through a separate sign server. The payload is either a JDOM element
 * serialized as GBK or a ready string, and it is wrapped in a fixed msg_id 1005 envelope. The
 * envelope is written over a sign connection from the inherited connection factory, and the reply
 * is parsed for its signed_data text. Each static sign method builds a fresh instance and runs
 * createSignReqMsg, dosign and getSignedData in that order, each step feeding the next. Failures
 * surface as EBServiceException, and only the Element overload checks the signing switch in the
 * business config.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.sign;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.util.EncodingUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class SignService extends AbstractImpl {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignService.class);


    /**
     * When signing is switched off, this returns the literal four-character string "null", not a
     * null reference, so callers get a placeholder without any network call.
     */
    public static String sign(Element opReq) throws EBServiceException {
        logger.info("---------签名开始----------");
        if (!BankBusinessConfig.isSig()) {
            return "null";
        }
        SignService signService = new SignService();
        String originData = signService.createSignReqMsg(opReq);
        String sidnedContent = signService.dosign(originData);
        String signedData = signService.getSignedData(sidnedContent);
        logger.info("---------签名完成----------");
        return signedData;

    }

    /**
     * No signing switch is checked here, unlike the Element overload, so every call reaches the
     * sign server, and the string is embedded as-is into origin_data.
     */
    public static String sign(String opReq) throws EBServiceException {
        logger.info("---------签名开始----------");
        SignService signService = new SignService();
        String originData = signService.createSignReqMsg(opReq);
        String sidnedContent = signService.dosign(originData);
        String signedData = signService.getSignedData(sidnedContent);
        logger.info("---------签名完成----------");
        return signedData;
    }

    /**
     * Sends the envelope and returns the reply with surrounding whitespace trimmed.
     * EBServiceException from the transport passes through unchanged so its message is kept, while
     * any other exception is wrapped together with its cause.
     */
    private String dosign(String signMsg) throws EBServiceException {
        String sidnedContent = null;
        try {
            logger.info("签名请求报文:\n" + signMsg);
            sidnedContent = sendAndRcv4Sign(signMsg);
            logger.info("签名返回报文:" + sidnedContent);
            return sidnedContent.trim();
        } catch (EBServiceException ex) {
            throw ex;
        } catch (Exception ex) {
            EBServiceException e = EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("签名服务器签名失败,原因:%1$s", "SignService_6", "ebg-aqap-banks-nbcb-dc", new Object[0])
                            , ex.getMessage()), ex);
            logger.error("", e);
            throw e;
        }
    }

    private String createSignReqMsg(Element opReq) throws EBServiceException {
        // Serializes the element in GBK so the text matches the charset declared in the envelope
        // and the one used for the length count.
        String originData = DomHelper.element2StringPlain(opReq, "gbk");
        return createSignReqMsg(originData);
    }


    private String createSignReqMsg(String originData) throws EBServiceException {
        // origin_data_len is the GBK byte count, not the character count: "ab" gives 2, and a
        // single Chinese character also gives 2 because GBK stores it in two bytes. originData is
        // inserted without any escaping.
        return "<?xml version=\"1.0\" encoding=\"gbk\" ?>\n" + "<msg>\n" + "<msg_head>\n" + "<msg_type>0</msg_type>\n" + "<msg_id>1005</msg_id>\n" + "<msg_sn>0</msg_sn>\n" + "<version>1</version>\n" + "</msg_head>\n" + "<msg_body>\n" + "<origin_data_len>" + EncodingUtil.encode(originData, "gbk").length + "</origin_data_len>\n" + "<origin_data>" + originData + "</origin_data>\n" + "</msg_body>\n" + "</msg>";
    }

    private String getSignedData(String sidnedContent) throws EBServiceException {
        logger.info("准备解析返回的节点<signed_data>数据.");
        // A reply without an XML declaration gets one prepended together with an opening <msg>
        // tag, so such a reply must begin inside msg and end with </msg> for the parse to succeed.
        if (!sidnedContent.startsWith("<?xml")) {
            String add = "<?xml version=\"1.0\" encoding=\"gb2312\"?><msg>";
            logger.info("返回数据未包含<?xml 头指令,银企补充数据:" + add);
            sidnedContent = add + sidnedContent;
        }
        Element msg = JDomUtils.string2Root(sidnedContent, "GBK");
        Element msgBody = DomHelper.getChildElementNotNull(msg, "msg_body");
        String errorNo = DomHelper.getChildText(msgBody, "error_no");
        // Any error_no element in msg_body aborts with that number before signed_data is looked
        // at.
        if (null != errorNo) {
            EBServiceException ex = EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("签名失败, 签名返回错误号<error_no>:%1$s", "SignService_7", "ebg-aqap-banks-nbcb-dc", new Object[0])
                            , errorNo));
            logger.error("", ex);
            throw ex;
        }

        String signedData = DomHelper.getChildTextNotNull(msgBody, "signed_data");
        if (signedData != null)
            return signedData;
        EBServiceException e = EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,返回数据中节点<signed_data>不存在", "SignService_2", "ebg-aqap-banks-nbcb-dc", new Object[0]));
        logger.error("", e);
        throw e;

    }

    /**
     * Opens a new sign connection for each request, writes the message in GBK and reads back the
     * whole reply as one string.
     */
    private String sendAndRcv4Sign(String signMsg) throws EBServiceException {
        try {
            ConnectionFactory connectionFactory = this.getConnectionFactory();
            IConnection connection = connectionFactory.createSignConnection();
            connection.openConnection();
            try (OutputStream outputStream = connection.getOutputStream()) {
                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(outputStream, "gbk"));
                wr.write(signMsg);
                logger.info("发送签名请求包{}", signMsg);
                logger.info("是网络代理吗{}",EBContext.getContext().getProxyType());
                // The flush pushes the buffered request into the stream before reading; without it
                // the server would still be waiting for data held in the writer.
                wr.flush();
                try (InputStream inputStream = connection.getInputStream()) {
                    logger.info("接收签名请求");
                    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, "gbk"));
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    // Reads until end of stream, so the reply is complete only once the server
                    // closes its side, and line breaks are dropped when the lines are joined.
                    while ((line = rd.readLine()) != null) {
                        logger.info("读取报文:" + line);
                        sb.append(line);
                    }
                    return sb.toString();
                }
            }
        } catch (ConnectException e) {
            EBServiceException ex = EBExceiptionUtil.serviceException(ResManager.loadKDString("无法连接签名服务器,请检查网络连接或者配置信息", "SignService_3", "ebg-aqap-banks-nbcb-dc", new Object[0]));
            logger.info("", ex);
            throw ex;
        } catch (Exception e) {
            EBServiceException ex = EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名过程中发生异常,原因:%1$s, 请检查。", "SignService_8", "ebg-aqap-banks-nbcb-dc", new Object[0]), e.getMessage()));
            logger.info("", ex);
            throw ex;
        }
    }
}

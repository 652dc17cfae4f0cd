/*
 * Sends a bank response string to a signature-verification service and returns the verified
 * content taken from that service's XML reply, and separately reads the code and message from a
 * JSON reply. decodeRsp makes the round trip over a sign connection and passes the raw reply to
 * parseSignRspMsg. parseSignRspMsg walks head/result and body/sic and throws a service exception
 * at the first missing or bad part. paseHeadRoot does not depend on the other two methods;
 * QueryImpl.parse uses it to read a query reply.
 */
package kd.ebg.aqap.banks.xib.dc.service.helper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

import org.jdom.Element;

public class XMB_Parser {

    public XMB_Parser() {}

    /**
     * Returns the trimmed text of the sic element after a successful verify call. Any failure that
     * reaches the outer catch is rethrown as an EBServiceException.
     */
    public static String decodeRsp(String retMsgInfo)
        throws EBServiceException
    {
        String signRspMsg = "";
        try
        {
            EBGLogger log = EBGLogger.getInstance().getLogger(XMB_Parser.class);
            log.info(retMsgInfo);
            if (StringUtils.isEmpty(retMsgInfo))
                EBExceiptionUtil.serviceException(ResManager.loadKDString("厦门银行响应内容为空", "XMB_Parser_0", "ebg-aqap-banks-xib-dc", new Object[0]));
            // Both headers go on the factory before createSignConnection, so the connection is
            // created with them already in place.
            ConnectionFactory connFactory = ConnectionFactory.getInstanceAutoInit();
            String charset = RequestContextUtils.getCharset();
            byte body[] = retMsgInfo.getBytes(charset);
            // The length counts bytes in the request charset, not characters. For example, under
            // UTF-8 a two-character Chinese message gives 6.
            connFactory.setHttpHeader("Content-Length", (new StringBuilder()).append(body.length).append("").toString());
            connFactory.setHttpHeader("Content-Type", "INFOSEC_VERIFY_SIGN/1.0");
            IConnection signConn = connFactory.createSignConnection();
            signConn.openConnection();
            try
            {
                OutputStream out = signConn.getOutputStream();
                // Holds the first failure from the body so that a later close() error is added to
                // it as suppressed and does not replace it; throwable1 does the same for the input
                // stream.
                Throwable throwable = null;
                try
                {
                    IOUtils.sendFully(out, retMsgInfo);
                    try
                    {
                        InputStream in = signConn.getInputStream();
                        Throwable throwable1 = null;
                        try
                        {
                            signRspMsg = IOUtils.readFully(in);
                        }
                        catch(Throwable throwable2)
                        {
                            throwable1 = throwable2;
                            throw throwable2;
                        }
                        finally
                        {
                            if(in != null)
                                if(throwable1 != null)
                                    try
                                    {
                                        in.close();
                                    }
                                    catch(Throwable throwable3)
                                    {
                                        throwable1.addSuppressed(throwable3);
                                    }
                                else
                                    in.close();
                        }
                    }
                    catch(Exception e) { }
                }
                catch(Throwable throwable4)
                {
                    throwable = throwable4;
                    throw throwable4;
                }
                finally
                {
                    if(out != null)
                        if(throwable != null)
                            try
                            {
                                out.close();
                            }
                            catch(Throwable throwable5)
                            {
                                throwable.addSuppressed(throwable5);
                            }
                        else
                            out.close();
                }
            }
            catch(Exception e) { }
        }
        catch(Throwable e)
        {
            // A service exception keeps its own message, and any other throwable is wrapped in the
            // verify-failed message with the original kept as the cause.
            if(e instanceof EBServiceException)
                throw (EBServiceException)e;
            else
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败", "XMB_Parser_1", "ebg-aqap-banks-xib-dc", new Object[0]), e);
        }
        return parseSignRspMsg(signRspMsg);
    }

    /**
     * Checks the reply in a fixed order: non-empty, head present, result equal to 1, body present,
     * sic present, sic text non-empty. The first check that fails decides which localized message
     * the exception carries.
     */
    private static String parseSignRspMsg(String signRspMsg)
        throws EBServiceException
    {
        EBGLogger log = EBGLogger.getInstance().getLogger(XMB_Parser.class);
        log.info(signRspMsg);
        if (StringUtils.isEmpty(signRspMsg))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,验签名响应内容为空", "XMB_Parser_2", "ebg-aqap-banks-xib-dc", new Object[0]));
        // The declaration is put in front of the reply, and the text is then parsed as UTF-8 by
        // string2Root.
        signRspMsg = (new StringBuilder()).append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>").append(signRspMsg).toString();
        Element signRspRoot = JDomUtils.string2Root(signRspMsg, "UTF-8");
        if (signRspRoot.getChild("head") == null)
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,签名响应内容中没有head节点", "XMB_Parser_3", "ebg-aqap-banks-xib-dc", new Object[0]));
        String retult = signRspRoot.getChild("head").getChildText("result");
        // The comparison ignores case, and a missing result element gives null, so the check
        // fails. That null reaches the message through %s, giving "null".
        if (!"1".equalsIgnoreCase(retult))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("验签名失败,返回结果为%s", "XMB_Parser_8", "ebg-aqap-banks-xib-dc", new Object[0]), new Object[] {
                retult
            }));
        Element body = signRspRoot.getChild("body");
        if (body == null)
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,签名响应内容中没有body节点", "XMB_Parser_5", "ebg-aqap-banks-xib-dc", new Object[0]));
        Element sicRoot = body.getChild("sic");
        if (sicRoot == null)
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,签名响应内容中没有sic节点", "XMB_Parser_6", "ebg-aqap-banks-xib-dc", new Object[0]));
        // Because the text is trimmed, a sic element holding only whitespace counts as empty and
        // is rejected.
        String siced = sicRoot.getTextTrim();
        if (StringUtils.isEmpty(siced))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签名失败,签名响应内容中sic节点内容为空", "XMB_Parser_7", "ebg-aqap-banks-xib-dc", new Object[0]));
        log.info("验签名成功");
        return siced;
    }

    /**
     * The reply must be a top-level JSON object that has both respCode and respMsg.
     * getAsJsonObject throws if the top level is not an object. A missing key makes get return
     * null, so getAsString then throws.
     */
    public static BankResponse paseHeadRoot(String retMsgDecoded)
    {
        BankResponse bankResponse = new BankResponse();
        com.google.gson.JsonParser jsonParser = new com.google.gson.JsonParser();
        JsonObject jsonObject = jsonParser.parse(retMsgDecoded).getAsJsonObject();
        bankResponse.setResponseCode(jsonObject.get("respCode").getAsString());
        bankResponse.setResponseMessage(jsonObject.get("respMsg").getAsString());
        return bankResponse;
    }
}

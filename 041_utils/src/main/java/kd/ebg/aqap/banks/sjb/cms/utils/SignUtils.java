/*
 * Obtains a signature for a payload from a signing server reached through the framework's
 * connection factory. sign logs the input, doSign sends it over a sign connection and reads back
 * the whole reply, and getSignedData cuts out the text between the first <signed_data> and
 * </signed_data> tags. A failure at either step surfaces as an EBServiceException.
 */
package kd.ebg.aqap.banks.sjb.cms.utils;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

public class SignUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SignUtils.class);

    /**
     * The reply must be received before it is parsed, and only the inner text of signed_data is
     * returned, not the whole reply.
     */
    public static String sign(String OrgData) throws EBServiceException {
        logger.info("签名原始内容:" + OrgData);
        String signRspMsg = doSign(OrgData);
        String signedData = SignUtils.getSignedData(signRspMsg);
        logger.info("签名成功.");
        return signedData;
    }
    
    /**
     * 获取<signed_data>返回值
     * 
     * @param signedContent 签名服务器返回的报文
     */
    private static String getSignedData(String signedContent) throws EBServiceException {
        logger.info("准备解析返回的签名数据： " + signedContent);
        String signData = "";
        try {
            // A null or empty reply is rejected here, before indexOf would be called on it.
            if (StringUtils.isEmpty(signedContent)) {
                throw EBExceiptionUtil.serviceException(
                        ResManager.loadKDString("签名失败, 签名时银行返回报文为空.", "SignUtils_0", "ebg-aqap-banks-sjb-cms", new Object[0]));
            }
            // Only the first opening tag and the first closing tag are used, and both must be
            // present or signing fails.
            int start = signedContent.indexOf("<signed_data>");
            int end = signedContent.indexOf("</signed_data>");
            if (-1 == start || -1 == end) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败, 签名返回报文中不包含<signed_data></signed_data>节点",
                        "SignUtils_1", "ebg-aqap-banks-sjb-cms", new Object[0]));
            }
            // The offset adds 13, the length of <signed_data>: 11 letters plus the two angle
            // brackets. For the reply <r><signed_data>AB</signed_data></r>, start is 3, the
            // content begins at 16 and end is 18, so the result is AB.
            signData = signedContent.substring(start + String.valueOf("signed_data").length() + 2, end);
            // Tags that are present but have nothing between them also count as a failed
            // signature.
            if (StringUtils.isEmpty(signData)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败, <signed_data>返回值：%s", "SignUtils_5", "ebg-aqap-banks-sjb-cms", new Object[0]),
                        signData));
            }
            return signData;
        } catch (EBServiceException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败, 解析签名报文异常:%s", "SignUtils_6", "ebg-aqap-banks-sjb-cms", new Object[0]), e.getMessage()),
                    e);
        }
    }

    /**
     * 发送签名数据给签名服务器,并返回签名后数据
     * 
     * @param signMsg 待签名数据
     */
    private static String doSign(String signMsg) throws EBServiceException {
        try {
            // A new sign connection is created and opened on every call, and the request is
            // written in full before the reply is read.
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            IConnection conn = factory.createSignConnection();
            conn.openConnection();
            // try-with-resources closes both streams whether or not the exchange succeeds.
            try (OutputStream outputStream = conn.getOutputStream(); InputStream inputStream = conn.getInputStream()) {
                IOUtils.sendFully(outputStream, signMsg);
                return IOUtils.readFully(inputStream);
            }
        } catch (Throwable e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Converts a string to bytes in the named charset. An unknown charset is wrapped in an
     * EBServiceException with the cause attached.
     */
    private static byte[] encode(String str, String encoding) throws EBServiceException {
        byte[] bytes = new byte[]{};
        try {
            bytes = str.getBytes(encoding);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("编码失败:%s", "SignUtils_7", "ebg-aqap-banks-sjb-cms", new Object[0]), e.getMessage()), e);
        }
        return bytes;
    }
}

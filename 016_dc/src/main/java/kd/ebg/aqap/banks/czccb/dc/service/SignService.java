/*
 * Obtains a signature for outgoing data by sending the data over a sign connection from the
 * framework's connection factory and cutting the sign element out of the reply. Any failure while
 * connecting, sending, reading or extracting ends in a service exception whose message includes
 * the cause.
 */
package kd.ebg.aqap.banks.czccb.dc.service;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;

public class SignService {

    /**
     * Null data fails at once; any other input is sent to the signing service in the given
     * encoding.
     */
    public static String getSignData(String data, String encoding) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(SignService.class);
        if (data == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容为空", "SignService_0", "ebg-aqap-banks-czccb-dc", new Object[0]));
        }
        String signData = "";
        try {
            logger.info("签名数据为：" + data);
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            // Set before createSignConnection is called, so the header is already on the factory
            // when the connection is built.
            factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
            IConnection signConn = factory.createSignConnection();
            signConn.openConnection();
            try (OutputStream os = signConn.getOutputStream()) {

                IOUtils.sendFully(os, data, encoding);
                try (InputStream is = signConn.getInputStream()) {
                    signData = IOUtils.readFully(is);
                    logger.info("签名后数据为：\n" + signData);
                    // Keeps everything from "<sign>" through the end of "</sign>", which is 7
                    // characters long, hence the + 7. For example, "a<sign>X</sign>b" yields
                    // "<sign>X</sign>". If either tag is missing, indexOf gives -1 and substring
                    // throws, which lands in the catch below.
                    signData = signData.substring(signData.indexOf("<sign>"), signData.indexOf("</sign>") + 7);
                    // Line breaks inside the extracted signature are removed.
                    signData = signData.replace("\n", "");

                } catch (Exception e) {
                    logger.error("签名异常：" + e);
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%s签名失败", "SignService_2", "ebg-aqap-banks-czccb-dc", new Object[0]), e.toString()));
                }
            } catch (Exception e) {
                logger.error("签名异常：" + e);
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%s签名失败", "SignService_2", "ebg-aqap-banks-czccb-dc", new Object[0]), e.toString()));
            }
        } catch (Exception e) {
            logger.error("签名异常：" + e);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("%s签名失败", "SignService_2", "ebg-aqap-banks-czccb-dc", new Object[0]), e.toString()));
        }
        // Reached only after the sign element was read and extracted without error.
        return signData;
    }
}

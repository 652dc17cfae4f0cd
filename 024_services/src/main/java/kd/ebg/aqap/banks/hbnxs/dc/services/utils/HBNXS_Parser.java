/*
 * Helpers for the bank's replies. getMsg checks the encryption flag and decrypts the body with
 * 3DES when it is set. parserHead copies RtCode and RtMessage from the head into a BankResponse.
 * PaymentImpl calls getMsg and then parserHead, while QryPaymentImpl calls only parserHead.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class HBNXS_Parser {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HBNXS_Parser.class);

    public static final String CONFIG_PROPERTIES_CERT_KEY = "clientKey";

    /**
     * No validation is done here. Callers decide success by comparing the returned code with
     * "00000".
     */
    public static BankResponse parserHead(Element root) {
        BankResponse bankResponse = new BankResponse();
        Element head = JDomUtils.getChildElement(root, "head");
        String code = JDomUtils.getChildText(head, "RtCode");
        String msg = JDomUtils.getChildText(head, "RtMessage");
        bankResponse.setResponseCode(code);
        bankResponse.setResponseMessage(msg);
        return bankResponse;
    }

    public static String getMsg(String msg) {
        // 第17位为加密标志，1表示包体经3DES加密
        String flag = msg.substring(16, 17);
        String bodyData = "";
        if ("1".equals(flag)) {
            // An encrypted reply has a 23-character prefix before the ciphertext, so it must be
            // longer than 23 characters. For example, a 100-character reply leaves 77 characters
            // to decrypt with the priSecret key from DESUtil.getCA.
            if (msg.length() > 23) {
                String priSecret = DESUtil.getCA("priSecret");
                bodyData = msg.substring(23, msg.length());
                String decodeMsg = DESUtil.decode3Des(priSecret, bodyData);
                logger.info("解密数据为：" + decodeMsg);
                return decodeMsg;
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回数据无法解析：%s",
                        "HBNXS_Parser_1", "ebg-aqap-banks-hbnxs-dc", new Object[0]), msg));
            }
        } else {
            // An unencrypted reply is returned whole, prefix included.
            return msg;
        }
    }
}

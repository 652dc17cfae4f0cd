/*
 * Reads a transfer reply and writes the outcome onto payment records. The head is checked first
 * through GLBParser.parseHeader. Any code other than "000000" marks every payment in the array as
 * failed, using the bank code and message. Otherwise the body's TransStatus is mapped to a
 * success, failure or submitted state with a localized message, and only the first payment in the
 * array is updated.
 */
package kd.ebg.aqap.banks.njb.dc.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 转账结果解析
 *
 */
public class GLBTransferParser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(GLBTransferParser.class);


    /**
     * 转账结果解析
     *
     * @param paymentInfos 付款信息
     * @param rspStr       银行响应报文
     * @throws EBServiceException
     */
    public static void parseTransfer(PaymentInfo[] paymentInfos, String rspStr) throws EBServiceException {
        logger.info("接受到的报文信息为：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        // The reply is parsed with the request charset, and head and body are looked up as direct
        // children of the root.
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element head = bank_root.getChild("head");
        Element body = bank_root.getChild("body");

        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        // Only this first entry receives the detailed status, so the array must hold at least one
        // payment.
        PaymentInfo paymentInfo = paymentInfos[0];
        if (!"000000".equals(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", bankStatus,
                    headRsp.getResponseMessage());
            logger.info("失败到的报文信息为：" + rspStr);
            return;
        }

        /** 获取交易返回状态*/
        String TransStatus =body.getChildTextTrim("TransStatus");
        // RealAmt is only used in the success message. It is inserted with %s, so a missing
        // element shows as "null" there.
        String RealAmt =body.getChildTextTrim("RealAmt");
        // "0" means success. "1" to "6" are failure reasons, and "2" and "5" share the same
        // host-refused text and key. "9" and "H" set the submitted state, with messages telling
        // the user to wait or query later. Any other value, including a missing element, leaves
        // the first payment's status and message untouched.
        if ("0".equals(TransStatus)) {
            paymentInfo.setStatus(PaymentState.SUCCESS.getId());
            paymentInfo.setStatusMsg(String.format(ResManager.loadKDString("交易成功，发生金额：%s", "GLBTransferParser_8", "ebg-aqap-banks-njb-dc", new Object[0]), RealAmt));
        } else if ("1".equals(TransStatus)) {
            paymentInfo.setStatus(PaymentState.FAIL.getId());
            paymentInfo.setStatusMsg(ResManager.loadKDString("交易失败，失败原因：通讯失败", "GLBTransferParser_1", "ebg-aqap-banks-njb-dc", new Object[0]));
        } else if ("2".equals(TransStatus)) {
            paymentInfo.setStatus(PaymentState.FAIL.getId());
            paymentInfo.setStatusMsg(ResManager.loadKDString("交易失败，失败原因：主机拒绝", "GLBTransferParser_2", "ebg-aqap-banks-njb-dc", new Object[0]));
        } else if ("3".equals(TransStatus)) {
            paymentInfo.setStatus(PaymentState.FAIL.getId());
            paymentInfo.setStatusMsg(ResManager.loadKDString("交易失败，失败原因：网银异常", "GLBTransferParser_3", "ebg-aqap-banks-njb-dc", new Object[0]));
        } else if ("4".equals(TransStatus)) {
            paymentInfo.setStatus(PaymentState.FAIL.getId());
            paymentInfo.setStatusMsg(ResManager.loadKDString("交易失败，失败原因：交易冲正", "GLBTransferParser_4", "ebg-aqap-banks-njb-dc", new Object[0]));
        } else if ("5".equals(TransStatus)) {
            paymentInfo.setStatus(PaymentState.FAIL.getId());
            paymentInfo.setStatusMsg(ResManager.loadKDString("交易失败，失败原因：主机拒绝", "GLBTransferParser_2", "ebg-aqap-banks-njb-dc", new Object[0]));
        } else if ("6".equals(TransStatus)) {
            paymentInfo.setStatus(PaymentState.FAIL.getId());
            paymentInfo.setStatusMsg(ResManager.loadKDString("交易失败，失败原因：通讯超时,状态未明", "GLBTransferParser_5", "ebg-aqap-banks-njb-dc", new Object[0]));
        } else if ("9".equals(TransStatus)) {
            paymentInfo.setStatus(PaymentState.SUBMITED.getId());
            paymentInfo.setStatusMsg(ResManager.loadKDString("银行接收了转账请求，请稍后查询状态！", "GLBTransferParser_6", "ebg-aqap-banks-njb-dc", new Object[0]));
        } else if ("H".equals(TransStatus)) {
            paymentInfo.setStatus(PaymentState.SUBMITED.getId());
            paymentInfo.setStatusMsg(ResManager.loadKDString("银行已扣款，待银行确认！", "GLBTransferParser_7", "ebg-aqap-banks-njb-dc", new Object[0]));
        }

    }
}

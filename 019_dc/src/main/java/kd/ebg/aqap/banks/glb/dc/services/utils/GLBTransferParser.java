/*
 * Turns the bank's XML reply to a transfer into a payment state on the first payment in the array.
 * The head is parsed by GLBParser, and the bank's orderFlowNo is saved on the payment for later
 * status queries. Only when the head code is "000000" does the body's orderState decide the state.
 * Otherwise the state is set to unknown with the head's code and message.
 */
package kd.ebg.aqap.banks.glb.dc.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class GLBTransferParser {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(GLBTransferParser.class);
    public static void parseTransfer(PaymentInfo[] paymentInfos, String rspStr) {
        logger.info("接受到的报文信息为："+rspStr);
        String encoding = RequestContextUtils.getCharset();
        Element ebank_root = JDomUtils.string2Root(rspStr, encoding);
        Element head = ebank_root.getChild("head");
        Element body = ebank_root.getChild("body");
        //1.解析报文头
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();                //银行响应状态

        //保存orderFlowNo用于交易状态查询
        String orderFlowNo = JDomUtils.getChildTextTrim(head, "orderFlowNo");
        // Saved before the head code is checked, so a later status query can find orderFlowNo even
        // when this reply is not a success.
        PaymentInfoSysFiled.set(paymentInfos[0], "orderFlowNo", orderFlowNo);

        // 报文头未返回成功码，交易状态未知
        if (!"000000".equals(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN,
                    "", bankStatus, headRsp.getResponseMessage());
            logger.info("失败到的报文信息为："+rspStr);
            return;
        }

        //2.解析报文体
        String orderState = body.getChildTextTrim("orderState");    //获取交易状态
        // The fee is read for every body but only appears in the success message.
        String chargeFee = body.getChildTextTrim("chargeFee");    //获取手续费

        // Body states map as 90 to success (with fee in the message), 99 to fail and 50 to
        // submitted. Any other value, including a missing one, maps to unknown.
        if ("90".equals(orderState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUCCESS,
                    "", orderState,
                    String.format(ResManager.loadKDString("交易成功，手续费：%s", "GLBTransferParser_4",
                            "ebg-aqap-banks-glb-dc", new Object[0]), chargeFee));
        } else if ("99".equals(orderState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL,
                    "", orderState, ResManager.loadKDString("交易失败", "GLBTransferParser_1",
                            "ebg-aqap-banks-glb-dc", new Object[0]));
        } else if ("50".equals(orderState)) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED,
                    "", orderState, ResManager.loadKDString("桂林银行接收了转账请求，请稍后查询状态！", "GLBTransferParser_2",
                            "ebg-aqap-banks-glb-dc", new Object[0]));
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN,
                    "", orderState, ResManager.loadKDString("交易未确认", "GLBTransferParser_3",
                            "ebg-aqap-banks-glb-dc", new Object[0]));
        }
    }
}

/*
 * Reads the bank's reply to a single transfer and records the outcome on the first PaymentInfo.
 * The response code from Parser.parseResponse picks the state. "000000" gives success for a
 * same-bank transfer but only submitted for a cross-bank one. "CCCCCC" gives submitted, and every
 * other code leaves the state unknown.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款交易解析报文，支持行内转账和行外转账
 */
 final class PayParser {


    /**
     * Only paymentInfos[0] is read and updated, which matches the one-instruction batches that
     * PayPacker builds.
     */
    public  void parsePay(PaymentInfo[] paymentInfos, String rspStr) throws EBServiceException {

        EBGLogger logger = EBGLogger.getInstance().getLogger(PayParser.class);

        // An empty or null reply is rejected before any state is set.
        if(StringUtils.isEmpty(rspStr)){
            throw  EBExceiptionUtil.serviceException(ResManager.loadKDString("获得报文为空","PayParser_0",
                    "ebg-aqap-banks-czccb-dc", new Object[0]));
        }

        BankResponse rsp = Parser.parseResponse(rspStr);

        if ("000000".equalsIgnoreCase(rsp.getResponseCode())) {

            if(Parser.isSameBank(paymentInfos[0], logger)){

                // Every branch sets the bank serial number to CYJT plus the detail sequence ID,
                // the same value PayPacker sent as orderFlowNo.
                paymentInfos[0].setBankSerialNo("CYJT" + paymentInfos[0].getBankDetailSeqID());
                EBGBusinessUtils.setPaymentState(paymentInfos[0],PaymentState.SUCCESS,
                                                ResManager.loadKDString("交易成功","PayParser_1", "ebg-aqap-banks-czccb-dc", new Object[0]),
                                                rsp.getResponseCode(), ResManager.loadKDString("成功","PayParser_2", "ebg-aqap-banks-czccb-dc", new Object[0]) );

                logger.info("rsp.getResponseCode()---->"+rsp.getResponseCode());

            }else{

                paymentInfos[0].setBankSerialNo("CYJT" + paymentInfos[0].getBankDetailSeqID());

                // Cross-bank transfers stay submitted even on "000000", and they carry the bank's
                // own message rather than a fixed success text.
                EBGBusinessUtils.setPaymentState(paymentInfos[0],PaymentState.SUBMITED, ResManager.loadKDString("银行处理中",
                        "PayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]),
                        rsp.getResponseCode(), rsp.getResponseMessage());

            }
            logger.info("银行返回码为000000，解析付款状态成功！");
        } else if ("CCCCCC".equalsIgnoreCase(rsp.getResponseCode())) {

            paymentInfos[0].setBankSerialNo("CYJT" + paymentInfos[0].getBankDetailSeqID());

            EBGBusinessUtils.setPaymentState(paymentInfos[0],PaymentState.SUBMITED, ResManager.loadKDString("银行处理中",
                    "PayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());

            logger.info("银行返回码为CCCCCC，解析付款状态成功！");

        } else {
            paymentInfos[0].setBankSerialNo("CYJT" + paymentInfos[0].getBankDetailSeqID());
            // Unrecognized codes leave the payment unknown with an empty state text, while keeping
            // the bank's code and message.
            EBGBusinessUtils.setPaymentState(paymentInfos[0],PaymentState.UNKNOWN, "",
                    rsp.getResponseCode(), rsp.getResponseMessage());
        }
    }
}

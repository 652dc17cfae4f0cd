/*
 * Builds the signed transfer-result query for one payment; the company and individual query
 * packers extend it unchanged. The body holds the payer account and an order flow number made of
 * "CYJT" plus the payment's detail sequence ID. The bank can match the order only if the pay
 * request used the same prefix and ID. Header, signature and length prefix are built as for this
 * bank's other requests.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.Packer;
import kd.ebg.aqap.banks.czccb.dc.service.SignService;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 转账结果查询打包（对公、对私相同）：以付款时上送的订单流水号（"CYJT" 加明细流水号，见 PayPacker）查询一笔，
 * 应答的 orderState/retCode/retMessage 由 QueryPayParser 读取。
 */
public abstract class TransferQueryPayPacker {

    /**
     * 转账结果查询交易码
     */
    public static final String TRAN_CODE = "CBE020104";

    public String packQueryPay(PaymentInfo[] paymentInfos) throws EBServiceException {
        // getClass gives the subclass, so log lines name the company or individual packer.
        EBGLogger logger = EBGLogger.getInstance().getLogger(getClass());
        // One payment per query, like the pay side.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("转账结果查询不支持批量", "QueryPayPacker_0",
                    "ebg-aqap-banks-czccb-dc", new Object[0]));
        }
        String header = Packer.createHeadMessage(TRAN_CODE);
        String body = createBody(paymentInfos[0]);
        String reqMsg = header + body;
        String signData = SignService.getSignData(reqMsg, "UTF-8");
        reqMsg = header + body + signData;
        String strLen = Packer.getLength(reqMsg);
        logger.info("封装的转账结果查询报文如下：" + strLen + reqMsg);
        return strLen + reqMsg;
    }

    private String createBody(PaymentInfo paymentInfo) {
        StringBuilder sbBody = new StringBuilder();
        sbBody.append("<?xml version=\"1.0\" encoding=\"").append("UTF-8").append("\"?>\r\n");
        sbBody.append("<BankData>");
        sbBody.append("<opReq>");
        sbBody.append("<ReqParam>");
        sbBody.append("<payAccount>").append(paymentInfo.getAccNo()).append("</payAccount>");
        // Detail ID 1234567890123456 gives orderFlowNo CYJT1234567890123456.
        sbBody.append("<orderFlowNo>").append("CYJT").append(paymentInfo.getBankDetailSeqID()).append("</orderFlowNo>");
        sbBody.append("</ReqParam>");
        sbBody.append("</opReq>");
        sbBody.append("</BankData>");
        return sbBody.toString();
    }
}

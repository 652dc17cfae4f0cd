/*
 * Builds the signed same-day balance request for one account. The header comes from Packer with
 * code CBE010101 and the XML body names the account. SignService signs header plus body, and
 * Packer's byte length goes in front.
 */
package kd.ebg.aqap.banks.czccb.dc.service.balace;

import kd.ebg.aqap.banks.czccb.dc.service.Packer;
import kd.ebg.aqap.banks.czccb.dc.service.SignService;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 当日余额查询打包：一个账号一个请求，应答的 Balance/CurrentBalance/FreeBalance 由 TodayBalanceParser 读取。
 */
public class TodayBalancePacker {

    /**
     * 余额查询交易码
     */
    public static final String TRAN_CODE = "CBE010101";

    /**
     * 拼装当日余额查询报文：长度 + 报文头 + 报文体 + 签名
     */
    public String packTodayBalance(BankBalanceRequest rqst) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalancePacker.class);
        String header = Packer.createHeadMessage(TRAN_CODE);
        String body = createBody(rqst.getAcnt().getAccNo());
        // The signature covers header plus body; the length prefix covers the signed message.
        String reqMsg = header + body;
        String signData = SignService.getSignData(reqMsg, "UTF-8");
        reqMsg = header + body + signData;
        // The length is taken after the signature is appended, so it counts header, body and
        // signature but not its own five digits.
        String strLen = Packer.getLength(reqMsg);
        logger.info("封装的余额查询报文如下：" + strLen + reqMsg);
        return strLen + reqMsg;
    }

    private String createBody(String accountNo) {
        StringBuilder sbBody = new StringBuilder();
        // The body is a fixed BankData/opReq/ReqParam tree with a single accountNo element.
        sbBody.append("<?xml version=\"1.0\" encoding=\"").append("UTF-8").append("\"?>\r\n");
        sbBody.append("<BankData>");
        sbBody.append("<opReq>");
        sbBody.append("<ReqParam>");
        sbBody.append("<accountNo>").append(accountNo).append("</accountNo>");
        sbBody.append("</ReqParam>");
        sbBody.append("</opReq>");
        sbBody.append("</BankData>");
        return sbBody.toString();
    }
}

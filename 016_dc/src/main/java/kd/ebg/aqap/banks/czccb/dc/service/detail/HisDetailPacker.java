/*
 * Builds the signed request message for a history detail query. packHisDetail joins a header for
 * code CBE010102 with an XML body from createBody. It signs header plus body, appends the
 * signature, and prefixes the whole message with a length string from Packer.getLength.
 */
package kd.ebg.aqap.banks.czccb.dc.service.detail;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.Packer;
import kd.ebg.aqap.banks.czccb.dc.service.SignService;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

public class HisDetailPacker {


    /**
     * 拼装历史交易明细查询报文
     *
     * @throws EBServiceException
     */
    public String packHisDetail(BankDetailRequest rqst, String pageTag) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(HisDetailPacker.class);
        BankAcnt backAcnt = rqst.getAcnt();
        // Matches the code returned by HisDetailImpl.getBizCode.
        String header = Packer.createHeadMessage("CBE010102");
        String body = createBody(rqst, backAcnt.getAccNo(), pageTag);
        String reqMsg = header + body;
        // The signature covers header and body only. The length prefix is computed afterwards on
        // header, body and signature, so it counts the signature too.
        String signData = SignService.getSignData(reqMsg, "UTF-8");
        reqMsg = header + body + signData;
        String strLen = Packer.getLength(reqMsg);
        // Logs the full outgoing message, length prefix included.
        logger.info("封装的报文如下：" + strLen + reqMsg);
        return strLen + reqMsg;
    }

    /**
     * 拼装明细报文
     *
     * @throws EBServiceException
     */
    private String createBody(BankDetailRequest rqst, String accountNo, String pageTag) throws EBServiceException {
        StringBuilder sbBody = new StringBuilder();
        try {
            String encoding = "UTF-8";
            sbBody.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\r\n");
            sbBody.append("<BankData>");
            sbBody.append("<opReq>");
            sbBody.append("<ReqParam>");

            sbBody.append("<accountNo>").append(accountNo).append("</accountNo>");
            // The page tag is the 1-based start position from DetailPage, or empty for an unpaged
            // query. The page size is fixed at 50, matching DetailPage.PAGE_SIZE.
            sbBody.append("<turnPageBeginPosTemp>").append(pageTag).append("</turnPageBeginPosTemp>");
            sbBody.append("<turnPageShowNum>").append("50").append("</turnPageShowNum>");

            LocalDate localDate = rqst.getStartDate();
            ZoneId zone = ZoneId.systemDefault();
            // Each LocalDate is converted to a Date at midnight in the system default zone before
            // being formatted as yyyyMMdd.
            Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();
            Date date = Date.from(instant);
            sbBody.append("<beginDate>").append(DateTimeUtils.format(date, "yyyyMMdd")).append("</beginDate>");

            localDate = rqst.getEndDate();
            zone = ZoneId.systemDefault();
            instant = localDate.atStartOfDay().atZone(zone).toInstant();
            date = Date.from(instant);
            sbBody.append("<endDate>").append(DateTimeUtils.format(date, "yyyyMMdd")).append("</endDate>");

            // The direction is left empty and the amount bounds are fixed, so only account, page
            // and date range change between requests.
            sbBody.append("<transferDirection></transferDirection>"); //收支方向
            sbBody.append("<beginAmt>0</beginAmt>");
            sbBody.append("<endAmt>9999999999999</endAmt>");

            sbBody.append("</ReqParam>");
            sbBody.append("</opReq>");
            sbBody.append("</BankData>");
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("构造字节流失败%1$s==%2$s","HisDetailPacker_1","ebg-aqap-banks-czccb-dc", new Object[0])
                    , rqst.getPageNum(), pageTag ), e);
        }
        return sbBody.toString();
    }

}

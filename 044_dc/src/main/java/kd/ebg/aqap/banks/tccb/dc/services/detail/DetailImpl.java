/*
 * Builds the B2eQueryAccountDetail XML request for one account's transaction history and turns the
 * bank's XML reply into DetailInfo records. pack reads the account, the bank request sequence and
 * the userID, userPassword and operatorID bank parameters, wraps them in the common head from
 * TPacker and adds one RequestRecord. parse expects RespondHeader, RespondBody and RespondRecord
 * and reads each item under itemsSet. configFactory points the connection at the "detail" URL with
 * an XML content type. pack and parse both take the charset from the request context, so the
 * request is encoded and the reply decoded the same way.
 */
package kd.ebg.aqap.banks.tccb.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.utils.TCommon;
import kd.ebg.aqap.banks.tccb.dc.utils.TPacker;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * Serves both current and historical detail queries, as IDetail and IHisDetail, through the same
 * pack and parse.
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail,IHisDetail {

    EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {

        BankAcnt bankAcnt = bankDetailRequest.getAcnt();
        String acntNo = bankAcnt.getAccNo();
        // The bank request sequence is used twice, as the request number in the common head and as
        // transID in the record, so both carry the same value.
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();

        String tr_code = "B2eQueryAccountDetail";

        String userID = RequestContextUtils.getBankParameterValue("userID");
        String userPassword = RequestContextUtils.getBankParameterValue("userPassword");
        String operatorID = RequestContextUtils.getBankParameterValue("operatorID");

        LocalDate todayDate = LocalDate.now();
        // Send time is the local clock at packing time, to the second, with no zone.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        Element root = TPacker.createCommonHead(tr_code, userID, userPassword, operatorID, req_no, "1", time);

        Element requestBody = JDomUtils.addChild(root, "RequestBody");
        Element requestRecord = JDomUtils.addChild(requestBody, "RequestRecord");

        LocalDate reqBeginDate = bankDetailRequest.getStartDate();
        LocalDate reqEndDate = bankDetailRequest.getEndDate();
        // Dates go to the bank as compact yyyyMMdd strings.
        String beginDate = bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String endDate = bankDetailRequest.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        // CheckType becomes '2' only when the range starts today and ends the same day. For
        // example, start and end both today gives '2', while start today and end tomorrow, or
        // start yesterday and end today, stays '1'.
        String checkType = "1";//	'1'：查询日期跨时间段
        if (DateUtil.isSameDay(todayDate, reqBeginDate)) {
            if (DateUtil.isSameDay(reqBeginDate, reqEndDate)) {
                checkType = "2";//——'2'：查询日期在当天不跨时间段
            }
        }


        JDomUtils.addChild(requestRecord, "transID", req_no);//交易流水号
        JDomUtils.addChild(requestRecord, "CheckType", checkType);//查询标志
        JDomUtils.addChild(requestRecord, "AcctNo", acntNo);//客户账号
        JDomUtils.addChild(requestRecord, "BeginDate", beginDate);//起始日期
        JDomUtils.addChild(requestRecord, "EndDate", endDate);//结束日期


        String encoding = RequestContextUtils.getCharset();//编码集
        String xmlMsg = JDomUtils.root2String(root, encoding);
        // The password element's content is replaced with asterisks only in the logged copy; the
        // returned message keeps the real value.
        log.info("---查询账户明细:" + xmlMsg.replaceAll("<userPassword>[^<]*</userPassword>", "<userPassword>******</userPassword>"));


        return xmlMsg;
    }


    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String str) {

        List<DetailInfo> details = new ArrayList<>(16);
        //解析returnCode、returnInfo 0000
        String encoding = RequestContextUtils.getCharset();//编码集
        Element root = JDomUtils.string2Root(str, encoding);
        Element ResponseHeader = root.getChild("RespondHeader");
        String respondTime = ResponseHeader.getChildTextTrim("respondTime");
        Element requestBody = root.getChild("RespondBody");
        Element requestRecord = requestBody.getChild("RespondRecord");

        String returnCode = requestRecord.getChildTextTrim("returnCode");
        String returnInfo = requestRecord.getChildTextTrim("returnInfo");
        // AC49 is tested before the success check so that "no records" yields an empty list rather
        // than an exception.
        if ("AC49".equals(returnCode)) {//无交易记录，按空结果正常返回
            return new EBBankDetailResponse(details);
        }

        if (!"0000".equals(returnCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易失败，原因：%1$s,%2$s", "DetailImpl_5", "ebg-aqap-banks-tccb-dc"), returnCode, returnInfo));
        }

        // Once the code is 0000, a missing itemsSet or an itemsSet with no item children is
        // treated as a failure, not as an empty result.
        Element itemSet = requestRecord.getChild("itemsSet");
        if (itemSet == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易失败，原因：itemsSet节点为空", "DetailImpl_1", "ebg-aqap-banks-tccb-dc"));
        }

        List<Element> itemList = itemSet.getChildren("item");
        if (itemList == null || itemList.size() == 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易失败，原因：item节点为空", "DetailImpl_2", "ebg-aqap-banks-tccb-dc"));
        }

        for (int i = 0; i < itemList.size(); i++) {
            Element element = itemList.get(i);
            DetailInfo detailInfo = new DetailInfo();

            // Currency comes from the request, not from the reply item.
            detailInfo.setCurrency(bankDetailRequest.getBankCurrency());
            //借贷标记
            String TranFlag = element.getChildTextTrim("TranFlag");
            // Only D or C, in any case, is accepted; the amount goes to the matching side and the
            // other side is set to 0.00. Any other flag, including a missing one, aborts the whole
            // parse, so no partial list is returned.
            if ("D".equalsIgnoreCase(TranFlag)) {//借 支出
                detailInfo.setCreditAmount(new BigDecimal("0.00"));//贷方发生额
                detailInfo.setDebitAmount(new BigDecimal(element.getChildTextTrim("TxAmount")));//借方发生额
            } else if ("C".equalsIgnoreCase(TranFlag)) {//贷 收入
                detailInfo.setCreditAmount(new BigDecimal(element.getChildTextTrim("TxAmount")));
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("出现了未能识别的借贷标志%1$s", "DetailImpl_6", "ebg-aqap-banks-tccb-dc"), TranFlag));
            }
            // Constructing the BigDecimal fails on missing or non-numeric AcctBalance or TxAmount
            // text, which also aborts the parse.
            detailInfo.setBalance(new BigDecimal(element.getChildTextTrim("AcctBalance")));//余额
            detailInfo.setExplanation(element.getChildTextTrim("Note"));//补充说明
            // TransDate must be a full ISO local date-time with a T separator; a date-only value
            // makes LocalDateTime.parse throw.
            detailInfo.setTransTime(LocalDateTime.parse(element.getChildTextTrim("TransDate")));//交易时间

            // The whole item element is handed to MatchRule, which returns a JSON string stored on
            // the record.
            String detailJson = MatchRule.getInstance().getDetailJsonWithStructuredData(element);
            detailInfo.setJsonMap(detailJson);
            detailInfo.setBankDetailNo(element.getChildTextTrim("SeqNo"));	//ITEM中的顺序号，设置为序列号


            details.add(detailInfo);
        }
        log.info("---解析<交易明细>报文结束");
        return new EBBankDetailResponse(details);
    }


    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "B2eQueryAccountDetail";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户明细", "DetailImpl_4", "ebg-aqap-banks-tccb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {

        String encoding = TCommon.getEncoding();
        // The header charset comes from TCommon.getEncoding, while pack and parse use the request
        // context charset.
        factory.setUri(TPacker.getHttpUrl("detail"));
        factory.setHttpHeader("content-type", "text/xml; charset=" + encoding);

    }
}

/*
 * Turns the bank's reply to a current-day transaction-detail query into DetailInfo records for the
 * requested account. parseTodayDetail checks the response code through Parser.parseResponse and
 * only then hands the raw text to getDetail. getDetail drops everything up to the first '#',
 * parses the remaining XML and maps each row under opRep/opResult/list to one DetailInfo. Account
 * identity fields come from the request's BankAcnt, while amounts, dates, counterpart and summary
 * come from each row. Any failure while mapping is raised as an EBServiceException that carries
 * the response body.
 */
package kd.ebg.aqap.banks.czccb.dc.service.detail;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.Parser;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

public class TodayDetailParser {

    public List<DetailInfo> parseTodayDetail(BankDetailRequest rqst, String rspStr) throws EBServiceException {

        EBGLogger logger = EBGLogger.getInstance().getLogger(TodayDetailParser.class);

        // This list stays empty and is returned as is when the response code is anything other
        // than "000000", so a rejected query yields no details instead of an error.
        List<DetailInfo> detailInfoList = new ArrayList<>(16);

        BankResponse rsp = Parser.parseResponse(rspStr);

        // The comparison ignores case, and a null code simply fails the test.
        if ("000000".equalsIgnoreCase(rsp.getResponseCode())) {

            detailInfoList = getDetail(rspStr,rqst.getAcnt());

            logger.info("查询交易明细返回响应码000000, 查询成功.");

        }

        return detailInfoList;
    }


    /**
     * Takes the whole response text, not just its body, and returns one DetailInfo per row in
     * response order. It throws EBServiceException if the XML, a required date or an amount cannot
     * be handled.
     */
    public List<DetailInfo> getDetail(String rspStr,BankAcnt reqAcnt) throws EBServiceException {

        EBGLogger logger = EBGLogger.getInstance().getLogger(TodayDetailParser.class);
        logger.info("解析历史交易明细开始-----");

        // The part before the first '#' is the header that Parser already read. If there is no
        // '#', index is -1 and substring(0) keeps the whole string.
        int index =  rspStr.indexOf("#");

        String body = rspStr.substring(index + 1, rspStr.length());


        List<DetailInfo> detailInfos = new ArrayList<>(16);


        try {
            final Element bankDate = JDomUtils.string2Root(body, "UTF-8");

            // A missing opRep, opResult or list element gives null, and the next getChild call
            // throws; the outer catch reports that as a parse failure.
            Element  opRep=bankDate.getChild("opRep");

            Element opResult = opRep.getChild("opResult");
            Element list = opResult.getChild("list");

            List<Element>  rows= list.getChildren();

            logger.info("rows-----"+rows.size());

            DetailInfo detailInfo = null;

            for(Element row:rows){

                detailInfo = new DetailInfo();

                String  transferDate =	row.getChildText("transferDate"); //转账日期，格式：yyyyMMdd
                String  vouchersNo =	row.getChildText("vouchersNo"); //凭证号
                String  recAccount =	row.getChildText("recAccount"); //收款账号
                String  recAccountName =	row.getChildText("recAccountName"); //收款账号名称
                String  recAccountOpenNode =	row.getChildText("recAccountOpenNode"); //收款账号开户行
                String  transferTime =	row.getChildText("transferTime"); //转账时间，格式：HH:mm:ss
                String  balance =	row.getChildText("balance"); //余额
                String  loanFlag =	row.getChildText("loanFlag"); // 借贷标志
                String  transferSum =	row.getChildText("transferSum"); // 交易金额
                String  transferNode =	row.getChildText("transferNode"); // 交易行
                String  currencyType =	row.getChildText("currencyType"); //币种
                String  resume =	row.getChildText("resume"); //摘要

                String transferFlowNo = row.getChildText("transferFlowNo");
                logger.info("交易流水号-----"+transferFlowNo);

                String tellerNo =	row.getChildText("tellerNo"); //柜员号
                String seqNo =	row.getChildText("seqNo"); //序号/批次号

                // Only a flag of "D", in any case, books the amount as a debit. Any other value,
                // including a missing flag, books it as a credit, and the other side is set to
                // zero. A missing transferSum makes the BigDecimal constructor throw.
                if("D".equalsIgnoreCase(loanFlag)){
                    detailInfo.setDebitAmount(new BigDecimal(transferSum));  //借方金额
                    detailInfo.setCreditAmount(BigDecimal.valueOf(0.0));
                }else{

                    detailInfo.setDebitAmount(BigDecimal.valueOf(0.0));
                    detailInfo.setCreditAmount(new BigDecimal(transferSum));  //贷方金额
                }

                // Account number, name, bank and login fields come from the requesting account
                // rather than the row, so every detail in one response is tagged with that
                // account.
                detailInfo.setAccNo(reqAcnt.getAccNo());
                detailInfo.setAccName(reqAcnt.getAccName());
                detailInfo.setBankName(reqAcnt.getBankName());
                detailInfo.setBankVersionID(reqAcnt.getBankVersionId());
                detailInfo.setBankLoginID(reqAcnt.getBankLoginId());

                detailInfo.setCurrency(currencyType);
                detailInfo.setBankDetailNo(transferFlowNo);

                // A row without a transfer date aborts the whole parse rather than being skipped.
                if(!StringUtils.isEmpty(transferDate)){
                    try {
                        detailInfo.setTransDate(LocalDate.parse(transferDate, DateTimeFormatter.ofPattern("yyyyMMdd")));

                        if(!StringUtils.isEmpty(transferTime)){

                            // Colons are removed, so a time such as 10:05:30 becomes 100530 and
                            // the joined string matches yyyyMMddHHmmss.
                            Date date =  DateTimeUtils.parseDate(transferDate+(transferTime.replaceAll(":","")), "yyyyMMddHHmmss");

                            Instant in  = date.toInstant();
                            // The parsed Date is turned back into a wall-clock LocalDateTime
                            // through the JVM's default zone.
                            ZoneId zoneId = ZoneId.systemDefault();
                            detailInfo.setTransTime(in.atZone(zoneId).toLocalDateTime());

                        }else{

                            // Without a time, the transaction time is midnight of the transfer
                            // date.
                            Date date =  DateTimeUtils.parseDate(transferDate+"000000", "yyyyMMddHHmmss");

                            Instant in  = date.toInstant();
                            ZoneId zoneId = ZoneId.systemDefault();
                            detailInfo.setTransTime(in.atZone(zoneId).toLocalDateTime());

                        }

                    } catch (ParseException e) {
                        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易时间格式化异常：%s",
                                "TodayDetailParser_3", "ebg-aqap-banks-czccb-dc",
                                new Object[0]), e.getMessage()),e);
                    }

                }else{
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的交易日期为空.","TodayDetailParser_1",
                            "ebg-aqap-banks-czccb-dc", new Object[0]) );
                }


                if(!StringUtils.isEmpty(balance)) {
                    detailInfo.setBalance(new BigDecimal(balance));
                }else {
                    // An empty balance is stored as zero rather than left unset.
                    detailInfo.setBalance(BigDecimal.valueOf(0.0));
                }

                detailInfo.setOppAccNo(recAccount);
                detailInfo.setOppAccName(recAccountName);
                detailInfo.setOppBankName(recAccountOpenNode);   //交易对手开户行
                detailInfo.setExplanation(resume);

                // Keeps the row's raw structured content as JSON alongside the mapped fields.
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);

                detailInfo.setJsonMap(jsonStr);

                detailInfos.add(detailInfo);

            }

            return detailInfos ;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("解析报文失败--%s", "TodayDetailParser_4",
                            "ebg-aqap-banks-czccb-dc", new Object[0]), body), e);
        }
    }
}

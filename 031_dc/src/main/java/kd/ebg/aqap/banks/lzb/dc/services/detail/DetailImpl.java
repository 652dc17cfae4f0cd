/*
 * Queries an account's transactions for a date range. pack sends the account, currency, start date
 * and end date. parse checks the result and reads record_num and field_num. It takes the
 * pipe-separated tokens either from the file named in the reply or from serial_record, splits them
 * into records with the header line dropped, and maps each record through toDetail using the fixed
 * column indexes below. When the bank reports no records it returns an empty list.
 */
package kd.ebg.aqap.banks.lzb.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.ResponseFileUtils;
import kd.ebg.aqap.banks.lzb.dc.services.LZB_DC_Packer;
import kd.ebg.aqap.banks.lzb.dc.services.LZB_DC_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 交易明细查询（200110）
 * 应答中 record_num、field_num 为记录数、字段数；file_flag=1 时记录在 file_name 指定的应答文件中，否则在 serial_record 中。
 * 记录以 "|" 分隔，首行为字段名；各字段依次为：账号、币种、记账日期、交易时间、主机流水号、对方账号、对方户名、对方行名、
 * 借贷标志（0借 1贷）、交易金额、余额、摘要、附言。
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Column positions in each record, in the field order given in the class comment.
     */
    private static final int ACNO = 0;
    private static final int CUR_CODE = 1;
    private static final int TR_ACDT = 2;
    private static final int TR_TIME = 3;
    private static final int HOST_SERIAL_NO = 4;
    private static final int OPP_ACNO = 5;
    private static final int OPP_ACNAME = 6;
    private static final int OPP_BANK_NAME = 7;
    private static final int CRDR_FLAG = 8;
    private static final int AMT = 9;
    private static final int BALANCE = 10;
    private static final int SUMMARY = 11;
    private static final int POSTSCRIPT = 12;
    /**
     * One past the highest index used, so any record with at least this many fields passes every
     * lookup in toDetail; extra columns are kept by toRecords but never read.
     */
    private static final int MIN_FIELD_NUM = 13;

    @Override
    public String pack(BankDetailRequest request) {
        Element ap = LZB_DC_Packer.createCommonHead(getBizCode(),
                RequestContextUtils.getRequestContext().getBankRequestSeq(), "0");
        Element body = ap.getChild("body");
        // Both dates are sent as eight-digit yyyyMMdd values.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo()); // 账号
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency()); // 币种
        JDomUtils.addChild(body, "start_date", request.getStartDate().format(formatter)); // 起始日期
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(formatter)); // 终止日期
        return LZB_DC_Packer.createCommonMsg(ap);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String rspStr) {
        Element ap = LZB_DC_Parser.parseRoot(rspStr);
        BankResponse response = LZB_DC_Parser.parseBankResponse(ap);
        if (!LZB_DC_Parser.isSuccess(response)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细查询失败，原因：%1$s,%2$s",
                    "DetailImpl_0", "ebg-aqap-banks-lzb-dc"), response.getResponseCode(), response.getResponseMessage()));
        }
        List<DetailInfo> details = new ArrayList<>(16);
        // head is non-null here because parseBankResponse already required it, so reading
        // file_flag below cannot hit a null head.
        Element head = ap.getChild("head");
        Element body = JDomUtils.getChildElementNotNull(ap, "body");
        // A missing or blank record_num becomes -1 through toInt and is handled like zero.
        int recordNum = LZB_DC_Parser.toInt(body.getChildTextTrim("record_num"));
        if (recordNum <= 0) {
            logger.info("兰州银行本次交易明细查询无记录");
            return new EBBankDetailResponse(details);
        }
        // field_num is read only when records exist; a missing field_num becomes -1 and fails the
        // minimum check.
        int fieldNum = LZB_DC_Parser.toInt(body.getChildTextTrim("field_num"));
        if (fieldNum < MIN_FIELD_NUM) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细字段数%s不足",
                    "DetailImpl_1", "ebg-aqap-banks-lzb-dc"), fieldNum));
        }
        String[] tokens;
        // Where the data lives is decided by the reply head's file_flag, not by the request's
        // flag, which is always 0.
        if ("1".equals(head.getChildTextTrim("file_flag"))) {
            String fileName = JDomUtils.getChildTextTrimNotNull(body, "file_name",
                    ResManager.loadKDString("文件名", "DetailImpl_2", "ebg-aqap-banks-lzb-dc"));
            // The file name is required when file_flag is 1; fetching the file content and
            // splitting it into tokens is left to ResponseFileUtils.
            tokens = ResponseFileUtils.getRspRecords(fileName);
        } else {
            // Inline tokens must also start with the header line, because toRecords skips the
            // first fieldNum tokens whatever their source.
            tokens = StringUtils.split(JDomUtils.getChildTextNullAsBlank(body, "serial_record"), "|");
        }
        // A count that does not fit the number of tokens throws here, before any DetailInfo is
        // built.
        String[][] records = LZB_DC_Parser.toRecords(tokens, recordNum, fieldNum);
        for (String[] record : records) {
            details.add(toDetail(request, record));
        }
        return new EBBankDetailResponse(details);
    }

    private DetailInfo toDetail(BankDetailRequest request, String[] record) {
        String trAcdt = record[TR_ACDT];
        String trTime = record[TR_TIME];
        String hostSerialNo = record[HOST_SERIAL_NO];
        String crdrFlag = record[CRDR_FLAG];
        String amt = record[AMT];

        DetailInfo detail = new DetailInfo();
        // Empty account or currency columns fall back to the request's values; the account name
        // and bank name always come from the request account.
        detail.setAccNo(StringUtils.isEmpty(record[ACNO]) ? request.getAcnt().getAccNo() : record[ACNO]);
        detail.setAccName(request.getAcnt().getAccName());
        detail.setBankName(request.getAcnt().getBankName());
        detail.setCurrency(StringUtils.isEmpty(record[CUR_CODE]) ? request.getBankCurrency() : record[CUR_CODE]);
        try {
            // An empty time column gives midnight of the booking date; otherwise the date and time
            // texts are joined and parsed as yyyyMMddHHmmss. Any date or time error becomes a
            // service exception that quotes the joined text.
            detail.setTransDate(LocalDate.parse(trAcdt, DateTimeFormatter.ofPattern("yyyyMMdd")));
            detail.setTransTime(StringUtils.isEmpty(trTime) ? detail.getTransDate().atStartOfDay()
                    : LocalDateTime.parse(trAcdt + trTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细日期格式错误：%s",
                    "DetailImpl_3", "ebg-aqap-banks-lzb-dc"), trAcdt + trTime), e);
        }
        detail.setOppAccNo(record[OPP_ACNO]);
        detail.setOppAccName(record[OPP_ACNAME]);
        detail.setOppBankName(record[OPP_BANK_NAME]);
        // The amount text must be a decimal; its booking side comes from crdr_flag, not from a
        // sign.
        BigDecimal amount = new BigDecimal(amt);
        // Only "0" counts as a debit; "1" and any other value, including an empty one, go to
        // credit. Example: flag 0 and amt 50.00 give debit 50.00 and credit 0.
        if ("0".equals(crdrFlag)) {
            detail.setDebitAmount(amount);
            detail.setCreditAmount(BigDecimal.ZERO);
        } else {
            detail.setDebitAmount(BigDecimal.ZERO);
            detail.setCreditAmount(amount);
        }
        // The balance stays unset when its column is empty.
        if (!StringUtils.isEmpty(record[BALANCE])) {
            detail.setBalance(new BigDecimal(record[BALANCE]));
        }
        // The summary comes first; the postscript is used only when the summary column is empty.
        detail.setExplanation(StringUtils.isEmpty(record[SUMMARY]) ? record[POSTSCRIPT] : record[SUMMARY]);
        detail.setBankDetailNo(hostSerialNo);

        // Keeps the raw date, serial number, flag, amount text and postscript as JSON next to the
        // parsed fields.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tr_acdt", trAcdt);
        jsonObject.put("host_serial_no", hostSerialNo);
        jsonObject.put("crdr_flag", crdrFlag);
        jsonObject.put("amt", amt);
        jsonObject.put("postscript", record[POSTSCRIPT]);
        detail.setJsonMap(jsonObject.toJSONString());
        return detail;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "200110";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询(200110)", "DetailImpl_4", "ebg-aqap-banks-lzb-dc");
    }
}

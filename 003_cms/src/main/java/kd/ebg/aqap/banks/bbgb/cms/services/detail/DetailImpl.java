/*
 * Fetches the bank's account transaction details (code 200110) for both current-day and history
 * queries. pack puts the account, currency and both dates under the common head, then frames the
 * XML with TCommon. recv strips that framing from the reply, which leaves the XML that parse
 * expects. parse checks the head result and the record and field counts, then splits serial_record
 * into rows. It maps each row through toDetail, so the returned list has one DetailInfo per
 * record, in the bank's order.
 */
package kd.ebg.aqap.banks.bbgb.cms.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.utils.TCommon;
import kd.ebg.aqap.banks.bbgb.cms.utils.TPacker;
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
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 查询账户交易明细 (200110交易)，当日与历史共用。
 * 应答体 record_num 为记录数、field_num 为每条记录字段数，serial_record 按 "|" 分隔：先一行字段名，再逐条记录。
 * 记录按位置取值：1 账号，2 币种，3 记账日期，4 记账时间，5 主机流水号，7 户名，8 对方账号，10 对方户名，11 对方行名，
 * 23 借贷标志，24 发生额，25 余额，34 摘要，35 附言，43 付方金额，44 收方金额。
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Sent as the head's tr_code and also reported by getBizCode, so the request and the service
     * identity cannot drift apart.
     */
    private static final String TR_CODE = "200110";

    /** 记录至少要有的字段数（最后用到的是第44个字段） */
    private static final int MIN_FIELD_NUM = 45;

    @Override
    public String pack(BankDetailRequest request) {
        BankAcnt acnt = request.getAcnt();
        // The platform's bank request sequence becomes req_no; TPacker writes an empty string when
        // it is null.
        String reqNo = RequestContextUtils.getRequestContext().getBankRequestSeq();
        Element ap = TPacker.createCommonHead(TR_CODE, reqNo);
        Element body = ap.getChild("body");
        // Both dates go out as compact eight-digit yyyyMMdd text, the same form toDetail later
        // parses from the record's date field.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        JDomUtils.addChild(body, "acno", acnt.getAccNo());
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());
        JDomUtils.addChild(body, "start_date", request.getStartDate().format(formatter));
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(formatter));
        // Serialized without an XML declaration because TCommon puts the length field and flag
        // directly in front of this text.
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        log.info("---查询账户交易明细:" + xmlMsg);
        // The length counts the "00" flag plus the XML in bytes of the request charset. A 300-byte
        // XML therefore gives a length of 302, padded to 10 characters.
        return TCommon.createCommonMsg(xmlMsg);
    }

    @Override
    public String recv(InputStream inputStream) {
        // Everything before the first '<' (the length field and flag) is dropped. An empty reply
        // comes back as an empty string.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseXml) {
        Element ap = JDomUtils.string2Root(responseXml, RequestContextUtils.getCharset());
        Element head = ap.getChild("head");
        BankResponse response = TCommon.parseBankResponse(head);
        // TCommon builds the code as succ_flag + "_" + ret_code. Only "0_0000" passes, so any
        // other pair, for example "8_0000", aborts with the bank's message.
        if (!"0_0000".equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败，原因：%1$s,%2$s",
                    "DetailImpl_0", "ebg-aqap-banks-bbgb-cms", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage()));
        }
        List<DetailInfo> details = new ArrayList<>(16);
        Element body = ap.getChild("body");
        // A missing body or an empty record_num counts as zero records. That case returns an empty
        // list before file_flag or field_num is checked. A non-numeric value throws
        // NumberFormatException.
        String recordNumText = body == null ? null : body.getChildTextTrim("record_num");
        int recordNum = StringUtils.isEmpty(recordNumText) ? 0 : Integer.parseInt(recordNumText);
        if (recordNum <= 0) {
            log.info("###本次交易明细查询无交易明细");
            return new EBBankDetailResponse(details);
        }
        // With file_flag 1 the rows are in a file rather than in the message. This class does not
        // fetch such a file, so the query fails and asks for a shorter date range.
        if ("1".equals(head.getChildTextTrim("file_flag"))) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行以文件返回明细，请缩小查询日期范围后重新查询",
                    "DetailImpl_1", "ebg-aqap-banks-bbgb-cms", new Object[0]));
        }
        String fieldNumText = body.getChildTextTrim("field_num");
        int fieldNum = StringUtils.isEmpty(fieldNumText) ? 0 : Integer.parseInt(fieldNumText);
        // toDetail reads indexes up to 44, so each record needs at least 45 fields. A missing
        // field_num counts as 0 and fails here, and the message shows the raw text.
        if (fieldNum < MIN_FIELD_NUM) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的明细字段数%s不足",
                    "DetailImpl_2", "ebg-aqap-banks-bbgb-cms", new Object[0]), fieldNumText));
        }
        // The untrimmed text is passed on because parseRecord trims each field after splitting on
        // "|".
        String[][] records = parseRecord(body.getChildText("serial_record"), recordNum, fieldNum);
        BankAcnt acnt = request.getAcnt();
        for (String[] fields : records) {
            details.add(toDetail(fields, acnt));
        }
        return new EBBankDetailResponse(details);
    }

    /**
     * 按 "|" 拆分，跳过字段名行，得到 recordNum 条、每条 fieldNum 个字段（去掉首尾空白）
     */
    private String[][] parseRecord(String serialRecord, int recordNum, int fieldNum) {
        String[] all = StringUtils.split(serialRecord == null ? "" : serialRecord, "|");
        // The content must hold the header row plus recordNum rows of fieldNum tokens each. The
        // long cast keeps the product from overflowing int. Example: 2 records of 45 fields need
        // at least 135 tokens; surplus tokens are ignored.
        if ((long) (recordNum + 1) * fieldNum > all.length) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的记录数%1$s或字段数%2$s与返回内容不一致",
                    "DetailImpl_3", "ebg-aqap-banks-bbgb-cms", new Object[0]), recordNum, fieldNum));
        }
        String[][] records = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                // Row i starts at (i + 1) * fieldNum, which skips the header row. With 45 fields,
                // record 0's field 24 comes from index 69.
                records[i][j] = all[(i + 1) * fieldNum + j].trim();
            }
        }
        return records;
    }

    private DetailInfo toDetail(String[] fields, BankAcnt acnt) {
        String acno = fields[1];
        String curCode = fields[2];
        String trAcdt = fields[3];
        String trTime = fields[4];
        String hostSerialNo = fields[5];
        String acname = fields[7];
        String oppAcno = fields[8];
        String oppAcname = fields[10];
        String oppBankName = fields[11];
        String crdrFlag = fields[23];
        String amt = fields[24];
        String balance = fields[25];
        String summary = fields[34];
        String postscript = fields[35];
        String payamt = fields[43];
        String rcvamt = fields[44];

        DetailInfo info = new DetailInfo();
        // An empty account number or name in the record falls back to the requested account's
        // value; the bank name always comes from that account.
        info.setAccNo(StringUtils.isEmpty(acno) ? acnt.getAccNo() : acno);
        info.setAccName(StringUtils.isEmpty(acname) ? acnt.getAccName() : acname);
        info.setBankName(acnt.getBankName());
        info.setCurrency(curCode);
        info.setOppAccNo(oppAcno);
        info.setOppAccName(oppAcname);
        info.setOppBankName(oppBankName);

        try {
            // The booking date is mandatory, and any parse failure aborts the whole query. The
            // message shows the date and time text joined together.
            LocalDate transDate = LocalDate.parse(trAcdt, DateTimeFormatter.ofPattern("yyyyMMdd"));
            info.setTransDate(transDate);
            // An empty time gives midnight of the booking date. Otherwise the time must be six
            // digits HHmmss, for example "093015", to parse together with the date.
            if (StringUtils.isEmpty(trTime)) {
                info.setTransTime(transDate.atStartOfDay());
            } else {
                info.setTransTime(LocalDateTime.parse(trAcdt + trTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("[查询交易明细]获取交易日期异常:%s",
                    "DetailImpl_4", "ebg-aqap-banks-bbgb-cms", new Object[0]), trAcdt + trTime), e);
        }

        // D: 借（付出），C: 贷（收入）；付方、收方金额为空时取发生额
        if ("D".equalsIgnoreCase(crdrFlag)) {
            // A debit takes payamt, or amt when payamt is empty, and sets credit to zero. If both
            // are empty the BigDecimal constructor throws.
            info.setDebitAmount(new BigDecimal(StringUtils.isEmpty(payamt) ? amt : payamt));
            info.setCreditAmount(new BigDecimal("0.00"));
        } else if ("C".equalsIgnoreCase(crdrFlag)) {
            // The credit mirrors the debit branch: rcvamt, falling back to amt.
            info.setDebitAmount(new BigDecimal("0.00"));
            info.setCreditAmount(new BigDecimal(StringUtils.isEmpty(rcvamt) ? amt : rcvamt));
        } else {
            // Any other flag, empty included, fails the whole query rather than skipping the row.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回了未知的借贷标志:%s",
                    "DetailImpl_5", "ebg-aqap-banks-bbgb-cms", new Object[0]), crdrFlag));
        }
        // The balance is left unset when the bank sends none.
        if (!StringUtils.isEmpty(balance)) {
            info.setBalance(new BigDecimal(balance));
        }
        // The summary is preferred; the postscript is used only when the summary is empty.
        info.setExplanation(StringUtils.isEmpty(summary) ? postscript : summary);
        info.setBankDetailNo(hostSerialNo);

        // The detail unique rule of this bank: account, date, host serial number and both amounts.
        JSONObject json = new JSONObject();
        // accNo is the value after the fallback to the requested account. The other entries are
        // the raw record texts, not the parsed amounts or dates.
        json.put("accNo", info.getAccNo());
        json.put("tr_acdt", trAcdt);
        json.put("host_serial_no", hostSerialNo);
        json.put("rcvamt", rcvamt);
        json.put("payamt", payamt);
        json.put("crdr_flag", crdrFlag);
        json.put("amt", amt);
        json.put("postscript", postscript);
        info.setJsonMap(json.toJSONString());
        return info;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The same code that pack writes into the request head.
        return TR_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户交易明细 (200110交易)", "DetailImpl_6", "ebg-aqap-banks-bbgb-cms",
                new Object[0]);
    }
}

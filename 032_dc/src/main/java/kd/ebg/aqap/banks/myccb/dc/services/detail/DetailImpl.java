/*
 * Fetches account transactions with trade 200110 for both today's and historical queries. pack
 * sends the account, the currency and the date range. parse checks the reply code and reads the
 * record and field counts. It then collects the records from the body or from the file and maps
 * each to a DetailInfo. toDetailInfo also builds the receipt number, and a countMap created once
 * per parse call keeps identical lines in one reply apart.
 */
package kd.ebg.aqap.banks.myccb.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbPacker;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbParser;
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
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 交易明细查询（200110），当日与历史共用
 * 明细在 serial_record 中，或银行生成文件（file_flag=1）由前置机代理程序取回；
 * 每条明细的 accNo、tr_acdt、host_serial_no、rcvamt、payamt 记入 jsonMap，作为明细唯一性规则的字段
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    /**
     * Used only to note a reply that has no records.
     */
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    private static final String PROJECT = "ebg-aqap-banks-myccb-dc";

    @Override
    public String pack(BankDetailRequest request) {
        BankAcnt acnt = request.getAcnt();
        String reqNo = RequestContextUtils.getRequestContext().getBankRequestSeq();
        Element ap = MyccbPacker.createCommonHead("200110", reqNo, "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", acnt.getAccNo());
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());
        // Both ends of the range use the same yyyyMMdd form and are sent exactly as the request
        // gives them.
        JDomUtils.addChild(body, "start_date", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        return MyccbPacker.createCommonMsg(ap);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String rspStr) {
        List<DetailInfo> details = new ArrayList<>(16);
        Element ap = MyccbParser.parseRoot(rspStr);
        Element head = ap.getChild("head");
        Element body = ap.getChild("body");
        BankResponse response = MyccbParser.parseBankResponse(head);
        if (!MyccbParser.SUCCESS.equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户明细失败，原因：%1$s,%2$s",
                    "DetailImpl_0", PROJECT), response.getResponseCode(), response.getResponseMessage()));
        }
        // Blank counts default to 0. A record_num of 0 or less returns an empty list at once,
        // without reading serial_record or downloading a file. A field_num of 0 makes parseRecords
        // return nothing.
        int recordNum = MyccbParser.getInt(body, "record_num", 0);
        int fieldNum = MyccbParser.getInt(body, "field_num", 0);
        if (recordNum <= 0) {
            log.info("本次交易明细查询无交易明细");
            return new EBBankDetailResponse(details);
        }
        String content = MyccbParser.getRecordContent(head, body);
        // Lives for one reply only, so duplicate numbering starts again with each query.
        Map<String, Integer> countMap = new HashMap<>(16);
        for (Map<String, String> record : MyccbParser.parseRecords(content, fieldNum)) {
            details.add(toDetailInfo(record, request, countMap));
        }
        return new EBBankDetailResponse(details);
    }

    private DetailInfo toDetailInfo(Map<String, String> record, BankDetailRequest request, Map<String, Integer> countMap) {
        String acno = record.get("acno");
        String trAcdt = record.get("tr_acdt");// 交易日期
        String trTime = record.get("tr_time");// 交易时间
        String hostSerialNo = record.get("host_serial_no");// 主机流水号
        String payamt = record.get("payamt");// 借方金额
        String rcvamt = record.get("rcvamt");// 贷方金额
        String balance = record.get("balance");// 余额

        DetailInfo detailInfo = new DetailInfo();
        // Where the record leaves them empty, the account number, account name and currency fall
        // back to the requested account and currency; the bank name always comes from the request.
        detailInfo.setAccNo(StringUtils.isEmpty(acno) ? request.getAcnt().getAccNo() : acno);
        detailInfo.setAccName(StringUtils.isEmpty(record.get("acname")) ? request.getAcnt().getAccName() : record.get("acname"));
        detailInfo.setBankName(request.getAcnt().getBankName());
        detailInfo.setCurrency(StringUtils.isEmpty(record.get("cur_code")) ? request.getBankCurrency() : record.get("cur_code"));
        detailInfo.setOppAccNo(record.get("opp_acno"));
        detailInfo.setOppAccName(record.get("opp_acname"));
        detailInfo.setOppBankName(record.get("opp_bank_name"));
        // A missing or malformed date or time turns into a service exception quoting the joined
        // text; a null tr_time joins as the text 'null' and fails the same way.
        try {
            detailInfo.setTransDate(LocalDate.parse(trAcdt, DateTimeFormatter.ofPattern("yyyyMMdd")));
            detailInfo.setTransTime(LocalDateTime.parse(trAcdt + trTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("[查询交易明细]交易日期或时间格式错误:%s",
                    "DetailImpl_1", PROJECT), trAcdt + trTime), e);
        }
        // Empty amounts become zero, so each line has both a debit and a credit, while an empty
        // balance stays unset.
        detailInfo.setDebitAmount(StringUtils.isEmpty(payamt) ? BigDecimal.ZERO : new BigDecimal(payamt));
        detailInfo.setCreditAmount(StringUtils.isEmpty(rcvamt) ? BigDecimal.ZERO : new BigDecimal(rcvamt));
        if (!StringUtils.isEmpty(balance)) {
            detailInfo.setBalance(new BigDecimal(balance));
        }
        detailInfo.setExplanation(record.get("summary"));
        detailInfo.setBankDetailNo(hostSerialNo);

        // The JSON holds the amounts as the raw text the bank sent, together with the account,
        // date, serial, summary and postscript; the same string is stored as jsonMap and passed to
        // MatchRule.
        JSONObject json = new JSONObject();
        json.put("accNo", detailInfo.getAccNo());
        json.put("tr_acdt", trAcdt);
        json.put("host_serial_no", hostSerialNo);
        json.put("rcvamt", rcvamt);
        json.put("payamt", payamt);
        json.put("summary", record.get("summary"));
        json.put("postscript", record.get("postscript"));
        detailInfo.setJsonMap(json.toJSONString());

        String receiptNo = MatchRule.getInstance().getReceiptNo(detailInfo.getAccNo(),
                LocalDateUtil.formatDate(detailInfo.getTransDate()), json.toJSONString());
        // 同一账号同日完全相同的明细编号顺延，保证唯一
        if (countMap.containsKey(receiptNo)) {
            // Later repeats of a base number in this reply get a 4-digit suffix: three identical
            // lines with base X become X, X-0001 and X-0002.
            int count = countMap.get(receiptNo) + 1;
            countMap.put(receiptNo, count);
            receiptNo += "-" + String.format("%04d", count);
        } else {
            // The first occurrence keeps the plain number and starts the count at 0.
            countMap.put(receiptNo, 0);
        }
        detailInfo.setReceiptNo(receiptNo);
        return detailInfo;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // The same code pack writes into tr_code; one class serves both IDetail and IHisDetail.
        return "200110";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_2", PROJECT);
    }
}

/*
 * Builds transaction detail from statement files instead of bank messages. For each day from the
 * start date to the end date (capped at today), it fetches that day's file and parses it into
 * statements. It keeps only statements for the request's account and turns each entry into a
 * DetailInfo. toDetailInfo sets the debit or credit side, explanation and bank reference, stores
 * the raw fields as JSON, and derives a receipt number through MatchRule, suffixing repeats within
 * the same day. Days without a file are logged and skipped, so they simply add no rows.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.MtStatement;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.OcbcUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.DetailInfo;

/**
 * 华侨银行交易明细：银行不提供明细报文，读银行放在 SFTP 的对账单文件（本地已有时不再下载）：
 * 今天之前的日期读当日的日终对账单 MT940，今天读日间对账单 MT942；每笔 :61: 交易及其 :86: 附言为一条明细
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    private static final String PROJECT = "ebg-aqap-banks-ocbcsg-dc";

    @Override
    public EBBankDetailResponse commonDetail(BankDetailRequest request) {
        List<DetailInfo> details = new ArrayList<>(16);
        LocalDate today = LocalDate.now();
        // An end date after today is clamped to today; e.g. start yesterday and end tomorrow reads
        // yesterday's MT940 and today's MT942.
        LocalDate end = request.getEndDate().isAfter(today) ? today : request.getEndDate();
        // A start date after the end date runs zero iterations and returns an empty list.
        for (LocalDate date = request.getStartDate(); !date.isAfter(end); date = date.plusDays(1)) {
            boolean intraday = date.equals(today);
            String fileName = intraday ? OcbcUtil.getMt942FileName(date) : OcbcUtil.getMt940FileName(date);
            String content = OcbcUtil.fetchBankFile(fileName, intraday ? OcbcUtil.MT942 : OcbcUtil.MT940);
            if (content == null) {
                logger.info("银行尚未提供对账单" + fileName);
                continue;
            }
            // The duplicate counter starts afresh for each day, so only identical entries within
            // one day's file get suffixes.
            Map<String, Integer> countMap = new HashMap<>(16);
            for (MtStatement statement : MtStatement.parse(content)) {
                // Statements for other accounts in the same file are ignored entirely.
                if (!request.getAcnt().getAccNo().equals(statement.getAccountNo())) {
                    continue;
                }
                for (MtStatement.Entry entry : statement.getEntries()) {
                    details.add(toDetailInfo(request, statement, entry, date, countMap));
                }
            }
        }
        return new EBBankDetailResponse(details);
    }

    private DetailInfo toDetailInfo(BankDetailRequest request, MtStatement statement, MtStatement.Entry entry,
            LocalDate bookingDate, Map<String, Integer> countMap) {
        DetailInfo detail = new DetailInfo();
        detail.setAccNo(request.getAcnt().getAccNo());
        detail.setAccName(request.getAcnt().getAccName());
        detail.setBankName(request.getAcnt().getBankName());
        detail.setCurrency(statement.getCurrency() == null ? request.getBankCurrency() : statement.getCurrency());
        detail.setTransDate(bookingDate);
        // The statement gives no time of day, so the time is midnight of the file's day; the
        // entry's value date is kept only in the JSON.
        detail.setTransTime(bookingDate.atStartOfDay());
        // 按对账户的影响记借贷：冲正贷记（RC）使余额减少，记借方；冲正借记（RD）使余额增加，记贷方
        BigDecimal amount = entry.getAmount();
        // The side is credit for C and RD and debit for D and RC; e.g. an RC of 50.00 has isCredit
        // true and isReversal true, so it is booked as a 50.00 debit.
        boolean creditSide = entry.isCredit() != entry.isReversal();
        if (creditSide) {
            detail.setCreditAmount(amount);
            detail.setDebitAmount(BigDecimal.ZERO);
        } else {
            detail.setDebitAmount(amount);
            detail.setCreditAmount(BigDecimal.ZERO);
        }
        // When the entry's information is empty, the supplementary text is used as the
        // explanation.
        String explanation = entry.getInformation().isEmpty() ? entry.getSupplementary() : entry.getInformation();
        detail.setExplanation(explanation);
        detail.setBankDetailNo(entry.getBankRef());

        JSONObject json = new JSONObject();
        json.put("accNo", detail.getAccNo());
        json.put("valueDate", entry.getValueDate().toString());
        // mark rebuilds the entry indicator as an optional R followed by C or D, e.g. RD for a
        // reversed debit.
        json.put("mark", (entry.isReversal() ? "R" : "") + (entry.isCredit() ? "C" : "D"));
        json.put("amount", entry.getAmount().toPlainString());
        json.put("typeCode", entry.getTypeCode());
        json.put("customerRef", entry.getCustomerRef());
        json.put("bankRef", entry.getBankRef());
        json.put("information", entry.getInformation());
        String jsonStr = json.toJSONString();
        detail.setJsonMap(jsonStr);
        // The receipt number is derived from the account, the booking date and this JSON, so
        // entries with identical fields on one day get the same base number.
        String receiptNo = MatchRule.getInstance().getReceiptNo(detail.getAccNo(), LocalDateUtil.formatDate(bookingDate), jsonStr);
        // The first occurrence keeps the base number and records 0; the second becomes base-0001
        // and the third base-0002.
        if (countMap.containsKey(receiptNo)) {
            int count = countMap.get(receiptNo) + 1;
            countMap.put(receiptNo, count);
            receiptNo += "-" + String.format("%04d", count);
        } else {
            countMap.put(receiptNo, 0);
        }
        detail.setReceiptNo(receiptNo);
        return detail;
    }

    /**
     * 不与银行交互，没有请求报文
     */
    @Override
    public String pack(BankDetailRequest request) {
        // Returns null because this class sends no request message.
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "MT940/MT942";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询交易明细（对账单）", "DetailImpl_0", PROJECT);
    }
}

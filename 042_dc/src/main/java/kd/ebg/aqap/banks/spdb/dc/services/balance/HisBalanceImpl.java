/*
 * Derives daily closing balances from the paged statement query 8924. hisBalance requests page
 * after page through exchange; pack adds the start position, and parsePage turns each reply into
 * pairs of transaction time and balance after it. The pairs go into one time-ordered TreeMap, and
 * toDailyBalances walks the requested days carrying the last known balance forward. The public
 * parse applies the same steps to a single reply. Nothing is kept between calls.
 */
package kd.ebg.aqap.banks.spdb.dc.services.balance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.Constants;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 历史余额：浦发银行没有单独的历史余额交易，按交易明细查询（8924）各笔交易后的余额，取每日最后一笔交易后的余额为当日日终余额；
 * 没有交易的日子沿用前一日的日终余额，查询区间内第一笔交易之前的日子无法得出余额，不返回
 */
public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    /**
     * Resource project name used for the ResManager messages of this class.
     */
    private static final String PROJECT = "ebg-aqap-banks-spdb-dc";

    @Override
    public EBBankBalanceResponse hisBalance(BankBalanceRequest request) {
        // 交易时间 -> 交易后余额，按时间排序；同一时间的多笔按明细顺序，后者覆盖前者
        TreeMap<LocalDateTime, BigDecimal> balances = new TreeMap<>();
        // Positions are 1-based and advance by one page: 1, 21, 41 with a page size of 20.
        int beginNumber = 1;
        while (true) {
            // The lambda needs an effectively final copy, since beginNumber changes on each pass.
            final int begin = beginNumber;
            Page page = exchange(() -> pack(request, begin), rsp -> parsePage(rsp));
            for (Object[] record : page.records) {
                balances.put((LocalDateTime) record[0], (BigDecimal) record[1]);
            }
            // Stops when this page reaches the reported total or returns nothing. With a total of
            // 45, pages start at 1 (up to 20), 21 (up to 40) and 41 (up to 60, at least 45), so
            // three requests are made. An empty page also ends the loop if the total claims more
            // rows.
            if (page.total <= begin + Constants.QUERY_8924_PAGE_COUNT - 1 || page.records.isEmpty()) {
                break;
            }
            beginNumber += Constants.QUERY_8924_PAGE_COUNT;
        }
        return new EBBankBalanceResponse(toDailyBalances(request, balances));
    }

    @Override
    public String pack(BankBalanceRequest request) {
        // Packs only the first page; the paging loop uses the overload with a start position.
        return pack(request, 1);
    }

    private String pack(BankBalanceRequest request, int beginNumber) {
        Element body = new Element("body");
        JDomUtils.addChild(body, "acctNo", request.getAcnt().getAccNo());
        // Dates go out as eight digits, year, month and day, with no separators.
        JDomUtils.addChild(body, "beginDate", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(body, "endDate", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(body, "queryNumber", String.valueOf(Constants.QUERY_8924_PAGE_COUNT));
        JDomUtils.addChild(body, "beginNumber", String.valueOf(beginNumber));
        return Packer.signAndPack("8924", body);
    }

    /**
     * 一页明细得出的日终余额（只看这一页）
     */
    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        // Only this one page is used, so days after its last row carry that row's balance, even if
        // later pages would change it.
        TreeMap<LocalDateTime, BigDecimal> balances = new TreeMap<>();
        for (Object[] record : parsePage(responseStr).records) {
            balances.put((LocalDateTime) record[0], (BigDecimal) record[1]);
        }
        return new EBBankBalanceResponse(toDailyBalances(request, balances));
    }

    private Page parsePage(String responseStr) {
        Page page = new Page();
        BankResponse rsp = ParserRsp.parseRsp(responseStr);
        // The response code is checked before the signature, so an error reply is never passed to
        // signature validation.
        if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            // EGG0521：查询区间内没有明细
            if ("EGG0521".equalsIgnoreCase(rsp.getResponseCode())) {
                // An empty page has total 0 and no records, which ends the paging loop on the
                // first pass.
                return page;
            }
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("历史余额查询失败 :%s", "HisBalanceImpl_0", PROJECT, new Object[0]),
                    StringUtils.catWithSpace(rsp.getResponseCode(), rsp.getResponseMessage())));
        }
        // The body is parsed from the content the signature check returns, not from the raw reply.
        String rspData = Signature.getInstance().validateSignedData(responseStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        // totalNumber is read first and totalCount second; if both are missing the total is 0 and
        // paging stops after this page, while non-numeric text makes parseInt throw
        // NumberFormatException.
        String totalCount = body.getChildTextTrim("totalNumber");
        if (StringUtils.isEmpty(totalCount)) {
            totalCount = body.getChildTextTrim("totalCount");
        }
        page.total = StringUtils.isEmpty(totalCount) ? 0 : Integer.parseInt(totalCount);
        Element lists = body.getChild("lists");
        // With no lists element the page has no records, which also ends the paging loop.
        if (lists == null) {
            return page;
        }
        for (Object item : lists.getChildren()) {
            Element element = (Element) item;
            String transDate = element.getChildTextTrim("transDate");
            String transTime = element.getChildTextTrim("transTime");
            String balance = element.getChildTextTrim("balance");
            // Rows without a date or balance are skipped, though the bank's total still counts
            // them.
            if (StringUtils.isEmpty(transDate) || StringUtils.isEmpty(balance)) {
                continue;
            }
            LocalDate date = LocalDate.parse(transDate, DateTimeFormatter.BASIC_ISO_DATE);
            LocalTime time = LocalTime.MIDNIGHT;
            if (!StringUtils.isEmpty(transTime)) {
                // Only digits are kept, so 16:20:45 becomes 162045; a longer digit string uses its
                // last six digits, and fewer than six leaves the time at midnight.
                String digits = transTime.replaceAll("[^0-9]", "");
                if (digits.length() >= 6) {
                    time = LocalTime.parse(digits.substring(digits.length() - 6), DateTimeFormatter.ofPattern("HHmmss"));
                }
            }
            // Callers cast element 0 to LocalDateTime and element 1 to BigDecimal, so this order
            // must stay.
            page.records.add(new Object[]{LocalDateTime.of(date, time), new BigDecimal(balance)});
        }
        return page;
    }

    private List<BalanceInfo> toDailyBalances(BankBalanceRequest request, TreeMap<LocalDateTime, BigDecimal> balances) {
        List<BalanceInfo> result = new ArrayList<>(16);
        // Kept across days so that a day without rows reuses the previous day's closing balance.
        BigDecimal closing = null;
        for (LocalDate day = request.getStartDate(); !day.isAfter(request.getEndDate()); day = day.plusDays(1)) {
            // lowerEntry of the next midnight gives the last row on or before this day. With rows
            // of 500 at 10:00 and 450 at 15:00 on day 2 and none on day 3, day 1 has none, day 2
            // gives 450, and day 3 still gives 450.
            java.util.Map.Entry<LocalDateTime, BigDecimal> last = balances.lowerEntry(day.plusDays(1).atStartOfDay());
            if (last != null) {
                closing = last.getValue();
            }
            // Days before the first row have no known balance and are left out rather than
            // reported as zero.
            if (closing == null) {
                continue;
            }
            BalanceInfo balanceInfo = new BalanceInfo();
            balanceInfo.setBankAcnt(request.getAcnt());
            balanceInfo.setBankCurrency(request.getBankCurrency());
            balanceInfo.setCurrentBalance(closing);
            // The statement gives only one balance per row, so available is set equal to current.
            balanceInfo.setAvailableBalance(closing);
            // LocalTime.MAX without nanoseconds is 23:59:59, marking the balance as end of day.
            balanceInfo.setBalanceDateTime(day.atTime(LocalTime.MAX.withNano(0)));
            result.add(balanceInfo);
        }
        return result;
    }

    /**
     * 一页明细：总笔数与各笔（交易时间、交易后余额）
     */
    private static class Page {
        /**
         * total is the bank's count of rows over the whole range; records holds only this page's
         * usable rows.
         */
        private int total;
        private final List<Object[]> records = new ArrayList<>(32);
    }

    /**
     * 不限起始日期，能查到的范围以银行明细查询为准
     */
    @Override
    public LocalDate limitDate() {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // The same transaction code that pack sends, since these history balances come from the
        // statement query.
        return "8924";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额（由交易明细查询8924得出）", "HisBalanceImpl_1", PROJECT, new Object[0]);
    }
}

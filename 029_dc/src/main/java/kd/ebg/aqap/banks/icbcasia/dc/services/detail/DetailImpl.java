/*
 * Queries an account's transaction details from the ICBC open platform page by page. pack sends
 * the account, currency, date range and the paging tag. parse checks the return code and saves the
 * response's next_tag as the current page, or marks the last page when the tag is empty. It then
 * maps each record to a DetailInfo. parse must run before the next pack, because pack reads the
 * tag that parse stored.
 */
package kd.ebg.aqap.banks.icbcasia.dc.services.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.utils.IcbcApiHelper;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.model.DetailInfo;

/**
 * 账户交易明细查询，按 next_tag 翻页
 * 应答 details 中每条明细：date、time、only_sequence、currency、debit_amount、credit_amount、balance、
 * opp_account、opp_name、opp_bank、summary；next_tag 为空时是最后一页
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail {

    public static final String API_PATH = "/api/mybank/enterprise/account/qhisdetail/V1";

    /**
     * Bank dates are eight digits: March 4, 2025 is 20250304.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public String pack(BankDetailRequest request) {
        JSONObject biz = IcbcApiHelper.newBizContent();
        biz.put("account", request.getAcnt().getAccNo());
        biz.put("currency", request.getBankCurrency());
        // When the helper gives a test server date, it replaces both the start and the end date,
        // so the query covers that single day only.
        String testDate = IcbcApiHelper.getTestServerDate();
        biz.put("begin_date", testDate != null ? testDate : request.getStartDate().format(DATE));
        biz.put("end_date", testDate != null ? testDate : request.getEndDate().format(DATE));
        String page = getCurrentPage();
        // A null page or "0" means the first page and sends an empty tag. Any other value is the
        // next_tag saved by the previous parse.
        biz.put("next_tag", page == null || "0".equals(page) ? "" : page);
        return IcbcApiHelper.buildRequest(API_PATH, biz);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        JSONObject biz = IcbcApiHelper.parseResponse(responseStr);
        if (IcbcApiHelper.getReturnCode(biz) != 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细查询失败：%1$s %2$s",
                    "DetailImpl_0", "ebg-aqap-banks-icbcasia-dc", new Object[0]),
                    IcbcApiHelper.getReturnCode(biz), IcbcApiHelper.getReturnMsg(biz)));
        }
        String nextTag = biz.getString("next_tag");
        // An empty or missing next_tag ends the paging. Otherwise the tag becomes the current page
        // for the next pack.
        if (StringUtils.isEmpty(nextTag)) {
            setLastPage(true);
        } else {
            setCurrentPage(nextTag);
        }
        List<DetailInfo> details = new ArrayList<>(16);
        JSONArray records = biz.getJSONArray("details");
        // A response with no details array gives an empty list, not an error.
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                details.add(toDetail(request, records.getJSONObject(i)));
            }
        }
        return new EBBankDetailResponse(details);
    }

    /**
     * Maps one bank record onto the request's account. Missing amounts become zero, and a missing
     * time becomes midnight. A date that cannot be parsed fails the whole page.
     */
    private DetailInfo toDetail(BankDetailRequest request, JSONObject record) {
        String date = record.getString("date");
        String time = record.getString("time");
        String onlySequence = record.getString("only_sequence");
        BigDecimal debit = record.getBigDecimal("debit_amount");
        BigDecimal credit = record.getBigDecimal("credit_amount");

        DetailInfo detail = new DetailInfo();
        detail.setAccNo(request.getAcnt().getAccNo());
        detail.setAccName(request.getAcnt().getAccName());
        detail.setBankName(request.getAcnt().getBankName());
        // The record's currency is used when present; otherwise the requested currency is kept.
        detail.setCurrency(StringUtils.isEmpty(record.getString("currency")) ? request.getBankCurrency() : record.getString("currency"));
        try {
            LocalDate transDate = LocalDate.parse(date, DATE);
            detail.setTransDate(transDate);
            // Date and time are joined and read as yyyyMMddHHmmss: 20250304 with 093015 gives
            // 2025-03-04T09:30:15. Without a time, the detail is set to the start of that day.
            detail.setTransTime(StringUtils.isEmpty(time) ? transDate.atStartOfDay()
                    : LocalDateTime.parse(date + time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        } catch (Exception e) {
            // A missing date, or a bad date or time, is reported as a service exception that names
            // the date.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细日期格式错误：%s",
                    "DetailImpl_1", "ebg-aqap-banks-icbcasia-dc", new Object[0]), date), e);
        }
        detail.setDebitAmount(debit == null ? BigDecimal.ZERO : debit);
        detail.setCreditAmount(credit == null ? BigDecimal.ZERO : credit);
        // The balance is copied as returned and may be null, unlike the two amounts.
        detail.setBalance(record.getBigDecimal("balance"));
        detail.setOppAccNo(record.getString("opp_account"));
        detail.setOppAccName(record.getString("opp_name"));
        detail.setOppBankName(record.getString("opp_bank"));
        detail.setExplanation(record.getString("summary"));
        // The bank's only_sequence becomes the detail number.
        detail.setBankDetailNo(onlySequence);

        // An ordered JSONObject keeps the keys in insertion order, so the same record always gives
        // the same string. Null amounts are stored here as empty strings, even though the detail
        // itself holds zero. toPlainString keeps amounts out of exponent form.
        JSONObject jsonMap = new JSONObject(true);
        jsonMap.put("date", date);
        jsonMap.put("only_sequence", onlySequence);
        jsonMap.put("debit_amount", debit == null ? "" : debit.toPlainString());
        jsonMap.put("credit_amount", credit == null ? "" : credit.toPlainString());
        detail.setJsonMap(jsonMap.toJSONString());
        return detail;
    }

    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        return IcbcApiHelper.connection(API_PATH);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return API_PATH;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户交易明细查询", "DetailImpl_2", "ebg-aqap-banks-icbcasia-dc", new Object[0]);
    }
}

/*
 * Queries the current-day balance of one account. pack puts the account and currency into the
 * common request. parse checks the bank result, confirms the returned account is the requested
 * one, and builds a single BalanceInfo. The balance time comes from the reply head when it parses,
 * and from the local clock otherwise.
 */
package kd.ebg.aqap.banks.lzb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.services.LZB_DC_Packer;
import kd.ebg.aqap.banks.lzb.dc.services.LZB_DC_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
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
 * 当日余额查询（200108）
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        // tr_code is this class's biz code, and the head request number is the framework's bank
        // request sequence for this call.
        Element ap = LZB_DC_Packer.createCommonHead(getBizCode(),
                RequestContextUtils.getRequestContext().getBankRequestSeq(), "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo()); // 账号
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency()); // 币种
        return LZB_DC_Packer.createCommonMsg(ap);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String rspStr) {
        Element ap = LZB_DC_Parser.parseRoot(rspStr);
        BankResponse response = LZB_DC_Parser.parseBankResponse(ap);
        if (!LZB_DC_Parser.isSuccess(response)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败，原因：%1$s,%2$s",
                    "TodayBalanceImpl_0", "ebg-aqap-banks-lzb-dc"), response.getResponseCode(), response.getResponseMessage()));
        }
        // head is present here, since parseBankResponse already required it.
        Element head = ap.getChild("head");
        Element body = JDomUtils.getChildElementNotNull(ap, "body");
        String acno = JDomUtils.getChildTextNullAsBlank(body, "acno").trim();
        // 返回账号与请求账号不一致时不记余额，防止记到别的账户上
        if (!request.getAcnt().getAccNo().equals(acno)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号[%1$s]与返回账号[%2$s]不一致",
                    "TodayBalanceImpl_1", "ebg-aqap-banks-lzb-dc"), request.getAcnt().getAccNo(), acno));
        }
        // The balance is required: a missing element fails inside getChildTextTrimNotNull, and
        // text that is not a decimal makes new BigDecimal throw NumberFormatException.
        String balance = JDomUtils.getChildTextTrimNotNull(body, "balance",
                ResManager.loadKDString("账户余额", "TodayBalanceImpl_2", "ebg-aqap-banks-lzb-dc"));
        String useBalance = JDomUtils.getChildTextNullAsBlank(body, "use_balance").trim();

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        balanceInfo.setBankCurrency(request.getBankCurrency());
        balanceInfo.setCurrentBalance(new BigDecimal(balance));
        // Without use_balance the available balance equals the current balance, e.g. balance
        // 1000.50 and no use_balance give 1000.50 for both.
        balanceInfo.setAvailableBalance(StringUtils.isEmpty(useBalance) ? new BigDecimal(balance) : new BigDecimal(useBalance));
        balanceInfo.setBalanceDateTime(getBalanceTime(head));
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    /**
     * 余额时间取应答头的会计日期与时间，缺少时取本地时间
     */
    private LocalDateTime getBalanceTime(Element head) {
        // The null check on head also covers a tree with no head; if either value is missing, the
        // time falls back to now.
        String trAcdt = head == null ? null : head.getChildTextTrim("tr_acdt");
        String trTime = head == null ? null : head.getChildTextTrim("tr_time");
        if (StringUtils.isEmpty(trAcdt) || StringUtils.isEmpty(trTime)) {
            return LocalDateTime.now();
        }
        try {
            // The eight-digit date and six-digit time are joined and parsed as yyyyMMddHHmmss; any
            // parse failure is swallowed and the local time is used instead.
            return LocalDateTime.parse(trAcdt + trTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        } catch (Exception e) {
            return LocalDateTime.now();
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "200108";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额查询(200108)", "TodayBalanceImpl_3", "ebg-aqap-banks-lzb-dc");
    }
}

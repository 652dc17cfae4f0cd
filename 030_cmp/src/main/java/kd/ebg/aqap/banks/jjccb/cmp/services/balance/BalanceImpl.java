/*
 * Queries one account's balance with transaction 200108. pack puts the account number and currency
 * into the common XML head and body from Packer, serializes the XML without a declaration, and
 * wraps it with Common.createCommonMsg. parse hands the reply to Common.parseRecvMsg, checks the
 * head's response code, and confirms the body echoes the requested account. It then builds a
 * single BalanceInfo whose timestamp comes from the head.
 */
package kd.ebg.aqap.banks.jjccb.cmp.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jjccb.cmp.services.util.Common;
import kd.ebg.aqap.banks.jjccb.cmp.services.util.Packer;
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
 * 账户余额查询（200108）
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        // The request sequence is the current context's bank request sequence, so each query
        // carries the sequence of the call that sent it.
        Element ap = Packer.createCommonHead(getBizCode(), RequestContextUtils.getRequestContext().getBankRequestSeq(), "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo()); // 账号
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency()); // 币种
        // Serialized in the configured charset; parse reads the reply back with the same charset.
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element ap = JDomUtils.string2Root(Common.parseRecvMsg(responseStr), RequestContextUtils.getCharset());
        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);
        // Any code other than Common.SUCCESS_CODE throws, with the bank's code and message filled
        // into the text.
        if (!Common.SUCCESS_CODE.equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败，原因：%1$s,%2$s",
                    "BalanceImpl_0", "ebg-aqap-banks-jjccb-cmp", new Object[0]), response.getResponseCode(), response.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(ap, "body");
        // A missing acno reads as "", which never equals the requested account, so an absent
        // account also ends in the mismatch error below.
        String acno = JDomUtils.getChildTextNullAsBlank(body, "acno").trim();
        // 返回账号与请求账号不一致时不记余额，防止记到别的账户上
        if (!request.getAcnt().getAccNo().equals(acno)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号[%1$s]与返回账号[%2$s]不一致",
                    "BalanceImpl_1", "ebg-aqap-banks-jjccb-cmp", new Object[0]), request.getAcnt().getAccNo(), acno));
        }
        // balance is required and the label names it in the error when absent. Non-numeric text
        // makes the BigDecimal constructor below throw.
        String balance = JDomUtils.getChildTextTrimNotNull(body, "balance",
                ResManager.loadKDString("账户余额", "BalanceImpl_2", "ebg-aqap-banks-jjccb-cmp", new Object[0]));
        String useBalance = JDomUtils.getChildTextNullAsBlank(body, "use_balance").trim();

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        balanceInfo.setBankCurrency(request.getBankCurrency());
        balanceInfo.setCurrentBalance(new BigDecimal(balance));
        // When use_balance is blank, available equals current. For example, balance "100.00" with
        // no use_balance gives 100.00 for both.
        balanceInfo.setAvailableBalance(StringUtils.isEmpty(useBalance) ? new BigDecimal(balance) : new BigDecimal(useBalance));
        balanceInfo.setBalanceDateTime(getBalanceTime(head));
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    /**
     * 余额时间取应答头的交易日期与时间，缺少或格式不对时取本地时间
     */
    private LocalDateTime getBalanceTime(Element head) {
        // The two head fields are joined into one 14-digit text, eight date digits then six time
        // digits, for the yyyyMMddHHmmss pattern.
        String trAcdt = head.getChildTextTrim("tr_acdt");
        String trTime = head.getChildTextTrim("tr_time");
        // A missing date or time uses the local clock rather than failing the whole query.
        if (StringUtils.isEmpty(trAcdt) || StringUtils.isEmpty(trTime)) {
            return LocalDateTime.now();
        }
        try {
            return LocalDateTime.parse(trAcdt + trTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        } catch (Exception e) {
            // Malformed text, such as a time written 10:15:30, does not fit the pattern and also
            // falls back to the local clock.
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
        return ResManager.loadKDString("账户余额查询(200108)", "BalanceImpl_3", "ebg-aqap-banks-jjccb-cmp", new Object[0]);
    }
}

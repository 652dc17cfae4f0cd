/*
 * Queries one account's balance with trade 200108. pack puts acno and cur_code under the common
 * head. parse checks the reply code, then builds a single BalanceInfo from the body's balance and
 * use_balance and from the date and time in the reply head. A reply code other than SUCCESS, or a
 * head date and time that can't be parsed, ends in a service exception instead of a result.
 */
package kd.ebg.aqap.banks.myccb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbPacker;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbParser;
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
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

/**
 * 账户余额查询（200108）
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        // The request sequence from the current request context becomes the message's own serial
        // number; no file goes with it, so file_flag is 0.
        String reqNo = RequestContextUtils.getRequestContext().getBankRequestSeq();
        Element ap = MyccbPacker.createCommonHead("200108", reqNo, "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "acno", acnt.getAccNo());// 账号
        JDomUtils.addChild(body, "cur_code", request.getBankCurrency());// 币种
        return MyccbPacker.createCommonMsg(ap);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String rspStr) {
        Element ap = MyccbParser.parseRoot(rspStr);
        Element head = ap.getChild("head");
        BankResponse response = MyccbParser.parseBankResponse(head);
        // The exception is thrown before the body is read, so a rejected query never yields a
        // partial balance.
        if (!MyccbParser.SUCCESS.equals(response.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败，原因：%1$s,%2$s",
                    "BalanceImpl_0", "ebg-aqap-banks-myccb-dc"), response.getResponseCode(), response.getResponseMessage()));
        }
        Element body = ap.getChild("body");
        String balance = JDomUtils.getChildTextNullAsBlank(body, "balance");// 账户余额
        String useBalance = JDomUtils.getChildTextNullAsBlank(body, "use_balance");// 可用余额

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        balanceInfo.setBankCurrency(request.getBankCurrency());
        // The balance time comes from the bank's head, not the local clock: the 8-digit date and
        // 6-digit time join into one 14-digit yyyyMMddHHmmss value, and if either part is missing,
        // parsing fails.
        String trAcdt = JDomUtils.getChildTextNullAsBlank(head, "tr_acdt");
        String trTime = JDomUtils.getChildTextNullAsBlank(head, "tr_time");
        try {
            balanceInfo.setBalanceDateTime(LocalDateTime.parse(trAcdt + trTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("余额日期转换异常", "BalanceImpl_1", "ebg-aqap-banks-myccb-dc"), e);
        }
        // An empty balance leaves the field unset rather than zero; a non-numeric one throws
        // NumberFormatException.
        if (!StringUtils.isEmpty(balance)) {
            balanceInfo.setCurrentBalance(new BigDecimal(balance));
        }
        if (!StringUtils.isEmpty(useBalance)) {
            balanceInfo.setAvailableBalance(new BigDecimal(useBalance));
        }
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // The same trade code that pack writes into tr_code.
        return "200108";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户余额", "BalanceImpl_2", "ebg-aqap-banks-myccb-dc");
    }
}

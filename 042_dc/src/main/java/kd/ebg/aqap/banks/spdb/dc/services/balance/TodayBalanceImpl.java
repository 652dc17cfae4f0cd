/*
 * Asks the bank for one account's current balance under transaction 4402 and turns the matching
 * reply entry into a single BalanceInfo. pack puts the request account into body/lists/list and
 * has Packer sign the body under the code. parse checks the response code first, and only then
 * validates the signed data and reads the entries. A failing code and a reply that lacks the
 * account both throw a service exception, so the method never returns an empty response.
 */
package kd.ebg.aqap.banks.spdb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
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
import kd.ebg.aqap.common.framework.utils.ParserUtils;

import org.jdom.Element;

/**
 * 账户余额查询（4402）：当前账面余额与可用余额
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final String PROJECT = "ebg-aqap-banks-spdb-dc";

    @Override
    public String pack(BankBalanceRequest request) {
        // The request always carries exactly one list entry, the account being queried.
        Element body = new Element("body");
        Element lists = JDomUtils.addChild(body, "lists");
        Element list = JDomUtils.addChild(lists, "list");
        JDomUtils.addChild(list, "acctNo", request.getAcnt().getAccNo());// 账号
        return Packer.signAndPack("4402", body);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        BankResponse rsp = ParserRsp.parseRsp(responseStr);
        // The code is checked before the signature is validated. Any code other than AAAAAAA,
        // compared ignoring case, throws with the bank's code and message joined by a space.
        if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败 :%s", "TodayBalanceImpl_0", PROJECT, new Object[0]),
                    StringUtils.catWithSpace(rsp.getResponseCode(), rsp.getResponseMessage())));
        }
        String rspData = Signature.getInstance().validateSignedData(responseStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        Element lists = JDomUtils.getChildElementNotNull(body, "lists");
        // The reply may list several accounts, so entries are compared with the request account
        // ignoring case. The first match returns at once, and later entries are not read.
        for (Object item : lists.getChildren("list")) {
            Element list = (Element) item;
            String acctNo = list.getChildTextTrim("acctNo");
            if (!request.getAcnt().getAccNo().equalsIgnoreCase(acctNo)) {
                continue;
            }
            // Unlike the other two amounts, balance goes through a helper that is given a display
            // label. Its text is later passed straight to new BigDecimal, which throws
            // NumberFormatException on non-numeric text.
            String balance = ParserUtils.getUnNullElementTextValue(list, "balance",
                    ResManager.loadKDString("账面余额", "TodayBalanceImpl_1", PROJECT, new Object[0]));
            String availableBalance = list.getChildTextTrim("availableBalance");// 可用余额
            String yesterdayBalance = list.getChildTextTrim("yesterdayBalance");// 昨日余额

            BalanceInfo balanceInfo = new BalanceInfo();
            balanceInfo.setBankAcnt(request.getAcnt());
            balanceInfo.setBankCurrency(request.getBankCurrency());
            balanceInfo.setCurrentBalance(new BigDecimal(balance));
            // An empty availableBalance falls back to the book balance: balance 1200.50 with
            // availableBalance empty gives 1200.50 for both.
            balanceInfo.setAvailableBalance(StringUtils.isEmpty(availableBalance) ? new BigDecimal(balance) : new BigDecimal(availableBalance));
            // When yesterdayBalance is empty, the last-day balance is not set and keeps whatever
            // BalanceInfo starts with.
            if (!StringUtils.isEmpty(yesterdayBalance)) {
                balanceInfo.setLastDayAvlBalance(new BigDecimal(yesterdayBalance));
            }
            // The time stamped on the balance is the local clock when the reply is parsed, not a
            // time the bank sent.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
        }
        // Reached when no entry matches the request account, including when lists has no list
        // children at all.
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的余额中没有账号%s", "TodayBalanceImpl_2", PROJECT, new Object[0]),
                request.getAcnt().getAccNo()));
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "4402";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户余额查询(4402)", "TodayBalanceImpl_3", PROJECT, new Object[0]);
    }
}

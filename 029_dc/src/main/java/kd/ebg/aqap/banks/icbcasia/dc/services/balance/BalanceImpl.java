/*
 * Queries one account's balance from the ICBC open platform. pack puts the account and currency
 * into a new business-content object and builds the request for API_PATH. parse takes the business
 * content from the response, rejects a non-zero return code, a mismatched account or a missing
 * balance, and returns one BalanceInfo. getConnection and getBizCode both use the same API path,
 * so this path also serves as the business code.
 */
package kd.ebg.aqap.banks.icbcasia.dc.services.balance;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.utils.IcbcApiHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;

/**
 * 账户余额查询：业务参数为账号、币种，应答 balance 为账户余额、available_balance 为可用余额
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    public static final String API_PATH = "/api/mybank/enterprise/account/qaccbal/V1";

    @Override
    public String pack(BankBalanceRequest request) {
        // IcbcApiHelper creates the common business content, and the balance request adds only the
        // account and the currency.
        JSONObject biz = IcbcApiHelper.newBizContent();
        biz.put("account", request.getAcnt().getAccNo());
        biz.put("currency", request.getBankCurrency());
        return IcbcApiHelper.buildRequest(API_PATH, biz);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        JSONObject biz = IcbcApiHelper.parseResponse(responseStr);
        // Any non-zero return code becomes a service exception carrying the code and the bank's
        // message. No partial balance is returned.
        if (IcbcApiHelper.getReturnCode(biz) != 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败：%1$s %2$s",
                    "BalanceImpl_0", "ebg-aqap-banks-icbcasia-dc", new Object[0]),
                    IcbcApiHelper.getReturnCode(biz), IcbcApiHelper.getReturnMsg(biz)));
        }
        String account = biz.getString("account");
        // The check runs only when the bank echoes an account. A response without one is accepted
        // as belonging to the requested account.
        if (!StringUtils.isEmpty(account) && !account.equals(request.getAcnt().getAccNo())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号[%1$s]与返回账号[%2$s]不一致",
                    "BalanceImpl_1", "ebg-aqap-banks-icbcasia-dc", new Object[0]), request.getAcnt().getAccNo(), account));
        }
        BigDecimal balance = biz.getBigDecimal("balance");
        // A missing balance is an error rather than a zero, so an empty response never shows up as
        // a zero balance.
        if (balance == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("余额查询返回中没有账户余额",
                    "BalanceImpl_2", "ebg-aqap-banks-icbcasia-dc", new Object[0]));
        }
        BigDecimal available = biz.getBigDecimal("available_balance");
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        // The bank's currency is used when present; otherwise the requested currency is kept.
        balanceInfo.setBankCurrency(StringUtils.isEmpty(biz.getString("currency")) ? request.getBankCurrency() : biz.getString("currency"));
        balanceInfo.setCurrentBalance(balance);
        // When available_balance is absent, the available balance equals the current one. A
        // balance of 500.00 without available_balance gives an available balance of 500.00.
        balanceInfo.setAvailableBalance(available == null ? balance : available);
        // The timestamp is the local time of parsing, not a time sent by the bank.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // The list always holds exactly one entry, for the requested account.
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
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
        return ResManager.loadKDString("账户余额查询", "BalanceImpl_3", "ebg-aqap-banks-icbcasia-dc", new Object[0]);
    }
}

/*
 * Queries one account's balance. pack puts the account number and currency into a signed request
 * body. parse checks the response code, then reads the current, available and previous-day
 * balances from the JSON body into a single BalanceInfo. Connection setup is handed to XMB_Packer.
 */
package kd.ebg.aqap.banks.xib.dc.service.balace;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Json;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

/**
 * 账户余额查询(IESI109001)
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final String TRANS_CODE = "IESI109001";

    private static final String PROJECT = "ebg-aqap-banks-xib-dc";

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        XMB_Packer.configFactory(connectionFactory);
    }

    @Override
    public String pack(BankBalanceRequest request) {
        JsonObject reqBody = new JsonObject();
        reqBody.addProperty("acctNo", request.getAcnt().getAccNo()); // 账号
        // An empty bank currency is sent as CNY.
        reqBody.addProperty("currency", StringUtils.isEmpty(request.getBankCurrency()) ? "CNY" : request.getBankCurrency()); // 币种
        // sign is applied to the whole root returned by createHeadRoot, after the body is in
        // place.
        return XMB_Packer.sign(XMB_Packer.createHeadRoot(TRANS_CODE, reqBody));
    }

    /**
     * 应答 body：currBal 账面余额，availBal 可用余额，yesterdayBal 昨日余额
     */
    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String respMsg) {
        BankResponse rsp = XMB_Parser.paseHeadRoot(respMsg);
        // Any code other than 00000, compared without letter case, raises a service exception
        // carrying the bank's code and message, so no balance is returned.
        if (!"00000".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("余额查询失败：%1$s %2$s",
                    "BalanceImpl_0", PROJECT, new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage()));
        }
        // The full message is parsed again as JSON to reach body; a missing body gives null here.
        JsonObject body = new JsonParser().parse(respMsg).getAsJsonObject().getAsJsonObject("body");
        if (body == null || XMB_Json.text(body, "currBal") == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的余额为空", "BalanceImpl_1", PROJECT, new Object[0]));
        }
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        balanceInfo.setBankCurrency(request.getBankCurrency());
        // The balance time is the local time of parsing, not a time taken from the bank.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // currBal must be a plain decimal string; anything else makes BigDecimal throw
        // NumberFormatException.
        BigDecimal currBal = new BigDecimal(XMB_Json.text(body, "currBal"));
        balanceInfo.setCurrentBalance(currBal);
        String availBal = XMB_Json.text(body, "availBal");
        // An empty availBal falls back to currBal: currBal 1000.00 with availBal empty gives an
        // available balance of 1000.00.
        balanceInfo.setAvailableBalance(StringUtils.isEmpty(availBal) ? currBal : new BigDecimal(availBal));
        String yesterdayBal = XMB_Json.text(body, "yesterdayBal");
        // The previous-day balance is set only when yesterdayBal is present; otherwise it stays
        // unset.
        if (!StringUtils.isEmpty(yesterdayBal)) {
            balanceInfo.setLastDayAvlBalance(new BigDecimal(yesterdayBal));
        }
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户余额查询(IESI109001)", "BalanceImpl_2", PROJECT, new Object[0]);
    }
}

/*
 * Queries one account's balance on a past date. pack sends the transaction code, account number
 * and start date. parse reads back the return code, account number, balance date and balance into
 * a single BalanceInfo. Only the current balance is set; the available balance stays unset.
 */
package kd.ebg.aqap.banks.hxb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.utils.HXB_DC_Constants;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.BankAcnt;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance, HXB_DC_Constants {

    private static final String TRANS_CODE = "xhj0003";//交易代码---历史余额查询
    public String pack(BankBalanceRequest bankBalanceRequest) {
        BankAcnt bankAcnt = bankBalanceRequest.getAcnt();
        StringBuilder sb = new StringBuilder();
        // The request has the form "xhj0003#<accNo>#<yyyyMMdd>#@@@@", with the date taken from the
        // request's start date; a null start date throws NullPointerException.
        sb.append(TRANS_CODE).append('#')
                .append(bankAcnt.getAccNo()).append('#')
                .append(bankBalanceRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd"))).append('#')
                .append("@@@@");
        return sb.toString();
    }

    public EBBankBalanceResponse parse(BankBalanceRequest rqst, String responseStr) {
        responseStr = ResponseStrUtil.process(responseStr);
        EBBankBalanceResponse bankBalanceResponse = new EBBankBalanceResponse();
        BankAcnt bankAcnt = rqst.getAcnt();
        String accNo = bankAcnt.getAccNo();
        String cur = rqst.getBankCurrency();
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(bankAcnt);
        // String.split treats "#" as a regular expression and drops trailing empty strings. A
        // success reply with fewer than four segments throws ArrayIndexOutOfBoundsException.
        String[] repInfo = responseStr.split("#");
        String responseCode = repInfo[0];
        if ("000000".equals(responseCode)) {
            String repAccNo = repInfo[1];
            // Unlike the batch query, this account comparison is case-sensitive.
            if (accNo.equals(repAccNo)) {
                String balanceOrTransDate = repInfo[2];
                String balance = repInfo[3];
                balanceInfo.setCurrentBalance(new BigDecimal(balance));
                balanceInfo.setBankCurrency(cur);
                // The bank date holds only yyyyMMdd, so "000000" is appended to parse it as
                // midnight of that day.
                balanceInfo.setBalanceDateTime(LocalDateTime.parse(balanceOrTransDate + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                bankBalanceResponse.setBalances(Lists.newArrayList(balanceInfo));
            } else {
                String errorMsg = String.format(ResManager.loadKDString("请求账号(%1$s)与返回账号(%2$s)不一致；", "HisBalanceImpl_5", "ebg-aqap-banks-hxb-dc"), accNo, repAccNo);
                throw EBExceiptionUtil.serviceException(errorMsg);
            }
        } else {
            String errorMsg = String.format(ResManager.loadKDString("本次历史余额查询返回了非正常的返回码:%s", "HisBalanceImpl_6", "ebg-aqap-banks-hxb-dc"),
                    responseCode);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        return bankBalanceResponse;
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The business code reuses the request's transaction code.
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询", "HisBalanceImpl_4", "ebg-aqap-banks-hxb-dc");
    }

}

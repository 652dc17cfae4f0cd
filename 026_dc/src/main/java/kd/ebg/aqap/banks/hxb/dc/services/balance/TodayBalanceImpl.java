/*
 * Builds a '#'-separated balance query for one account under code xhj0004 and turns the bank's
 * reply into one BalanceInfo. pack sends only the account number. parse runs the reply through
 * ResponseStrUtil.process, splits it on '#', and expects code#account#balance#available. A reply
 * is accepted only when the code is 000000 and the returned account equals the requested one,
 * ignoring case; otherwise a service exception is thrown. The balance time is the local clock at
 * parsing, and the currency is copied from the request.
 */
package kd.ebg.aqap.banks.hxb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.BankAcnt;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        BankAcnt bankAcnt = bankBalanceRequest.getAcnt();
        //组装银企直连报文
        String reqMsg = "xhj0004#"+bankAcnt.getAccNo()+
                "#@@@@"; //四个内层分隔符，占位，无意义

        // For account 123 the message is xhj0004#123#@@@@, which starts with the same xhj0004 code
        // that getBizCode returns.
        return reqMsg;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {

        responseStr = ResponseStrUtil.process(responseStr);

        EBBankBalanceResponse bankBalanceResponse = new EBBankBalanceResponse();

        BankAcnt bankAcnt =  bankBalanceRequest.getAcnt();
        String accNo = bankAcnt.getAccNo();
        // The reply carries no currency, so the result reports the currency the request asked for.
        String bankCurrency = bankBalanceRequest.getBankCurrency();
        BigDecimal balance;
        BigDecimal availBal;
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(bankAcnt);

        // Example success reply: 000000#123#100.50#90.00 gives code 000000, account 123, balance
        // 100.50 and available 90.00.
        String[] repInfo = responseStr.split("#");
        String reponse_code = repInfo[0];
        if("000000".equalsIgnoreCase(reponse_code)){
            String repAccNo = repInfo[1];
            //校验查询账号和返回账号
            if(accNo.equalsIgnoreCase(repAccNo)){
                String BALANCE = repInfo[2];
                String availBal_temp = repInfo[3];

                //将字符串转为BigDecimal
                balance = new BigDecimal(BALANCE);
                // new BigDecimal keeps the scale of the text, so 100.50 stays at two decimals;
                // non-numeric text throws NumberFormatException, not a service exception.
                availBal = new BigDecimal(availBal_temp);

                //余额查询-设置余额信息
                balanceInfo.setCurrentBalance(balance);
                balanceInfo.setAvailableBalance(availBal);
                balanceInfo.setBankCurrency(bankCurrency); //银行币种
                // The timestamp is taken when the reply is parsed and is not supplied by the bank.
                balanceInfo.setBalanceDateTime(LocalDateTime.now());

                bankBalanceResponse.setBalances(Lists.newArrayList(balanceInfo));
                return bankBalanceResponse;
            }else {
                String errMsg = String.format(ResManager.loadKDString("请求账号(%1$s)与返回账号(%2$s)不一致；","TodayBalanceImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]),accNo,repAccNo);
                throw EBExceiptionUtil.serviceException(errMsg);
            }
        } else {
            //银行返回错误信息
            String errMsg = String.format(ResManager.loadKDString("本次余额查询返回了非正常的返回码:%s","TodayBalanceImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]),reponse_code);
            throw EBExceiptionUtil.serviceException(errMsg);
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "xhj0004";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单账户余额查询","TodayBalanceImpl_4", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

}

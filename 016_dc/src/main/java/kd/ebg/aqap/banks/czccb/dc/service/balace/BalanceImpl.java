/*
 * Answers an account balance query for one bank channel. balance hands the request to the
 * inherited doBiz, and the pack and parse overrides delegate to a TodayBalancePacker, which builds
 * the request text, and a TodayBalanceParser, which turns the reply into a balance response.
 */
package kd.ebg.aqap.banks.czccb.dc.service.balace;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;

/**
 * 
 * 查询企业账户余额
 * 
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    /**
     * One packer and one parser are created per BalanceImpl and reused for every call made through
     * it.
     */
    private TodayBalancePacker todayBalancePacker = new TodayBalancePacker();
    private TodayBalanceParser todayBalanceParser = new TodayBalanceParser();


    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        return doBiz(request);
    }

    @Override
    public String getDeveloper() {
        return "Kingdee";
    }

    @Override
    public String getBizCode() {
        return "0001";
    }

    @Override
    public String getBizDesc() {
        // The description text is looked up by key BalanceImpl_0 in the ebg-aqap-banks-czccb-dc
        // resource bundle.
        return  ResManager.loadKDString("查询当日余额","BalanceImpl_0",
                "ebg-aqap-banks-czccb-dc", new Object[0]);
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return  todayBalancePacker.packTodayBalance(bankBalanceRequest);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest,String requestBody) {

        return todayBalanceParser.parseTodayBalance(bankBalanceRequest,requestBody);
    }
}

/*
 * Answers a current-day balance query without holding any state of its own. pack builds the bank
 * request message from a BankBalanceRequest through GxnxPacker. parse turns the raw response
 * string back into an EBBankBalanceResponse through GxnxParser.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxPacker;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxParser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {


    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return GxnxPacker.packBalance(bankBalanceRequest);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {
        return GxnxParser.parseBalance(bankBalanceRequest, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        return "1001S";
    }

    @Override
    public String getBizDesc() {
        // The description is loaded through ResManager by key, so it can be shown in the user's
        // language.
        return ResManager.loadKDString("当日余额查询","TodayBalanceImpl_0","ebg-aqap-banks-gxnx-dc");
    }

}

/*
 * Queries an account's historical balance with bank code CL0013, following the same pack, send and
 * parse cycle as the current-day balance query. pack passes the whole request, not just the
 * account, to RequestPacker.getHistoryBalanceMessage. parse extracts the reply body and has the
 * shared ResponseParser.parserBalanceMessage build one BalanceInfo, identified by the request's
 * account number and CL0013. The factory sends UTF-8 XML, matching the bank's charset setting.
 */
package kd.ebg.aqap.banks.crcb.dc.balance;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.helper.JDOMHelper;
import kd.ebg.aqap.banks.crcb.dc.helper.RequestPacker;
import kd.ebg.aqap.banks.crcb.dc.helper.ResponseParser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

public class HistoryBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    @Override
    public String pack(BankBalanceRequest rqst) {
             // The whole request is handed over, so the message builder can read more than the
             // account from it.
             return RequestPacker.getHistoryBalanceMessage(rqst);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String resp) {
        Map<String,Object> resBankMessage = JDOMHelper.getBodyData(resp);
        // The same parser as the current-day query; only the code argument "CL0013" differs, and
        // it must match getBizCode.
        BalanceInfo balanceInfo =ResponseParser.parserBalanceMessage(resBankMessage,bankBalanceRequest.getAcnt().getAccNo(),"CL0013");
        List<BalanceInfo> balanceInfos = new ArrayList<>(16);
        balanceInfos.add(balanceInfo);
        // Always a one-element list: one reply gives one balance.
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Same UTF-8 XML header as the other services of this bank.
        factory.setHttpHeader("Content-Type", "text/xml;charset=UTF-8");
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CL0013";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额", "HistoryBalanceImpl_0", "ebg-aqap-banks-crcb-dc", new Object[0]);
    }

    @Override
    public LocalDate limitDate() {
        // Returns null rather than a limiting date.
        return null;
    }
}

/*
 * Queries an account's current-day balance with bank code CL0003. pack turns the request's account
 * into an XML message through RequestPacker. The connection factory is configured to send it as
 * UTF-8 XML. parse takes the body of the bank's reply as a map and hands it to ResponseParser
 * along with the account number and the same code, then wraps the one resulting BalanceInfo in the
 * response list.
 */
package kd.ebg.aqap.banks.crcb.dc.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.helper.JDOMHelper;
import kd.ebg.aqap.banks.crcb.dc.helper.RequestPacker;
import kd.ebg.aqap.banks.crcb.dc.helper.ResponseParser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // This code must match the "CL0003" literal passed to the parser in parse.
        return "CL0003";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额", "BalanceImpl_0", "ebg-aqap-banks-crcb-dc", new Object[0]);
    }

    @Override
      public void configFactory(ConnectionFactory factory) {
          super.configFactory(factory);
          // Declares the body as UTF-8 XML, in line with the charset set in the bank's base
          // configuration.
          factory.setHttpHeader("Content-Type", "text/xml;charset=UTF-8");
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return RequestPacker.packBalanceMessage(bankBalanceRequest.getAcnt());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String resp) {
        // Only the body section of the reply reaches the parser. The account number comes from the
        // request, not the reply.
        Map<String,Object> resBankMessage = JDOMHelper.getBodyData(resp);
        BalanceInfo balanceInfo =ResponseParser.parserBalanceMessage(resBankMessage,
                bankBalanceRequest.getAcnt().getAccNo(),"CL0003");
        List<BalanceInfo> balanceInfos = new ArrayList<>(16);
        // The reply yields one balance, so the list always holds exactly one entry.
        balanceInfos.add(balanceInfo);
        return new EBBankBalanceResponse(balanceInfos);
    }

}

/*
 * Handles current-balance queries, business code 2204, for BEA. It accepts every balance request
 * and points the connection at the bank's servlet path with an XML content type. Building the
 * request body is delegated to BeaPacker and reading the reply to BeaParser.
 */
package kd.ebg.aqap.banks.bea.dc.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bea.dc.utils.BeaPacker;
import kd.ebg.aqap.banks.bea.dc.utils.BeaParser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String getBizCode() {
        return "2204";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("活期余额查询(2204)", "BalanceImpl_0",
                "ebg-aqap-banks-bea-dc");
    }

    @Override
    public boolean match(BankBalanceRequest bankBalanceRequest) {
        // Always true, so this implementation turns no balance request away.
        return true;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Base setup runs first; the URI and header below are then set on top of it.
        super.configFactory(factory);
        factory.setUri("/bcdlserver/bcdlserverServlet");
        // The charset in the header is taken from the request context, so the declared encoding
        // follows that context instead of a fixed value.
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils
                .getCharset());
    }

    @Override
    public String pack(BankBalanceRequest request) {
        return BeaPacker.packBalance(request);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        return BeaParser.parseBalance(request, responseStr);
    }
}

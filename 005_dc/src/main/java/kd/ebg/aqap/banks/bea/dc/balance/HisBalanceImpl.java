/*
 * Handles historical balance queries, business code 2203, the same way as the current-balance
 * class. It uses the same servlet path and XML header, with packHisBalance and parseHisBalance
 * building the body and reading the reply.
 */
package kd.ebg.aqap.banks.bea.dc.balance;

import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bea.dc.utils.BeaPacker;
import kd.ebg.aqap.banks.bea.dc.utils.BeaParser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        return BeaPacker.packHisBalance(request);
    }

    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        return BeaParser.parseHisBalance(request, responseStr);
    }

    @Override
    public LocalDate limitDate() {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String getBizCode() {
        return "2203";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户历史余额查询2203", "HisBalanceImpl_0",
                "ebg-aqap-banks-bea-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Base setup runs first, then the bank-specific URI and a Content-Type whose charset comes
        // from the request context.
        super.configFactory(factory);
        factory.setUri("/bcdlserver/bcdlserverServlet");
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils
                .getCharset());
    }
}

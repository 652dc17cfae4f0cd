/*
 * Queries an ordinary account's current balance with bank transaction 1001. match chooses this
 * class for accounts not marked as fixed, and pack builds the request from the account number and
 * currency. configFactory prepares the connection using the same exchangeProtocol test that pack
 * applies. parse checks the return code through Parser.checkResponse, then reads the current and
 * available amounts and divides each by 100. The result holds one BalanceInfo stamped with the
 * local time at parsing.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.Packer;
import kd.ebg.aqap.banks.psbc.srdc.Parser;
import kd.ebg.aqap.banks.psbc.srdc.util.DomHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    @Override
    public String pack(BankBalanceRequest request) {

        // The request must cover a single day even though no date is sent. A range spanning two
        // days fails before any message is built.
        if (!request.getStartDate().isEqual(request.getEndDate())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("当前银行只支持单日余额查询","TodayBalanceImpl_0","ebg-aqap-banks-psbc-srdc"));
        }
        Element root= Packer.createReqRootElement("1001");

        Element Param= JDomUtils.addChild(root,"Param");
        JDomUtils.addChild(Param,"Query_Account",request.getAcnt().getAccNo());
        JDomUtils.addChild(Param,"Currency",request.getBankCurrency());
        JDomUtils.addChild(Param,"Reserved1", "");
        JDomUtils.addChild(Param,"Reserved2", "");
        JDomUtils.addChild(Param,"Reserved3","");
        JDomUtils.addChild(Param,"Reserved4","");

        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2String(root, encoding);
        String protocol= RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // Only "http" or "HTTP" returns the bare XML. Other values wrap it with
        // Packer.createCommonMsg, and configFactory must take the matching branch.
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
            return xmlStr;
        } else {
            return Packer.createCommonMsg(xmlStr);
        }
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root= JDomUtils.string2Root(responseStr,RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.checkResponse(root, ResManager.loadKDString("账户当前余额查询", "TodayBalanceImpl_1", "ebg-aqap-banks-psbc-srdc"));
        // Only 000000 counts as success. Any other code becomes an exception that names the
        // account along with the bank's code and message.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户账号(%1$s)余额失败。银行返回未知的交易状态[%2$s]，请咨询银行。", "TodayBalanceImpl_9", "ebg-aqap-banks-psbc-srdc"), request.getAcnt().getAccNo(), StringUtils.catWithSpace(bankResponse.getResponseCode(), bankResponse.getResponseMessage())));
        }

        Element Param = DomHelper.getChildElementNotNull(root, "Param");
        String Balance = DomHelper.getChildTextNotNull(Param,"Balance",ResManager.loadKDString("当前余额","TodayBalanceImpl_6","ebg-aqap-banks-psbc-srdc"));
        // Unlike the history query, the available balance is read from a Usable_Balance element.
        String Usable_Balance = DomHelper.getChildTextNotNull(Param,"Usable_Balance",ResManager.loadKDString("可用余额","TodayBalanceImpl_7","ebg-aqap-banks-psbc-srdc"));

        List<BalanceInfo> balanceInfos = new ArrayList<>(1);

        BalanceInfo balance = new BalanceInfo();
        balance.setBankAcnt(request.getAcnt());
        // The time is the moment of parsing, not a time reported by the bank.
        balance.setBalanceDateTime(LocalDateTime.now());
        // Both amounts are divided by 100.00 through BigDecimalHelper.div. For example, a
        // Usable_Balance of 5000 becomes 50.00.
        balance.setAvailableBalance(BigDecimalHelper.div(Usable_Balance, "100.00"));
        balance.setCurrentBalance(BigDecimalHelper.div(Balance, "100.00"));
        balance.setBankCurrency(request.getBankCurrency());
        balanceInfos.add(balance);
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("1.7.1 账户当前余额查询（1001）","TodayBalanceImpl_8","ebg-aqap-banks-psbc-srdc");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户当前余额查询","TodayBalanceImpl_1","ebg-aqap-banks-psbc-srdc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // HTTP posts to exchangeUri as GBK XML. Otherwise the inherited connection setup is kept
        // and Content-Type is set to text/xml.
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
            String requesturl =RequestContextUtils.getBankParameterValue("exchangeUri");
            factory.setUri(requesturl);
            factory.setHttpHeader("content-type", "application/xml;charset=GBK");
        } else {
            super.configFactory(factory);
            factory.setHttpHeader("Content-Type","text/xml");
        }

    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // This uses the same test as HistoryBalanceImpl, so both accept every account not marked
        // as fixed. FixedBalanceImpl takes the rest.
        return !BankPropertyConfig.isFixedAcnt(request.getAcnt().getAccNo());
    }
}

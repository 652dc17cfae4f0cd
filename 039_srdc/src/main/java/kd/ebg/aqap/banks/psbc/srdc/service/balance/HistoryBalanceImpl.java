/*
 * Queries an ordinary account's balance for one past day with bank transaction 1002. match selects
 * this class for accounts not marked as fixed. pack builds the query for the single requested
 * date. parse checks the return code in the response head, then reads the current and available
 * amounts and divides each by 100. The requested date also dates the result, combined with the
 * current time of day. limitDate returns 1970-01-01 as this query's date limit.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.balance;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.Packer;
import kd.ebg.aqap.banks.psbc.srdc.util.DomHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

public class HistoryBalanceImpl extends AbstractBalanceImpl implements IHisBalance {
    @Override
    public String pack(BankBalanceRequest request) {

        // Ranges longer than one day are rejected, because only Begin_Date is sent and the bank
        // reply carries one balance. Multi-day requests must arrive already split into single
        // days.
        if (!request.getStartDate().isEqual(request.getEndDate())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("当前银行只支持单日余额查询","HistoryBalanceImpl_0","ebg-aqap-banks-psbc-srdc"));
        }

        Element root= Packer.createReqRootElement("1002");

        Element Param= JDomUtils.addChild(root,"Param");
        JDomUtils.addChild(Param,"Query_Account",request.getAcnt().getAccNo());
        // The date is written with the yyyyMMdd pattern: four-digit year, two-digit month and day,
        // with no separators.
        JDomUtils.addChild(Param,"Begin_Date", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(Param,"Currency",request.getBankCurrency());
        JDomUtils.addChild(Param,"Reserved1", "");
        JDomUtils.addChild(Param,"Reserved2", "");
        JDomUtils.addChild(Param,"Reserved3", "");
        JDomUtils.addChild(Param,"Reserved4", "");

        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2String(root, encoding);
        // As in the fixed-account query, only "http" or "HTTP" sends bare XML. Other values wrap
        // it with Packer.createCommonMsg, matching the branch taken in configFactory.
        String protocol= RequestContextUtils.getBankParameterValue("exchangeProtocol");
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
            return xmlStr;
        } else {
            return Packer.createCommonMsg(xmlStr);
        }
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root= JDomUtils.string2Root(responseStr,RequestContextUtils.getCharset());

        // The return code is read from Head/OpRetCode here instead of through
        // Parser.checkResponse. Only 000000 passes, and the error message shows OpRetMsg but not
        // the code.
        Element Head = DomHelper.getChildElementNotNull(root, "Head");
        String OpRetCode= DomHelper.getChildTextNotNull(Head,"OpRetCode",ResManager.loadKDString("账户历史余额查询 返回码","HistoryBalanceImpl_10","ebg-aqap-banks-psbc-srdc"));
        String OpRetMsg = DomHelper.getChildTextNullAsBlank(Head,"OpRetMsg");

        if(!"000000".equals(OpRetCode)){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询账户账号(%1$s)余额失败。银行返回交易状态[%2$s]。","HistoryBalanceImpl_11","ebg-aqap-banks-psbc-srdc"),request.getAcnt().getAccNo(),OpRetMsg));
        }

        Element Param = DomHelper.getChildElementNotNull(root, "Param");
        String Balance = DomHelper.getChildTextNotNull(Param,"Balance",ResManager.loadKDString("当前余额","HistoryBalanceImpl_6","ebg-aqap-banks-psbc-srdc"));
        // The available balance comes from the Amt3 element, not from a Usable_Balance element as
        // in the current-day query.
        String Usable_Balance = DomHelper.getChildTextNotNull(Param,"Amt3",ResManager.loadKDString("可用余额","HistoryBalanceImpl_7","ebg-aqap-banks-psbc-srdc"));

        BalanceInfo balance = new BalanceInfo();
        balance.setBankAcnt(request.getAcnt());

        // The balance is dated with the requested day, not the day of the reply. The time part is
        // the local time at parsing. Any failure while building this value is rethrown as a date
        // parsing service exception.
        LocalDate balanceDate = request.getStartDate();
        try {
            balance.setBalanceDateTime(LocalDateTime.of(balanceDate, LocalTime.now()));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("日期解析错误","HistoryBalanceImpl_8","ebg-aqap-banks-psbc-srdc"), e);
        }

        // Both amounts are sent in units 100 times smaller and are divided by 100.00 through
        // BigDecimalHelper.div. For example, a Balance of 123456 becomes 1234.56.
        balance.setAvailableBalance(BigDecimalHelper.div(Usable_Balance, "100.00"));
        balance.setCurrentBalance(BigDecimalHelper.div(Balance, "100.00"));
        balance.setBankCurrency(request.getBankCurrency());
        // The response always carries exactly one BalanceInfo for the requested day.
        List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        balanceInfos.add(balance);
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("账户历史余额查询（1002）","HistoryBalanceImpl_9","ebg-aqap-banks-psbc-srdc");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户历史余额查询","HistoryBalanceImpl_1","ebg-aqap-banks-psbc-srdc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The transport is chosen by the same protocol test used in pack. HTTP posts to
        // exchangeUri as GBK XML. Other values keep the inherited setup with a text/xml
        // Content-Type.
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
            String requesturl =RequestContextUtils.getBankParameterValue("exchangeUri");
            factory.setUri(requesturl);
            factory.setHttpHeader("content-type", "application/xml;charset=GBK");
        }else {
            super.configFactory(factory);
            factory.setHttpHeader("Content-Type","text/xml");
        }
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // This serves each account that BankPropertyConfig does not mark as fixed. Fixed accounts
        // are matched by FixedBalanceImpl.
        return !BankPropertyConfig.isFixedAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public LocalDate limitDate() {
        return LocalDate.of(1970, 1, 1);
    }
}

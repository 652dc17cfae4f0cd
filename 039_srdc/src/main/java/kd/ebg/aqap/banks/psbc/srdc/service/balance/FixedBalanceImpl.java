/*
 * Queries the balance of fixed-term accounts with bank transaction 1009 and reports their total as
 * one current balance. The framework picks this class through match for accounts that
 * BankPropertyConfig marks as fixed. It then uses configFactory to set up the connection, pack to
 * build the request and parse to read the reply. pack and configFactory read the same
 * exchangeProtocol parameter. With an HTTP setting, bare XML goes to exchangeUri. Any other value
 * wraps the XML with Packer.createCommonMsg and keeps the inherited connection setup.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.balance;

import java.math.BigDecimal;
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
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.utils.CollectionUtil;

import org.jdom.Element;

public class FixedBalanceImpl extends AbstractBalanceImpl implements IBalance {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(FixedBalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest request) {
        // Transaction code 1009 must agree with getBizCode. Only the account number is filled in.
        // Every other parameter is sent as an empty element, so no sub-account, date range or
        // house filter is given.
        Element root= Packer.createReqRootElement("1009");

        Element Param= JDomUtils.addChild(root,"Param");
        JDomUtils.addChild(Param,"Query_Account",request.getAcnt().getAccNo());
        JDomUtils.addChild(Param,"Sub_Acct", "");
        JDomUtils.addChild(Param,"StartDate", "");
        JDomUtils.addChild(Param,"EndDate", "");
        JDomUtils.addChild(Param,"House", "");
        JDomUtils.addChild(Param,"House_End_Date", "");
        JDomUtils.addChild(Param,"Remark_State", "");
        JDomUtils.addChild(Param,"Reserved1", "");
        JDomUtils.addChild(Param,"Reserved2", "");
        JDomUtils.addChild(Param,"Reserved3","");
        JDomUtils.addChild(Param,"Reserved4","");

        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2String(root, encoding);
        String protocol= RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // Only the exact strings "http" and "HTTP" select the plain-XML path. Any other spelling,
        // or no value at all, falls to the wrapped message. configFactory makes the same test to
        // choose the transport, so the two must stay in step.
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
            return xmlStr;
        } else {
            return Packer.createCommonMsg(xmlStr);
        }
    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        Element root= JDomUtils.string2Root(responseStr,RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.checkResponse(root, ResManager.loadKDString("定期户查询", "FixedBalanceImpl_0", "ebg-aqap-banks-psbc-srdc"));
        // Any code other than 000000 is a failure. The exception text carries the account number
        // plus the bank's code and message joined by a space.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询定期户(%1$s)余额失败。银行返回未知的交易状态[%2$s]，请咨询银行。", "FixedBalanceImpl_7", "ebg-aqap-banks-psbc-srdc"), request.getAcnt().getAccNo(), StringUtils.catWithSpace(bankResponse.getResponseCode(), bankResponse.getResponseMessage())));
        }
        Element Param = DomHelper.getChildElementNotNull(root, "Param");
        List<Element> recordSet = Param.getChildren("RecordSet");
        // jdom's getChildren gives an empty list when no RecordSet exists. A reply with no
        // sub-account records is therefore reported as an error instead of as a zero balance.
        if (!CollectionUtil.isNotEmpty(recordSet)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询定期户(%s)余额失败。银行返回子账户余额记录为空", "FixedBalanceImpl_8", "ebg-aqap-banks-psbc-srdc"), request.getAcnt().getAccNo()));
        }
        // Amounts are summed as the bank sends them, with no division by 100. For example, records
        // of 1000.50 and 200.00 give 1200.50, since BigDecimal addition keeps the larger scale. If
        // a record has no Amount, getChildText returns null and new BigDecimal fails, which aborts
        // the whole query.
        BigDecimal balance = new BigDecimal("0.0");
        for (Element record:recordSet) {
            String balanceStr = record.getChildText("Amount");
            String sub_Sequence = record.getChildText("Sub_Sequence");
            logger.info("定期户{}的子账户{}的余额为{}", request.getAcnt().getAccNo(),sub_Sequence,balanceStr);
            balance = balance.add(new BigDecimal(balanceStr));
        }
        logger.info("定期户{}总余额为{}", request.getAcnt().getAccNo(),balance);

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(request.getAcnt());
        balanceInfo.setBankCurrency(request.getBankCurrency());
        balanceInfo.setCurrentBalance(balance);
        // Of the amounts only the current balance is set, and it is stamped with the local time at
        // parsing.
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        // The list holds just one entry, the total over all sub-accounts.
        List<BalanceInfo> balanceInfos = new ArrayList<>(16);
        balanceInfos.add(balanceInfo);
        return new EBBankBalanceResponse(balanceInfos);
    }

    @Override
    public boolean match(BankBalanceRequest request) {
        // This is the complement of the test in TodayBalanceImpl and HistoryBalanceImpl, so each
        // account goes either to this class or to those.
        return BankPropertyConfig.isFixedAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The connection matches the message form chosen in pack. HTTP posts to exchangeUri with a
        // GBK XML content type. Otherwise the inherited setup is kept and Content-Type is set to
        // text/xml.
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
            String requesturl =RequestContextUtils.getBankParameterValue("exchangeUri");
            factory.setUri(requesturl);
            factory.setHttpHeader("content-type", "application/xml;charset=GBK");
        }else{
            super.configFactory(factory);
            factory.setHttpHeader("Content-Type","text/xml");
        }
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "1009";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("定期户余额", "FixedBalanceImpl_6", "ebg-aqap-banks-psbc-srdc");
    }

}

/*
 * Builds and reads the bank's 4012 history-balance message for one account on one day. pack
 * refuses fixed accounts, then wraps Account, RptDate, CcyCode and Reserve in a Result element and
 * adds the message head with the request sequence from the context. parse checks the response
 * code, matches the returned account and turns the returned figures into a single BalanceInfo.
 * Only the request's start date is sent, so each call covers one date.
 */
package kd.ebg.aqap.banks.pab.dc.services.balance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.pab.dc.services.PackerHelper;
import kd.ebg.aqap.banks.pab.dc.services.PageUtil;
import kd.ebg.aqap.banks.pab.dc.services.ParserHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 历史余额查询
 */
public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    @Override
    public String pack(BankBalanceRequest request) {
        // Fixed accounts are refused before any XML is built, so no request is packed for them.
        if (BankBusinessConfig.isFixedAcnt(request.getAcnt().getAccNo())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("定期户不支持查询历史余额", "HisBalanceImpl_0", "ebg-aqap-banks-pab-dc", new Object[0]));
        }
        Element Result = new Element("Result");
        JDomUtils.addChild(Result, "Account", request.getAcnt().getAccNo());
        // Only the start date is packed as RptDate in yyyyMMdd form; the message has no field for
        // a date range.
        JDomUtils.addChild(Result, "RptDate", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(Result, "CcyCode", request.getBankCurrency());
        JDomUtils.addChild(Result, "Reserve", "");
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        // The serialized Result body goes under the head with business code 4012 and the sequence
        // number taken from the current EBContext.
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4012", xmlStr);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        BankResponse bankRsp = new BankResponse();
        // parseResponse fills bankRsp with the head's code and message and returns the body
        // wrapper whose XML is read below.
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);
        // Any code other than "000000" aborts with the code and message joined by a space.
        if (!"000000".equals(bankRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("余额查询失败%s", "HisBalanceImpl_6", "ebg-aqap-banks-pab-dc", new Object[0]), StringUtils.catWithSpace(bankRsp.getResponseCode(), bankRsp.getResponseMessage()));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());

        String account = root.getChildTextTrim("Account");
        String ccyCode = root.getChildTextTrim("CcyCode");
        String HisBalance = root.getChildTextTrim("HisBalance");
        String HisBookBalance = root.getChildTextTrim("HisBookBalance");
        String dateStr = root.getChildTextTrim("RptDate");

        // The comparison is exact and case-sensitive; a missing Account element yields null and
        // also fails it.
        if (!request.getAcnt().getAccNo().equals(account)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号[%1$s]与返回账号[%2$s]不一致", "HisBalanceImpl_7", "ebg-aqap-banks-pab-dc", new Object[0]),
                    request.getAcnt().getAccNo(), account));
        }

        BalanceInfo balance = new BalanceInfo();
        balance.setBankAcnt(request.getAcnt());
        balance.setBankCurrency(ccyCode);
        // HisBalance becomes the current balance and HisBookBalance the available balance; a
        // missing or non-numeric value makes the BigDecimal constructor throw.
        balance.setCurrentBalance(new BigDecimal(HisBalance));
        balance.setAvailableBalance(new BigDecimal(HisBookBalance));
        // Appending 235959 stamps the reported day at its last second, so an RptDate in yyyyMMdd
        // form becomes that day at 23:59:59.
        balance.setBalanceDateTime(LocalDateTime.parse(dateStr + "235959", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

        List<BalanceInfo> resultList = new ArrayList<>(16);
        resultList.add(balance);
        return new EBBankBalanceResponse(resultList);
    }

    @Override
    public LocalDate limitDate() {
        // Returns null, so this query sets no date limit of its own.
        return null;
    }

    @Override
    public String getDeveloper() {
        return "devteam";
    }

    @Override
    public String getBizCode() {
        return "CQRC17";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("CQRC17(历史余额)", "HisBalanceImpl_5", "ebg-aqap-banks-pab-dc", new Object[0]);
    }

}

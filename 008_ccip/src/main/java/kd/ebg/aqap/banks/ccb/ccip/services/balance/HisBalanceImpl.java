/*
 * Queries one account's balances over a date range. pack builds the request XML with the account,
 * the range and the currency. parse peels off the front-end envelope, checks the bank reply, and
 * then turns each LIST1 row for the requested account into a BalanceInfo dated at the start of its
 * Txn_Dt. doBiz signs in through LoginUtils before handing the request to the base class. A failed
 * reply, or one with no matching rows, ends in a service exception rather than an empty list.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.balance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IHisBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 历史余额查询（P1CMSER47）：一个账户、一个日期区间，银行按日返回余额（LIST1 每日一条）。
 */
public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    /**
     * Used both to write StDt and EdDt and to read Txn_Dt back. DateTimeFormatter is immutable, so
     * one static instance can be shared.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        // The header and the entity each take their own value from Sequence.genSequence.
        Element headr = CommonPacker.packCommonHeader("P1CMSER47", Sequence.genSequence());
        root.addContent(headr);

        Element request = CommonPacker.packComEntity("00000886", Sequence.genSequence());
        JDomExtUtils.addChild(body, request);

        // The record count of 1 matches the single LIST1 entry added below. The range and currency
        // sit on the request element, not inside LIST1.
        JDomExtUtils.addChildCDData(request, "Rvl_Rcrd_Num", "1");
        Element list1 = JDomExtUtils.addChild(request, "LIST1");
        JDomExtUtils.addChildCDData(list1, "AccNo", bankBalanceRequest.getAcnt().getAccNo());
        JDomExtUtils.addChildCDData(request, "StDt", bankBalanceRequest.getStartDate().format(FORMATTER));
        JDomExtUtils.addChildCDData(request, "EdDt", bankBalanceRequest.getEndDate().format(FORMATTER));
        JDomExtUtils.addChildCDData(request, "CcyCd", bankBalanceRequest.getBankCurrency());
        // 钞汇标志：人民币为 0，外币为 1
        JDomExtUtils.addChildCDData(request, "CshEx_Cd", "CNY".equalsIgnoreCase(bankBalanceRequest.getBankCurrency()) ? "0" : "1");

        // Encoded with the request context's charset, the same one parse uses to read the reply.
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rspStr);
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%s", "HisBalanceImpl_0",
                    "ebg-aqap-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode() + frontResp.getResponseMessage()));
        }
        // From here on rspStr holds the inner bank message, not the front-end envelope.
        rspStr = frontResp.getBankMsg();

        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询历史余额银行返回失败。%s", "HisBalanceImpl_1",
                    "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode() + bankResp.getResponseMessage()));
        }

        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");

        String accNoRequested = bankBalanceRequest.getAcnt().getAccNo();
        // The size is an initial capacity only; the list grows by one entry per matching row.
        List<BalanceInfo> infos = new ArrayList<>(16);
        // JDOM returns a raw List, hence the unchecked cast.
        for (Element node : (List<Element>) response.getChildren("LIST1")) {
            String accNo = JDomExtUtils.getChildText(node, "AccNo");
            // Rows of other accounts are skipped.
            if (!accNoRequested.equals(accNo)) {
                continue;
            }
            String acBa = JDomExtUtils.getChildText(node, "AcBa");
            String accAvlBal = JDomExtUtils.getChildText(node, "Acc_Avl_Bal");
            String txnDt = JDomExtUtils.getChildText(node, "Txn_Dt");
            String currency = JDomExtUtils.getChildText(node, "CcyCd");

            BalanceInfo info = new BalanceInfo();
            info.setBankAcnt(bankBalanceRequest.getAcnt());
            info.setBankCurrency(StringUtils.isEmpty(currency) ? bankBalanceRequest.getBankCurrency() : currency);
            // A row without Txn_Dt is stamped with the current time instead of a day.
            if (StringUtils.isEmpty(txnDt)) {
                info.setBalanceDateTime(LocalDateTime.now());
            } else {
                try {
                    info.setBalanceDateTime(LocalDate.parse(txnDt, FORMATTER).atStartOfDay());
                } catch (DateTimeParseException e) {
                    // A Txn_Dt not in yyyyMMdd form fails here, and the message carries the raw
                    // text.
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解析日期出错：%s", "HisBalanceImpl_2",
                            "ebg-aqap-banks-ccb-ccip", new Object[0]), txnDt), e);
                }
            }
            // A missing current balance falls back to the available balance and vice versa; both
            // missing gives zero.
            String current = StringUtils.isEmpty(acBa) ? accAvlBal : acBa;
            String available = StringUtils.isEmpty(accAvlBal) ? acBa : accAvlBal;
            // Example: AcBa empty and Acc_Avl_Bal 80.00 give 80.00 for both. AcBa 100.00 with
            // Acc_Avl_Bal 80.00 keeps 100.00 as current and 80.00 as available.
            info.setCurrentBalance(StringUtils.isEmpty(current) ? BigDecimal.ZERO : new BigDecimal(current));
            info.setAvailableBalance(StringUtils.isEmpty(available) ? BigDecimal.ZERO : new BigDecimal(available));
            infos.add(info);
        }
        // Also reached when the bank returns rows only for other accounts, since those rows were
        // skipped above.
        if (infos.isEmpty()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未查询到余额信息。", "HisBalanceImpl_3",
                    "ebg-aqap-banks-ccb-ccip", new Object[0]));
        }
        EBBankBalanceResponse rsp = new EBBankBalanceResponse();
        rsp.setBalances(infos);
        return rsp;
    }

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        EBGLogger logger = EBGLogger.getInstance().getLogger(HisBalanceImpl.class);
        // Signs in before every query, the same as the current-day query does.
        LoginUtils.login(logger);
        return super.doBiz(request);
    }

    @Override
    public LocalDate limitDate() {
        // No earliest query date is known for this bank.
        return null;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "P1CMSER47";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("建行直联版历史余额查询", "HisBalanceImpl_4", "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }
}

/*
 * Builds and reads the bank's XML messages for a historical balance query on one account. pack
 * logs in, then puts a header for biz code P1CMSER47 and a request entity under a Transaction
 * root. The entity carries the account, the date range and the currency, and the root is
 * serialized with the request context charset. parse checks the pre-parsed response status, then
 * turns each LIST1 entry whose AccNo equals the requested account into a BalanceInfo with that
 * entry's date and balances. Both methods share one yyyyMMdd formatter, so dates going out and
 * coming back use the same eight-digit form.
 */
package kd.ebg.aqap.banks.cdb.ccip.services.balance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.cdb.ccip.common.CDBBankResponse;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonPacker;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonParser;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;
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

public class HisBalanceImpl extends AbstractBalanceImpl implements IHisBalance {

    EBGLogger logger = EBGLogger.getInstance().getLogger(HisBalanceImpl.class);
    /**
     * Used by pack for StDt and EdDt and by parse for Txn_Dt; a Txn_Dt that does not match it
     * raises a service exception carrying the raw text.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // Login is called before any element of the message is built.
        LoginUtils.login(logger);
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        // The header carries the same code that getBizCode returns, and each genSequence call
        // supplies its own sequence value for the header and the entity.
        Element headr = CommonPacker.packCommonHeader("P1CMSER47", Sequence.genSequence());
        root.addContent(headr);
        Element request = CommonPacker.packComEntity("O0220001", Sequence.genSequence());
        JDomExtUtils.addChild(body, request);

        //记录数
        JDomExtUtils.addChildCDData(request, "Rvl_Rcrd_Num", "1");

        // The query names one account, so the record count above is the constant 1 and LIST1 holds
        // only AccNo; the dates and currency sit directly under request, not inside LIST1.
        Element list1 = JDomExtUtils.addChild(request, "LIST1");
        JDomExtUtils.addChildCDData(list1, "AccNo", bankBalanceRequest.getAcnt().getAccNo());
        JDomExtUtils.addChildCDData(request, "StDt", bankBalanceRequest.getStartDate().format(formatter));
        JDomExtUtils.addChildCDData(request, "EdDt", bankBalanceRequest.getEndDate().format(formatter));
        JDomExtUtils.addChildCDData(request, "CcyCd", bankBalanceRequest.getBankCurrency());
        // The code is 0 when the currency equals CNY in any letter case, so "cny" gives 0 and
        // "USD" gives 1.
        JDomExtUtils.addChildCDData(request, "CshEx_Cd", "CNY".equalsIgnoreCase(bankBalanceRequest.getBankCurrency()) ?
                "0" : "1");

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        // Pre-parsing comes first so that the status check and the DOM parse below both read the
        // same processed text.
        rspStr = CommonParser.preParse(rspStr);

        CDBBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        // A non-success status stops parsing here, and the exception carries the bank's response
        // code and message.
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询历史余额银行返回失败。%1$s,%2$s",
                    "HisBalanceImpl_4", "ebg-aqap-banks-cdb-ccip"), bankResp.getResponseCode(), bankResp.getResponseMessage()));
        }

        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");

        List<Element> list1 = response.getChildren("LIST1");

        // Integer.parseInt throws NumberFormatException if Rvl_Rcrd_Num is missing or not numeric.
        int balanceCount = Integer.parseInt(response.getChildText("Rvl_Rcrd_Num"));

        List<BalanceInfo> hisBalanceInfos = new ArrayList<>(16);
        // A count of zero or less is reported as no balance found. A positive count can still
        // yield an empty list, because entries for other accounts are skipped.
        if (balanceCount > 0) {
            for (Element node : list1) {
                String accNo = JDomExtUtils.getChildText(node, "AccNo");
                String currency = JDomExtUtils.getChildText(node, "CcyCd");
                // Entries are matched on account number only; each match takes its currency from
                // its own CcyCd, which is not compared with the request.
                if (accNo != null && accNo.equals(bankBalanceRequest.getAcnt().getAccNo())) {
                    String AcBa = JDomExtUtils.getChildText(node, "AcBa");
                    String AccAvlBal = JDomExtUtils.getChildText(node, "Acc_Avl_Bal");
                    String transDateStr = JDomExtUtils.getChildText(node, "Txn_Dt");
                    BalanceInfo info = new BalanceInfo();
                    try {
                        // A blank Txn_Dt falls back to the current time. A present one is read as
                        // eight digits with formatter and set to the start of that day through
                        // atTime(0, 0, 0).
                        if (StringUtils.isNotEmpty(transDateStr)) {
                            LocalDate date = LocalDate.parse(transDateStr, formatter);
                            info.setBalanceDateTime(date.atTime(0, 0, 0));
                        } else {
                            info.setBalanceDateTime(LocalDateTime.now());
                        }
                    } catch (Exception e) {
                        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解析日期：%1$s", "HisBalanceImpl_5",
                                "ebg-aqap-banks-cdb-ccip"), transDateStr), e);

                    }
                    // new BigDecimal throws NumberFormatException if Acc_Avl_Bal or AcBa is not
                    // numeric, and that exception is not wrapped the way the date error is.
                    info.setAvailableBalance(new BigDecimal(AccAvlBal));
                    info.setCurrentBalance(new BigDecimal(AcBa));
                    info.setBankAcnt(bankBalanceRequest.getAcnt());
                    info.setBankCurrency(currency);
                    hisBalanceInfos.add(info);
                }
            }
            EBBankBalanceResponse rsp = new EBBankBalanceResponse();
            rsp.setBalances(hisBalanceInfos);
            return rsp;
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未查询到余额信息.", "HisBalanceImpl_2",
                    "ebg-aqap-banks-cdb-ccip"));
        }
    }


    @Override
    public LocalDate limitDate() {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    /**
     * This is the same code that pack writes into the header.
     */
    public String getBizCode() {
        return "P1CMSER47";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询","HisBalanceImpl_3",
                "ebg-aqap-banks-cdb-ccip");
    }
}

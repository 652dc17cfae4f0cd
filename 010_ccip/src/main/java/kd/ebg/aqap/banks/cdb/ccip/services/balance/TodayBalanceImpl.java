/*
 * Builds and reads the bank's XML messages for a current-day balance query on one account. pack
 * logs in, then puts a header for biz code P1CMSER18 and a request entity under a Transaction
 * root. The entity's single LIST1 names the account, an account type code and the currency, and
 * the root is serialized with the request context charset. parse checks the response status, reads
 * only the first LIST1 entry and returns exactly one BalanceInfo stamped with the time of parsing.
 */
package kd.ebg.aqap.banks.cdb.ccip.services.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.cdb.ccip.common.CDBBankResponse;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonPacker;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonParser;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // Login is called before any element of the message is built.
        LoginUtils.login(logger);
        Element root = new Element("Transaction");

        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        Element headr = CommonPacker.packCommonHeader("P1CMSER18", Sequence.genSequence());
        root.addContent(headr);

        Element request = CommonPacker.packComEntity("O0220001", Sequence.genSequence());
        JDomExtUtils.addChild(body, request);
        //记录数
        JDomExtUtils.addChildCDData(request, "Rvl_Rcrd_Num", "1");
        // Unlike the history query, the account goes under Cash_Cst_AccNo and the currency sits
        // inside LIST1; CshMgt_Acc_TpCd is sent as the constant 1.
        Element list1 = JDomExtUtils.addChild(request, "LIST1");

        JDomExtUtils.addChildCDData(list1, "Cash_Cst_AccNo", bankBalanceRequest.getAcnt().getAccNo());
        JDomExtUtils.addChildCDData(list1, "CshMgt_Acc_TpCd", "1");
        JDomExtUtils.addChildCDData(list1, "CcyCd", bankBalanceRequest.getBankCurrency());

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        // 预解析
        rspStr = CommonParser.preParse(rspStr);

        // 判断返回是否成功
        CDBBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        // A non-success status stops parsing here, and the exception carries the bank's response
        // code and message.
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额银行返回失败。%1$s,%2$s", "TodayBalanceImpl_2",
                    "ebg-aqap-banks-cdb-ccip"), bankResp.getResponseCode(), bankResp.getResponseMessage()));
        }

        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");

        List<Element> list1 = response.getChildren("LIST1");
        // Only the first entry is read, and its account number is not compared with the request; a
        // response with no LIST1 makes get(0) throw IndexOutOfBoundsException.
        Element list = list1.get(0);

        String currency = JDomExtUtils.getChildText(list, "CcyCd");
        String accAvlBal = JDomExtUtils.getChildText(list, "Acc_Avl_Bal");
        String ystdBl = JDomExtUtils.getChildText(list, "YstdBl");
        String infRpt_AcBa = JDomExtUtils.getChildText(list, "InfRpt_AcBa");

        EBBankBalanceResponse rsp = new EBBankBalanceResponse();
        BalanceInfo info = new BalanceInfo();
        // An empty available balance sets both balances to zero, whatever InfRpt_AcBa holds.
        // Otherwise the current balance comes from InfRpt_AcBa, not AcBa as in the history query,
        // and new BigDecimal throws if that text is not numeric.
        if (StringUtils.isEmpty(accAvlBal)) {
            info.setAvailableBalance(BigDecimal.valueOf(0.0));
            info.setCurrentBalance(BigDecimal.valueOf(0.0));
        }
        else{
            info.setAvailableBalance(new BigDecimal(accAvlBal));
            info.setCurrentBalance(new BigDecimal(infRpt_AcBa));
        }
        // Yesterday's balance is optional and stays unset when YstdBl is empty.
        if(!StringUtils.isEmpty(ystdBl)){
            info.setLastDayAvlBalance(new BigDecimal(ystdBl));
        }
        info.setBankAcnt(bankBalanceRequest.getAcnt());
        info.setBankCurrency(currency);
        // No response field is read for the balance time; it is the moment of parsing.
        info.setBalanceDateTime(LocalDateTime.now());
        List<BalanceInfo> balanceInfoList = new ArrayList<>(16);
        balanceInfoList.add(info);
        rsp.setBalances(balanceInfoList);

        return rsp;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    /**
     * This is the same code that pack writes into the header.
     */
    public String getBizCode() {
        return "P1CMSER18";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额查询", "TodayBalanceImpl_1",
                "ebg-aqap-banks-cdb-ccip");
    }
}

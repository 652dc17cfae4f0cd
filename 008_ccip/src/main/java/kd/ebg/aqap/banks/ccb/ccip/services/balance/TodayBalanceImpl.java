/*
 * Asks the bank for the current balance of one account and currency, and returns exactly one
 * BalanceInfo. pack places the account, account type code and currency inside LIST1. parse unwraps
 * the front-end envelope and requires a successful bank reply. It then uses the first LIST1 row
 * whose Cash_Cst_AccNo equals the requested account. The balance time is the moment of parsing,
 * since no date is read from the reply.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.BankBusinessConfig;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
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
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

/**
 * 单个账户的当日余额查询：与 BatchBalanceImpl 同一交易 P1CMSER18，只带一个账户。
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        //报文主体
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        //报文头
        Element headr = CommonPacker.packCommonHeader("P1CMSER18", Sequence.genSequence());
        root.addContent(headr);

        //请求主体
        Element request = CommonPacker.packComEntity("00000886", Sequence.genSequence());
        JDomExtUtils.addChild(body, request);

        JDomExtUtils.addChildCDData(request, "Rvl_Rcrd_Num", "1");
        Element list1 = JDomExtUtils.addChild(request, "LIST1");
        // Unlike the history query, the currency travels inside LIST1 next to the account number.
        JDomExtUtils.addChildCDData(list1, "Cash_Cst_AccNo", bankBalanceRequest.getAcnt().getAccNo());
        JDomExtUtils.addChildCDData(list1, "CshMgt_Acc_TpCd", "1");
        JDomExtUtils.addChildCDData(list1, "CcyCd", bankBalanceRequest.getBankCurrency());

        // Charset from the request context, matching the one parse reads with.
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(rspStr);
        if (!frontResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%s", "TodayBalanceImpl_0",
                    "ebg-aqap-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode() + frontResp.getResponseMessage()));
        }
        // rspStr now holds the inner bank message, which the rest of parse reads.
        rspStr = frontResp.getBankMsg();

        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额银行返回失败。%s", "TodayBalanceImpl_1",
                    "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode() + bankResp.getResponseMessage()));
        }

        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");

        // The account object from the request is put on the result as-is, not rebuilt from the
        // reply.
        BankAcnt acnt = bankBalanceRequest.getAcnt();
        Element ele = null;
        // Stops at the first matching row, so if an account repeats in the reply, only its first
        // entry is used.
        for (Element node : (List<Element>) response.getChildren("LIST1")) {
            if (acnt.getAccNo().equals(JDomExtUtils.getChildText(node, "Cash_Cst_AccNo"))) {
                ele = node;
                break;
            }
        }
        // A missing row for the account gives a service exception naming the account, not a zero
        // balance.
        if (ele == null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行未返回账号%s的余额。", "TodayBalanceImpl_2",
                    "ebg-aqap-banks-ccb-ccip", new Object[0]), acnt.getAccNo()));
        }

        String currency = JDomExtUtils.getChildText(ele, "CcyCd");
        String accAvlBal = JDomExtUtils.getChildText(ele, "Acc_Avl_Bal");
        String ystdBl = JDomExtUtils.getChildText(ele, "YstdBl");
        String infRptAcBa = JDomExtUtils.getChildText(ele, "InfRpt_AcBa");

        BalanceInfo info = new BalanceInfo();
        info.setBankAcnt(acnt);
        // An empty CcyCd in the reply falls back to the requested currency.
        info.setBankCurrency(StringUtils.isEmpty(currency) ? bankBalanceRequest.getBankCurrency() : currency);
        info.setBalanceDateTime(LocalDateTime.now());
        // Same rules as the batch query: an empty available balance gives zero for both, and the
        // config decides whether the current balance is InfRpt_AcBa or the available balance.
        if (StringUtils.isEmpty(accAvlBal)) {
            info.setAvailableBalance(BigDecimal.valueOf(0));
            info.setCurrentBalance(BigDecimal.valueOf(0));
        } else {
            info.setAvailableBalance(new BigDecimal(accAvlBal));
            // Example: Acc_Avl_Bal 500.00 with InfRpt_AcBa 520.00 gives a current balance of
            // 520.00 when the config flag is true and 500.00 when it is false. The available
            // balance is 500.00 either way.
            if (BankBusinessConfig.currentBalanceChoose()) {
                info.setCurrentBalance(new BigDecimal(infRptAcBa));
            } else {
                info.setCurrentBalance(new BigDecimal(accAvlBal));
            }
        }
        // Yesterday's balance is set only when YstdBl is present; otherwise lastDayAvlBalance is
        // left untouched.
        if (!StringUtils.isEmpty(ystdBl)) {
            info.setLastDayAvlBalance(new BigDecimal(ystdBl));
        }

        // Holds one entry, matching the single account in the request.
        List<BalanceInfo> infos = new ArrayList<>(1);
        infos.add(info);
        EBBankBalanceResponse rsp = new EBBankBalanceResponse();
        rsp.setBalances(infos);
        return rsp;
    }

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);
        // Signs in before the query, like the batch balance query.
        LoginUtils.login(logger);
        return super.doBiz(request);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "P1CMSER18";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("建行直联版当日余额查询", "TodayBalanceImpl_3", "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }
}

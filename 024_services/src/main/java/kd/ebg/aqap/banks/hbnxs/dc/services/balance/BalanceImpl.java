/*
 * Queries one account's real-time balance. pack puts the account number into the body of a head
 * built from a 14-character sequence and code 003001, then frames the message with "3001". parse
 * unwraps the reply through HBNXS_Parser and requires response code 00000. It then checks that the
 * returned account equals the requested one and builds a single BalanceInfo from the body fields.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbnxs.dc.services.utils.HBNXS_Parser;
import kd.ebg.aqap.banks.hbnxs.dc.services.utils.HBNXS_headPacker;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // buildHead receives a freshly generated sequence for each request. The body element is
        // then taken from the root that buildHead returns.
        Element root = HBNXS_headPacker.buildHead(Sequence.gen14Sequence(), "003001");
        BankAcnt acnt = bankBalanceRequest.getAcnt();
        String accNo = acnt.getAccNo();
        Element body = root.getChild("body");
        JDomUtils.addChild(body, "AcctNo", accNo);
        return HBNXS_headPacker.getMsg(root, "3001");
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        // The reply is unwrapped by HBNXS_Parser first, then parsed as XML with the charset of the
        // current request context.
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(HBNXS_Parser.getMsg(rspStr), encoding);
        BankResponse bankRsp = HBNXS_Parser.parserHead(root);
        // Any code other than "00000" raises a service exception, and so does a null code. The
        // exception text joins the code and the message with a space.
        if (!"00000".equals(bankRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager
                            .loadKDString("余额查询失败 :%s", "BalanceImpl_5",
                                    "ebg-aqap-banks-hbnxs-dc", new Object[0]),
                    StringUtils.catWithSpace(new String[]{bankRsp.getResponseCode(),
                            bankRsp.getResponseMessage()}));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element body = root.getChild("body");

        /**
         *  响应报文中包含任何错误码，请求交易失败；
         *  若响应报文中无错误码，交易返回成功，解析body节点中的字段
         */

        String account = body.getChildTextTrim("Account");
        // Both bal and totalAmount read AcctBal, so the current and available balances get the
        // same value.
        String accountName = body.getChildTextTrim("AcctName");
        String bal = body.getChildTextTrim("AcctBal");
        String totalAmount = body.getChildTextTrim("AcctBal");
        String acctStatus = body.getChildTextTrim("AcctStatus");
        // A missing Account element gives null, which also fails this equality check. For example,
        // a request for account A that returns account B throws an exception naming both numbers.
        if (!bankBalanceRequest.getAcnt().getAccNo().equals(account)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager
                    .loadKDString("请求账号[%1$s]与返回账号[%2$s]不一致",
                            "BalanceImpl_6", "ebg-aqap-banks-hbnxs-dc",
                            new Object[0]), bankBalanceRequest.getAcnt().getAccNo(), account));
        }

        BalanceInfo balance = new BalanceInfo();
        balance.setBankAcnt(bankBalanceRequest.getAcnt());
        balance.setBankCurrency(bankBalanceRequest.getBankCurrency());
        // new BigDecimal throws if AcctBal is missing or not numeric. For example, "1234.50"
        // becomes 1234.50.
        balance.setCurrentBalance(new BigDecimal(totalAmount));
        if (!StringUtils.isEmpty(bal)) {
            balance.setAvailableBalance(new BigDecimal(bal)); //可用余额
        }
        // The balance time is the local clock at parse time, not a timestamp from the bank.
        balance.setBalanceDateTime(LocalDateTime.now());

        return new EBBankBalanceResponse(Lists.newArrayList(balance));
    }

    @Override
    public String getDeveloper() {
        return "dev01";
    }

    @Override
    public String getBizCode() {
        // Same code as the one passed to buildHead in pack.
        return "003001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户实时余额查询(3001)", "BalanceImpl_4",
                "ebg-aqap-banks-hbnxs-dc",
                new Object[0]);
    }
}

/*
 * Queries the current-day balance of one account with the b2e0037 transaction at the
 * /B2EC/E2BServlet endpoint. pack builds the request, configFactory sets the endpoint and parse
 * reads the reply, while balance runs the exchange through doBiz from the base class. pack borrows
 * a login token from LoginAccessManager for the request header and gives it back in a finally
 * block. parse accepts a reply only when both the transaction status and the inner b2e0037 status
 * are B001. It then returns a single BalanceInfo.
 */
package kd.ebg.aqap.banks.boc.net.global.service.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.net.global.service.Packer;
import kd.ebg.aqap.banks.boc.net.global.service.login.LoginAccess;
import kd.ebg.aqap.banks.boc.net.global.service.login.LoginAccessManager;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    EBGLogger log = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);

    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        EBBankBalanceResponse ebBankBalanceResponse = new EBBankBalanceResponse();
        List<BalanceInfo> balanceInfos = new ArrayList<>(16);
        try {
            EBBankBalanceResponse response = doBiz(request);
            // Copies the balances into a list owned by this method; a null balance list from doBiz
            // would throw NullPointerException here.
            balanceInfos.addAll(response.getBalances());
        } catch (EBServiceException e) {
            // Only EBServiceException is wrapped again; other runtime exceptions pass out
            // unchanged.
            throw new EBServiceException(e);
        }
        ebBankBalanceResponse.setBalances(balanceInfos);
        return ebBankBalanceResponse;
    }

    @Override
    public String pack(BankBalanceRequest request) {
        // The token lock is held only while the XML is built, and the finally block releases it
        // even if building fails.
        LoginAccess la = LoginAccessManager.searchLock();
        try {
            String token = la.getToken();
            BankAcnt acnt = request.getAcnt();
            String accNo = acnt.getAccNo();

            Element root = Packer.getHeader(token, "b2e0037");
            Element trans = JDomUtils.addChild(root, "trans");
            Element trn = JDomUtils.addChild(trans, "trn-b2e0037-rq");
            Element rq = JDomUtils.addChild(trn, "b2e0037-rq");
            Element account = JDomUtils.addChild(rq, "account");
            JDomUtils.addChild(account, "ibknum", acnt.getAreaCode());//开户行行号
            JDomUtils.addChild(account, "actacn", accNo);
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } finally {
            la.unavailableRelease();
        }
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {

        // string -> root
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element trans = root.getChild("trans");

        // trn, status
        Element trn = trans.getChild("trn-b2e0037-rs");
        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        // The outer status covers the whole transaction; any code other than B001, compared
        // without regard to case, aborts with that code and message.
        if (!"B001".equalsIgnoreCase(rspcod)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额失败:%1$s,%2$s", "TodayBalanceImpl_2", "ebg-aqap-banks-boc-net-global", new Object[0]), rspcod, rspmsg));
        }

        // b2e,status
        Element rs = trn.getChild("b2e0037-rs");
        Element another_status = rs.getChild("status");
        String another_rspcod = another_status.getChildTextTrim("rspcod");
        String another_rspmsg = another_status.getChildTextTrim("rspmsg");
        // A second B001 check on the inner b2e0037-rs status, so a transaction the outer status
        // accepts can still fail for this account.
        if (!"B001".equalsIgnoreCase(another_rspcod)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额失败:%1$s,%2$s", "TodayBalanceImpl_2", "ebg-aqap-banks-boc-net-global", new Object[0]), another_rspcod, another_rspmsg));
        }

        // account
        Element account = rs.getChild("account");
        String actacn = account.getChildTextTrim("actacn");
        log.info("解析到中行返回的'账号'为" + actacn);
        String acntname = account.getChildTextTrim("actname");
        log.info("解析到中行返回的'账户名称'为" + acntname);
        // balance
        Element balance = rs.getChild("balance");
        String bokbal = balance.getChildTextTrim("bokbal");
        log.info("解析到中行返回的'当前余额'为" + bokbal + "元");
        // A blank or missing available balance becomes "0.00". bokbal has no default and must be a
        // valid number for the BigDecimal below.
        String avabal = StringUtils.defaultIfBlank(balance.getChildTextTrim("avabal"), "0.00");
        log.info("解析到中行返回的'可用余额'为" + avabal + "元");
        // baldat is only logged; the balance time set below is the local clock at parse time.
        String baldat = rs.getChildTextTrim("baldat");
        log.info("解析到中行返回的'余额日期'为" + baldat + "");


        List<BalanceInfo> balances = new ArrayList<>(1);
        BalanceInfo balanceInfo = new BalanceInfo();
        balances.add(balanceInfo);
        balanceInfo.setCurrentBalance(new BigDecimal(bokbal));
        balanceInfo.setAvailableBalance(new BigDecimal(avabal));
        // The returned account is a new BankAcnt that holds only the account number from the
        // reply, not the request's account object.
        BankAcnt bankAcnt = new BankAcnt();
        balanceInfo.setBankAcnt(bankAcnt);
        // Currency comes from the request, since no currency is read from the reply.
        balanceInfo.setBankCurrency(request.getCurrency());
        balanceInfo.setBalanceDateTime(LocalDateTime.now());
        bankAcnt.setAccNo(actacn);
        return new EBBankBalanceResponse(balances);
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        // Matches the trncod that pack places in the request header.
        return "b2e0037";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("今日余额", "TodayBalanceImpl_1", "ebg-aqap-banks-boc-net-global", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/B2EC/E2BServlet");
    }
}

/*
 * Answers balance queries without contacting the bank by mapping the latest saved oversea balance
 * row onto one BalanceInfo. The MT940 and MT942 handlers write those rows, so a balance exists
 * only after a scheduled statement run. pack and parse return null because no message is
 * exchanged.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.balance;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.repository.OverseaBalanceRepository;

/**
 * 华侨银行余额：银行不提供余额报文，取调度从 MT940/MT942 对账单得出并保存的最新余额
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    private static final String PROJECT = "ebg-aqap-banks-ocbcsg-dc";

    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        BankAcnt acnt = request.getAcnt();
        EBContext context = EBContext.getContext();
        OverseaBalanceRepository repository = SpringContextUtil.getBean(OverseaBalanceRepository.class);
        // The lookup keys on the account, the request currency, and the current context's customer
        // and bank login, so the same account number under another customer or login gives another
        // row or none.
        OverseaBalance latest = repository.getLastestBalance(acnt.getAccNo(), context.getCustomID(),
                request.getBankCurrency(), context.getBankLoginID());
        // A missing row is raised as a service error instead of an empty response, and the message
        // tells the user to check statement delivery and the schedule.
        if (latest == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("华侨银行余额记录不存在，请先确认银行是否推送了MT940/MT942对账单并已执行调度",
                    "BalanceImpl_0", PROJECT));
        }
        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankAcnt(acnt);
        balanceInfo.setBankCurrency(request.getBankCurrency());
        // All four amounts and the time come from the saved row unchanged; for a row written by
        // the MT942 handler, current and available are the same computed figure.
        balanceInfo.setCurrentBalance(latest.getCurrentBalance());
        balanceInfo.setAvailableBalance(latest.getAvailableBalance());
        balanceInfo.setLastDayAvlBalance(latest.getLastDayBalance());
        balanceInfo.setBalanceDateTime(latest.getBalanceDate());
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
    }

    /**
     * 不与银行交互，没有请求报文
     */
    @Override
    public String pack(BankBalanceRequest request) {
        // Returns null because this class sends no message to the bank.
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "MT940/MT942";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询余额（对账单）", "BalanceImpl_1", PROJECT);
    }
}

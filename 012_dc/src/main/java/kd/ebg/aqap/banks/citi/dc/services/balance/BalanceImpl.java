/*
 * Answers a balance request without sending any bank message: it reads the newest stored balance
 * record for the account and turns it into a single-entry response. The record is matched on
 * account number, the request's currency, and the customer ID and bank login ID of the current
 * EBContext, so it must run with that context set. balance never calls pack or parse, which return
 * null, as do the descriptive getters.
 */
package kd.ebg.aqap.banks.citi.dc.services.balance;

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
 * 花旗银行余额接口，无报文，从已保存的余额记录中读取
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest bankBalanceRequest) {

        BankAcnt acnt = bankBalanceRequest.getAcnt();
        EBContext context = EBContext.getContext();
        // The repository is fetched from the Spring context on each call rather than held in a
        // field.
        OverseaBalanceRepository overseaBalanceRepository = SpringContextUtil.getBean(OverseaBalanceRepository.class);
        //取数据库里最新的余额
        OverseaBalance lastestBalance = overseaBalanceRepository.getLastestBalance(acnt.getAccNo(),
                context.getCustomID(),
                bankBalanceRequest.getBankCurrency(),
                context.getBankLoginID());

        // A missing record means nothing has been saved for this account and currency yet, so a
        // service exception is raised instead of returning an empty response.
        if (lastestBalance == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("花旗银行余额记录不存在，请先确认银行是否推送了对应的文件数据",
                    "BalanceImpl_0", "ebg-aqap-banks-citi-dc", new Object[0]));
        }
        BalanceInfo bf = new BalanceInfo();
        bf.setCurrentBalance(lastestBalance.getCurrentBalance());
        // Currency comes from the request; it is the same currency used in the lookup, so it
        // matches the record.
        bf.setBankCurrency(bankBalanceRequest.getBankCurrency());
        bf.setAvailableBalance(lastestBalance.getAvailableBalance());
        bf.setBankAcnt(acnt);
        bf.setLastDayAvlBalance(lastestBalance.getLastDayBalance());
        bf.setBalanceDateTime(lastestBalance.getBalanceDate());
        return new EBBankBalanceResponse(Lists.newArrayList(bf));
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String s) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}

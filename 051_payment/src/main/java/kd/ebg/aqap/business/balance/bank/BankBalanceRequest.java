/*
 * Input for every kind of balance query. A single-account query reads the header account, a batch
 * query reads bankAcntList, and the two dates bound a historical range. Nothing here checks that
 * the dates are in order or that the list is non-empty.
 */
package kd.ebg.aqap.business.balance.bank;

import java.time.LocalDate;
import java.util.List;

import kd.ebg.aqap.common.framework.bank.info.BankRequest;
import kd.ebg.aqap.common.model.BankAcnt;

/**
 * 余额查询请求
 * 单账户查询用请求头中的账户（getAcnt）；批量查询用账户列表（getBankAcntList），
 * 逐个账户查询的服务把列表中的账户依次放入请求头
 */
public class BankBalanceRequest extends BankRequest {
    private List<BankAcnt> bankAcntList;
    /**
     * 查询起始日期，当日余额为当天
     */
    private LocalDate startDate;
    /**
     * 查询截止日期
     */
    private LocalDate endDate;

    public List<BankAcnt> getBankAcntList() {
        return bankAcntList;
    }

    public void setBankAcntList(List<BankAcnt> bankAcntList) {
        this.bankAcntList = bankAcntList;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    /**
     * 请求币别，同 getBankCurrency
     */
    public String getCurrency() {
        // Returns the inherited header currency, so setting the currency in the header is enough
        // for both getters.
        return getBankCurrency();
    }
}

/*
 * Mutable record for one account's balance in one currency. It is filled by setters with no checks
 * or defaults, so any amount, time or error left unset stays null. Because each entry has its own
 * error field, a single list can hold both failed and successful accounts.
 */
package kd.ebg.aqap.business.balance.bank;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.ebg.aqap.common.model.BankAcnt;

/**
 * 一个账户一个币别的余额
 */
public class BalanceInfo {
    /**
     * The account this entry describes. In a multi-account response, this field links each entry
     * back to its account.
     */
    private BankAcnt bankAcnt;
    /**
     * The currency is a plain string, and nothing here validates it.
     */
    private String bankCurrency;
    /**
     * 当前余额（账面余额）
     */
    private BigDecimal currentBalance;
    /**
     * 可用余额
     */
    private BigDecimal availableBalance;
    /**
     * 上日可用余额
     */
    private BigDecimal lastDayAvlBalance;
    /**
     * 余额时点
     */
    private LocalDateTime balanceDateTime;
    /**
     * 该账户查询失败时的原因，成功时为 null
     */
    private String error;

    public BankAcnt getBankAcnt() {
        return bankAcnt;
    }

    public void setBankAcnt(BankAcnt bankAcnt) {
        this.bankAcnt = bankAcnt;
    }

    public String getBankCurrency() {
        return bankCurrency;
    }

    public void setBankCurrency(String bankCurrency) {
        this.bankCurrency = bankCurrency;
    }

    public BigDecimal getCurrentBalance() {
        return currentBalance;
    }

    /**
     * BigDecimal keeps the amount exact. Compare amounts with compareTo, because equals also
     * checks scale: 1.0 and 1.00 are not equal under equals.
     */
    public void setCurrentBalance(BigDecimal currentBalance) {
        this.currentBalance = currentBalance;
    }

    public BigDecimal getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(BigDecimal availableBalance) {
        this.availableBalance = availableBalance;
    }

    public BigDecimal getLastDayAvlBalance() {
        return lastDayAvlBalance;
    }

    public void setLastDayAvlBalance(BigDecimal lastDayAvlBalance) {
        this.lastDayAvlBalance = lastDayAvlBalance;
    }

    public LocalDateTime getBalanceDateTime() {
        return balanceDateTime;
    }

    public void setBalanceDateTime(LocalDateTime balanceDateTime) {
        this.balanceDateTime = balanceDateTime;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}

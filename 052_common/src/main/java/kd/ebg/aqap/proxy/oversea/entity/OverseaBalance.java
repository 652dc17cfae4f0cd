/*
 * Plain data holder for one balance snapshot, keyed by account number, customer, currency, bank
 * login and time point, and carrying current, available and previous-day amounts.
 * OverseaBalanceRepository.getLastestBalance fills it from a stored row.
 */
package kd.ebg.aqap.proxy.oversea.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 境外余额记录：银行推送的文件中解析出的某账户某币别在某时点的余额（aqap_oversea_balance）
 */
public class OverseaBalance {
    private String accNo;
    /**
     * Matched against the custom_id column by the repository.
     */
    private String customID;
    private String currency;
    /**
     * Stored in the bank_login column by the repository.
     */
    private String bankLoginID;
    /**
     * A local date and time with no zone; the repository converts it through the system default
     * zone.
     */
    private LocalDateTime balanceDate;
    /**
     * The amounts are BigDecimal, so the scale of the stored value is kept; any of them may be
     * null when the row holds none.
     */
    private BigDecimal currentBalance;
    private BigDecimal availableBalance;
    private BigDecimal lastDayBalance;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    /**
     * 余额时点
     */
    public LocalDateTime getBalanceDate() {
        return balanceDate;
    }

    public void setBalanceDate(LocalDateTime balanceDate) {
        this.balanceDate = balanceDate;
    }

    public BigDecimal getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(BigDecimal currentBalance) {
        this.currentBalance = currentBalance;
    }

    public BigDecimal getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(BigDecimal availableBalance) {
        this.availableBalance = availableBalance;
    }

    /**
     * 上日余额
     */
    public BigDecimal getLastDayBalance() {
        return lastDayBalance;
    }

    public void setLastDayBalance(BigDecimal lastDayBalance) {
        this.lastDayBalance = lastDayBalance;
    }
}

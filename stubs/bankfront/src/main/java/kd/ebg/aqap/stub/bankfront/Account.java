// Stand-in for the banks' front-end servers, written for this project: one account in the shared ledger.
package kd.ebg.aqap.stub.bankfront;

import java.math.BigDecimal;

/**
 * An account held in the {@link Ledger}. Bank-neutral: {@code bankCode} says which bank keeps it
 * (e.g. "BOIMC" for Bank of Inner Mongolia) and is what the handlers compare against their own bank.
 * Amounts are kept at scale 2. Only the ledger changes the balances, under its lock.
 */
public final class Account {
    private final String accNo;
    private final String name;
    private final String bankCode;
    private final String bankName;
    private final String cnaps;
    private final String currency;
    private final String type;
    private BigDecimal balance;
    private BigDecimal availableBalance;

    Account(String accNo, String name, String bankCode, String bankName, String cnaps, String currency,
            String type, BigDecimal balance, BigDecimal availableBalance) {
        this.accNo = accNo;
        this.name = name;
        this.bankCode = bankCode;
        this.bankName = bankName;
        this.cnaps = cnaps;
        this.currency = currency;
        this.type = type;
        this.balance = Ledger.money(balance);
        this.availableBalance = Ledger.money(availableBalance);
    }

    public String getAccNo() { return accNo; }
    public String getName() { return name; }
    /** Which bank keeps the account, e.g. "BOIMC", "ICBC". */
    public String getBankCode() { return bankCode; }
    public String getBankName() { return bankName; }
    /** Clearing (CNAPS) number of the branch that keeps the account; may be empty. */
    public String getCnaps() { return cnaps; }
    public String getCurrency() { return currency; }
    /** Free-form account type/attribute that some banks report (e.g. 007's BankAcType). */
    public String getType() { return type; }
    public BigDecimal getBalance() { return balance; }
    public BigDecimal getAvailableBalance() { return availableBalance; }

    void setBalance(BigDecimal balance) { this.balance = Ledger.money(balance); }
    void setAvailableBalance(BigDecimal availableBalance) { this.availableBalance = Ledger.money(availableBalance); }

    @Override
    public String toString() {
        return accNo + " " + name + " @" + bankCode + " " + currency + " " + balance.toPlainString()
                + " (avail " + availableBalance.toPlainString() + ")";
    }
}

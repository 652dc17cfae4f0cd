// Stand-in for the banks' front-end servers, written for this project: one booked transaction of an account.
package kd.ebg.aqap.stub.bankfront;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * One line of an account's statement (immutable). {@code debit} means money left the account.
 * {@code reference} is the client's own reference that the bank echoes back in the statement
 * (007 calls it EASId); it is empty for money that did not come from a client's payment order.
 */
public final class Transaction {
    private final String accNo;
    private final LocalDateTime dateTime;
    private final String serialNo;
    private final boolean debit;
    private final BigDecimal amount;
    private final BigDecimal balanceAfter;
    private final String currency;
    private final String oppAccNo;
    private final String oppAccName;
    private final String oppBankName;
    private final String explanation;
    private final String reference;

    Transaction(String accNo, LocalDateTime dateTime, String serialNo, boolean debit, BigDecimal amount,
                BigDecimal balanceAfter, String currency, String oppAccNo, String oppAccName, String oppBankName,
                String explanation, String reference) {
        this.accNo = accNo;
        this.dateTime = dateTime;
        this.serialNo = serialNo;
        this.debit = debit;
        this.amount = Ledger.money(amount);
        this.balanceAfter = Ledger.money(balanceAfter);
        this.currency = currency;
        this.oppAccNo = Ledger.nz(oppAccNo);
        this.oppAccName = Ledger.nz(oppAccName);
        this.oppBankName = Ledger.nz(oppBankName);
        this.explanation = Ledger.nz(explanation);
        this.reference = Ledger.nz(reference);
    }

    Transaction withBalanceAfter(BigDecimal after) {
        return new Transaction(accNo, dateTime, serialNo, debit, amount, after, currency, oppAccNo, oppAccName,
                oppBankName, explanation, reference);
    }

    public String getAccNo() { return accNo; }
    public LocalDateTime getDateTime() { return dateTime; }
    /** The bank's serial (journal) number of the transaction. */
    public String getSerialNo() { return serialNo; }
    public boolean isDebit() { return debit; }
    public boolean isCredit() { return !debit; }
    public BigDecimal getAmount() { return amount; }
    public BigDecimal getBalanceAfter() { return balanceAfter; }
    public String getCurrency() { return currency; }
    public String getOppAccNo() { return oppAccNo; }
    public String getOppAccName() { return oppAccName; }
    public String getOppBankName() { return oppBankName; }
    public String getExplanation() { return explanation; }
    public String getReference() { return reference; }

    @Override
    public String toString() {
        return dateTime + " " + serialNo + " " + accNo + (debit ? " D " : " C ") + amount.toPlainString()
                + " -> " + balanceAfter.toPlainString() + " opp " + oppAccNo + " " + explanation;
    }
}

// Stand-in for the banks' front-end servers, written for this project: what became of one payment order.
package kd.ebg.aqap.stub.bankfront;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * The ledger's record of a payment order, keyed by the client's serial number (007: ERPJnlNo).
 * Snapshot: the ledger hands out copies, so a record read earlier does not change later.
 */
public final class Payment {

    /** Outcome of a payment order. */
    public enum Status { SUCCESS, FAILED, PROCESSING }

    /**
     * Why a payment failed, bank-neutral; each handler maps it to its own bank's error code.
     * The text is the default reason (Chinese, as the banks write it).
     */
    public enum Failure {
        UNKNOWN_PAYER("付款账户不存在"),
        UNKNOWN_PAYEE("收款账户不存在"),
        PAYEE_NOT_SAME_BANK("收款账户不是本行账户"),
        PAYEE_IS_SAME_BANK("收款账户为本行账户，不能跨行转账"),
        SAME_ACCOUNT("付款账户与收款账户相同"),
        PAYER_NAME_MISMATCH("付款账户户名不符"),
        PAYEE_NAME_MISMATCH("收款账户户名不符"),
        PAYEE_BANK_MISMATCH("收款行行号与收款账户不符"),
        CURRENCY_MISMATCH("币种与账户币种不符"),
        INVALID_AMOUNT("交易金额非法"),
        INSUFFICIENT_FUNDS("账户可用余额不足"),
        REJECTED("交易被拒绝");

        private final String text;

        Failure(String text) { this.text = text; }

        public String text() { return text; }
    }

    private final String clientSerial;
    private final String bankSerial;
    private final boolean sameBank;
    private final String payerAccNo;
    private final String payeeAccNo;
    private final String payeeName;
    private final BigDecimal amount;
    private final String currency;
    private final String explanation;
    private final String reference;
    private final LocalDateTime dateTime;
    private final Status status;
    private final Failure failure;
    private final String reason;

    Payment(String clientSerial, String bankSerial, boolean sameBank, String payerAccNo, String payeeAccNo,
            String payeeName, BigDecimal amount, String currency, String explanation, String reference,
            LocalDateTime dateTime, Status status, Failure failure, String reason) {
        this.clientSerial = clientSerial;
        this.bankSerial = bankSerial;
        this.sameBank = sameBank;
        this.payerAccNo = Ledger.nz(payerAccNo);
        this.payeeAccNo = Ledger.nz(payeeAccNo);
        this.payeeName = Ledger.nz(payeeName);
        this.amount = amount == null ? null : Ledger.money(amount);
        this.currency = Ledger.nz(currency);
        this.explanation = Ledger.nz(explanation);
        this.reference = Ledger.nz(reference);
        this.dateTime = dateTime;
        this.status = status;
        this.failure = failure;
        this.reason = Ledger.nz(reason);
    }

    Payment with(Status newStatus, Failure newFailure, String newReason) {
        return new Payment(clientSerial, bankSerial, sameBank, payerAccNo, payeeAccNo, payeeName, amount, currency,
                explanation, reference, dateTime, newStatus, newFailure, newReason);
    }

    /** The client's serial number for the order (007: ERPJnlNo / HistoryERPJnlNo). */
    public String getClientSerial() { return clientSerial; }
    /** The bank's serial number given to the order (also the statement serial when booked). */
    public String getBankSerial() { return bankSerial; }
    public boolean isSameBank() { return sameBank; }
    public String getPayerAccNo() { return payerAccNo; }
    public String getPayeeAccNo() { return payeeAccNo; }
    public String getPayeeName() { return payeeName; }
    /** Null when the order's amount could not be read. */
    public BigDecimal getAmount() { return amount; }
    public String getCurrency() { return currency; }
    public String getExplanation() { return explanation; }
    public String getReference() { return reference; }
    public LocalDateTime getDateTime() { return dateTime; }
    public Status getStatus() { return status; }
    /** Null unless {@link #getStatus()} is FAILED. */
    public Failure getFailure() { return failure; }
    /** Failure reason text; "" unless failed. */
    public String getReason() { return reason; }

    @Override
    public String toString() {
        return clientSerial + " [" + bankSerial + "] " + payerAccNo + " -> " + payeeAccNo + " "
                + (amount == null ? "?" : amount.toPlainString()) + " " + status
                + (failure == null ? "" : " " + failure + " " + reason);
    }
}

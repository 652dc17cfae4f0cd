// Stand-in for the banks' front-end servers, written for this project: a payment order as a handler read it.
package kd.ebg.aqap.stub.bankfront;

import java.math.BigDecimal;

/**
 * A payment order handed to {@link Ledger#transfer(TransferOrder)}. Bank-neutral: each handler fills
 * in what its bank's request carries. Optional fields left null/empty are not checked.
 */
public final class TransferOrder {
    String bankCode;
    boolean sameBank;
    String clientSerial;
    String payerAccNo;
    String payerName;
    String payeeAccNo;
    String payeeName;
    String payeeCnaps;
    BigDecimal amount;
    String currency;
    String explanation;
    String reference;

    /**
     * @param bankCode     the bank whose front-end server took the order; the payer must be kept there
     * @param sameBank     true for a same-bank transfer (payee must be at {@code bankCode}),
     *                     false for a cross-bank one (payee must be in the ledger at another bank)
     * @param clientSerial the client's serial number; unique per ledger
     */
    public TransferOrder(String bankCode, boolean sameBank, String clientSerial) {
        this.bankCode = bankCode;
        this.sameBank = sameBank;
        this.clientSerial = clientSerial;
    }

    public TransferOrder payer(String accNo, String name) {
        this.payerAccNo = accNo;
        this.payerName = name;
        return this;
    }

    public TransferOrder payee(String accNo, String name, String cnaps) {
        this.payeeAccNo = accNo;
        this.payeeName = name;
        this.payeeCnaps = cnaps;
        return this;
    }

    /** @param amount null when the request's amount could not be read (the order then fails) */
    public TransferOrder amount(BigDecimal amount, String currency) {
        this.amount = amount;
        this.currency = currency;
        return this;
    }

    /** @param reference the client's reference that the statement echoes (007: EASId) */
    public TransferOrder text(String explanation, String reference) {
        this.explanation = explanation;
        this.reference = reference;
        return this;
    }
}

// Stand-in for the banks' front-end servers, written for this project: a request that a handler refuses.
package kd.ebg.aqap.stub.bankfront;

/** Thrown by a handler when its bank refuses the whole request; the message is the bank's error text. */
final class Refusal extends Exception {

    /** The bank's error code for this refusal, or null for the handler's usual one. */
    final String code;

    Refusal(String message) {
        this(null, message);
    }

    /** A refusal under the bank's error code. */
    Refusal(String code, String message) {
        super(message);
        this.code = code;
    }

    /** The ledger's account if the bank keeps it, else null. */
    static Account own(Ledger ledger, String bankCode, String accNo) {
        Account a = ledger.account(accNo);
        return a != null && bankCode.equals(a.getBankCode()) ? a : null;
    }

    /** The ledger's account kept by the bank; any other account number refuses the request. */
    static Account account(Ledger ledger, String bankCode, String accNo) throws Refusal {
        Account a = own(ledger, bankCode, accNo);
        if (a == null) {
            throw new Refusal("账号不存在或非本行账号：" + accNo);
        }
        return a;
    }
}

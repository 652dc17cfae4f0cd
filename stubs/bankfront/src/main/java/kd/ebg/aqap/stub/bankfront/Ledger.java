// Stand-in for the banks' front-end servers, written for this project: the in-memory ledger all handlers share.
package kd.ebg.aqap.stub.bankfront;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The bank-neutral ledger: accounts, each account's transactions, and payment orders by the client's
 * serial number. Every handler of a {@link BankFrontServer} works on the same ledger, so money paid
 * through one bank's protocol shows up in another's queries. All methods are thread-safe.
 *
 * <p>A payment really moves money: {@link #transfer(TransferOrder)} checks the order, then debits the
 * payer and credits the payee (the payee is always in the ledger, see the checks there), booking a
 * transaction on each side. A failed check books nothing and records the payment as FAILED with the
 * reason. With {@link #setHoldPayments(boolean) hold} on, accepted orders stay PROCESSING (amount
 * reserved: available balance down, balance unchanged) until {@link #settle} or {@link #reject}.
 *
 * <p>Seed file (JSON, read with Gson); amounts may be numbers or strings, date-times ISO
 * ({@code 2025-03-03T09:30:15}) or {@code yyyy-MM-dd HH:mm:ss}:
 * <pre>
 * { "holdPayments": false,
 *   "accounts": [ { "accNo": "...", "name": "...", "bankCode": "BOIMC", "bankName": "...", "cnaps": "...",
 *                   "currency": "CNY", "type": "...", "balance": "1000.00", "availableBalance": "1000.00",
 *                   "transactions": [ { "dateTime": "...", "serialNo": "...", "dc": "D|C", "amount": "...",
 *                                       "balanceAfter": "...", "oppAccNo": "...", "oppAccName": "...",
 *                                       "oppBankName": "...", "explanation": "...", "reference": "..." } ] } ],
 *   "payments": [ { "clientSerial": "...", "status": "SUCCESS|FAILED|PROCESSING", "reason": "...", ... } ] }
 * </pre>
 * Seeded transactions do not change the balances: {@code balance} is the current balance after all of
 * them; a missing {@code balanceAfter} is worked out backwards from it. Seeded payments are records only.
 */
public final class Ledger {

    /** Resource holding the default seed data. */
    public static final String DEFAULT_RESOURCE = "default-ledger.json";

    private static final DateTimeFormatter SERIAL_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, List<Transaction>> transactions = new LinkedHashMap<>();
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private final Set<String> usedSerials = new HashSet<>();
    private long serialCounter;
    private boolean holdPayments;
    private Clock clock = Clock.systemDefaultZone();

    /** Thrown by {@link #transfer} when the client serial number was already used; nothing changes. */
    public static final class DuplicateSerialException extends RuntimeException {
        private final Payment existing;

        DuplicateSerialException(Payment existing) {
            super("duplicate client serial " + existing.getClientSerial());
            this.existing = existing;
        }

        public Payment getExisting() { return existing; }
    }

    private Ledger() {
    }

    // ------------------------------------------------------------------ loading

    /** Reads a seed file (UTF-8 JSON). The stream is not closed. */
    public static Ledger load(InputStream json) {
        return load(new InputStreamReader(json, StandardCharsets.UTF_8));
    }

    /** Reads seed data given as a JSON string. */
    public static Ledger fromJson(String json) {
        return load(new StringReader(json));
    }

    /** The seed data shipped with this module ({@value #DEFAULT_RESOURCE}). */
    public static Ledger loadDefault() {
        try (InputStream in = Ledger.class.getResourceAsStream(DEFAULT_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + DEFAULT_RESOURCE);
            }
            return load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DEFAULT_RESOURCE, e);
        }
    }

    private static Ledger load(Reader reader) {
        Data data;
        try {
            data = new Gson().fromJson(reader, Data.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("bad ledger JSON: " + e.getMessage(), e);
        }
        if (data == null) {
            throw new IllegalArgumentException("empty ledger JSON");
        }
        Ledger ledger = new Ledger();
        ledger.holdPayments = data.holdPayments != null && data.holdPayments;
        if (data.accounts != null) {
            for (AccountData a : data.accounts) {
                ledger.seedAccount(a);
            }
        }
        if (data.payments != null) {
            for (PaymentData p : data.payments) {
                ledger.seedPayment(p);
            }
        }
        return ledger;
    }

    private void seedAccount(AccountData a) {
        String accNo = required(a.accNo, "account accNo");
        if (accounts.containsKey(accNo)) {
            throw new IllegalArgumentException("duplicate account " + accNo);
        }
        String bankCode = required(a.bankCode, "bankCode of account " + accNo);
        BigDecimal balance = a.balance == null ? BigDecimal.ZERO : a.balance;
        BigDecimal available = a.availableBalance == null ? balance : a.availableBalance;
        String currency = a.currency == null || a.currency.trim().isEmpty() ? "CNY" : a.currency.trim();
        Account account = new Account(accNo, nz(a.name), bankCode, nz(a.bankName), nz(a.cnaps), currency,
                nz(a.type), balance, available);
        accounts.put(accNo, account);

        List<Transaction> list = new ArrayList<>();
        if (a.transactions != null) {
            for (TransactionData t : a.transactions) {
                String where = "transaction of account " + accNo;
                String dc = required(t.dc, "dc of " + where).toUpperCase(Locale.ROOT);
                if (!"D".equals(dc) && !"C".equals(dc)) {
                    throw new IllegalArgumentException("dc must be D or C in " + where + ": " + t.dc);
                }
                if (t.amount == null) {
                    throw new IllegalArgumentException("missing amount in " + where);
                }
                String serial = required(t.serialNo, "serialNo of " + where);
                usedSerials.add(serial);
                list.add(new Transaction(accNo, parseDateTime(required(t.dateTime, "dateTime of " + where)), serial,
                        "D".equals(dc), t.amount, t.balanceAfter, currency, t.oppAccNo, t.oppAccName, t.oppBankName,
                        t.explanation, t.reference));
            }
        }
        list.sort(Comparator.comparing(Transaction::getDateTime));
        // Fill in missing balanceAfter backwards from the current balance.
        BigDecimal after = account.getBalance();
        for (int i = list.size() - 1; i >= 0; i--) {
            Transaction t = list.get(i);
            if (t.getBalanceAfter() == null) {
                t = t.withBalanceAfter(after);
                list.set(i, t);
            }
            after = t.isDebit() ? t.getBalanceAfter().add(t.getAmount()) : t.getBalanceAfter().subtract(t.getAmount());
        }
        transactions.put(accNo, list);
    }

    private void seedPayment(PaymentData p) {
        String serial = required(p.clientSerial, "payment clientSerial");
        if (payments.containsKey(serial)) {
            throw new IllegalArgumentException("duplicate payment " + serial);
        }
        Payment.Status status = p.status == null ? Payment.Status.SUCCESS
                : Payment.Status.valueOf(p.status.trim().toUpperCase(Locale.ROOT));
        Payment.Failure failure = null;
        if (status == Payment.Status.FAILED) {
            failure = p.failure == null ? Payment.Failure.REJECTED
                    : Payment.Failure.valueOf(p.failure.trim().toUpperCase(Locale.ROOT));
        }
        String bankSerial = p.bankSerial == null || p.bankSerial.isEmpty() ? nextSerialLocked() : p.bankSerial;
        usedSerials.add(bankSerial);
        String reason = status == Payment.Status.FAILED ? (p.reason == null ? failure.text() : p.reason) : "";
        payments.put(serial, new Payment(serial, bankSerial, p.sameBank == null || p.sameBank, p.payerAccNo,
                p.payeeAccNo, p.payeeName, p.amount, p.currency, p.explanation, p.reference,
                p.dateTime == null ? now() : parseDateTime(p.dateTime), status, failure, reason));
    }

    // ------------------------------------------------------------------ reading

    /** A copy of the account, or null. */
    public synchronized Account account(String accNo) {
        Account a = accNo == null ? null : accounts.get(accNo.trim());
        return a == null ? null : copy(a);
    }

    /** Copies of all accounts, in seed order. */
    public synchronized List<Account> accounts() {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            list.add(copy(a));
        }
        return list;
    }

    /** All transactions of the account in time order (empty for an unknown account). */
    public synchronized List<Transaction> transactions(String accNo) {
        List<Transaction> list = accNo == null ? null : transactions.get(accNo.trim());
        return list == null ? Collections.<Transaction>emptyList() : new ArrayList<>(list);
    }

    /** Transactions of the account dated from {@code from} to {@code to}, both inclusive, in time order. */
    public synchronized List<Transaction> transactions(String accNo, LocalDate from, LocalDate to) {
        List<Transaction> result = new ArrayList<>();
        for (Transaction t : transactions(accNo)) {
            LocalDate d = t.getDateTime().toLocalDate();
            if (!d.isBefore(from) && !d.isAfter(to)) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * The account's balance at the end of the day: the current balance less what the transactions booked
     * after that day moved; null for an unknown account.
     */
    public synchronized BigDecimal balanceAt(String accNo, LocalDate day) {
        Account a = accNo == null ? null : accounts.get(accNo.trim());
        if (a == null) {
            return null;
        }
        BigDecimal balance = a.getBalance();
        List<Transaction> list = transactions.get(a.getAccNo());
        for (int i = list.size() - 1; i >= 0 && list.get(i).getDateTime().toLocalDate().isAfter(day); i--) {
            Transaction t = list.get(i);
            balance = t.isDebit() ? balance.add(t.getAmount()) : balance.subtract(t.getAmount());
        }
        return balance;
    }

    /** The payment recorded under the client's serial number, or null. */
    public synchronized Payment payment(String clientSerial) {
        return clientSerial == null ? null : payments.get(clientSerial.trim());
    }

    /** All payments, in the order they were recorded. */
    public synchronized List<Payment> payments() {
        return new ArrayList<>(payments.values());
    }

    // ------------------------------------------------------------------ paying

    /**
     * Carries out a payment order and records its outcome under the client serial number.
     * Checks, in order: payer kept at the order's bank (and its name, if given); amount positive with at
     * most 2 decimals; currency (if given) the payer's; payee differs from payer; payee in the ledger; for a
     * same-bank order the payee at the same bank, for a cross-bank order at another bank; payee name and
     * clearing number (if given and known) match; payee in the payer's currency; payer's available balance
     * covers the amount. The first failed check records the payment as FAILED and moves no money.
     *
     * @return the recorded payment (SUCCESS, FAILED, or PROCESSING when holding payments)
     * @throws DuplicateSerialException if the serial number was already used (nothing is recorded)
     * @throws IllegalArgumentException if the client serial number is empty
     */
    public synchronized Payment transfer(TransferOrder o) {
        String clientSerial = o.clientSerial == null ? "" : o.clientSerial.trim();
        if (clientSerial.isEmpty()) {
            throw new IllegalArgumentException("empty client serial number");
        }
        Payment existing = payments.get(clientSerial);
        if (existing != null) {
            throw new DuplicateSerialException(existing);
        }
        String payerNo = nz(o.payerAccNo).trim();
        String payeeNo = nz(o.payeeAccNo).trim();
        Account payer = accounts.get(payerNo);
        Account payee = accounts.get(payeeNo);

        Payment.Failure failure = null;
        String detail = null;
        if (payer == null || !payer.getBankCode().equals(o.bankCode)) {
            failure = Payment.Failure.UNKNOWN_PAYER;
            detail = payerNo;
        } else if (!isBlank(o.payerName) && !o.payerName.trim().equals(payer.getName())) {
            failure = Payment.Failure.PAYER_NAME_MISMATCH;
            detail = o.payerName.trim();
        } else if (o.amount == null || o.amount.signum() <= 0
                || o.amount.stripTrailingZeros().scale() > 2) {
            failure = Payment.Failure.INVALID_AMOUNT;
            detail = o.amount == null ? "" : o.amount.toPlainString();
        } else if (!isBlank(o.currency) && !sameCurrency(o.currency, payer.getCurrency())) {
            failure = Payment.Failure.CURRENCY_MISMATCH;
            detail = o.currency.trim();
        } else if (payeeNo.equals(payerNo)) {
            failure = Payment.Failure.SAME_ACCOUNT;
            detail = payeeNo;
        } else if (payee == null) {
            failure = Payment.Failure.UNKNOWN_PAYEE;
            detail = payeeNo;
        } else if (o.sameBank && !payee.getBankCode().equals(o.bankCode)) {
            failure = Payment.Failure.PAYEE_NOT_SAME_BANK;
            detail = payeeNo;
        } else if (!o.sameBank && payee.getBankCode().equals(o.bankCode)) {
            failure = Payment.Failure.PAYEE_IS_SAME_BANK;
            detail = payeeNo;
        } else if (!isBlank(o.payeeName) && !o.payeeName.trim().equals(payee.getName())) {
            failure = Payment.Failure.PAYEE_NAME_MISMATCH;
            detail = o.payeeName.trim();
        } else if (!isBlank(o.payeeCnaps) && !payee.getCnaps().isEmpty()
                && !o.payeeCnaps.trim().equals(payee.getCnaps())) {
            failure = Payment.Failure.PAYEE_BANK_MISMATCH;
            detail = o.payeeCnaps.trim();
        } else if (!sameCurrency(payee.getCurrency(), payer.getCurrency())) {
            failure = Payment.Failure.CURRENCY_MISMATCH;
            detail = payee.getCurrency();
        } else if (payer.getAvailableBalance().compareTo(o.amount) < 0) {
            failure = Payment.Failure.INSUFFICIENT_FUNDS;
            detail = payer.getAvailableBalance().toPlainString();
        }

        LocalDateTime now = now();
        String bankSerial = nextSerialLocked();
        Payment payment;
        if (failure != null) {
            payment = new Payment(clientSerial, bankSerial, o.sameBank, payerNo, payeeNo, o.payeeName, o.amount,
                    o.currency, o.explanation, o.reference, now, Payment.Status.FAILED, failure,
                    failure.text() + (isBlank(detail) ? "" : "(" + detail + ")"));
        } else {
            payment = new Payment(clientSerial, bankSerial, o.sameBank, payerNo, payeeNo, o.payeeName, o.amount,
                    payer.getCurrency(), o.explanation, o.reference, now, Payment.Status.PROCESSING, null, "");
            payer.setAvailableBalance(payer.getAvailableBalance().subtract(o.amount));
            if (!holdPayments) {
                payment = book(payment, now);
            }
        }
        payments.put(clientSerial, payment);
        return payment;
    }

    /** Whether new accepted payments stay PROCESSING (amount reserved) until settled or rejected. */
    public synchronized void setHoldPayments(boolean hold) {
        this.holdPayments = hold;
    }

    public synchronized boolean isHoldPayments() {
        return holdPayments;
    }

    /** Books a PROCESSING payment now: it becomes SUCCESS. */
    public synchronized Payment settle(String clientSerial) {
        Payment p = processing(clientSerial);
        p = book(p, now());
        payments.put(p.getClientSerial(), p);
        return p;
    }

    /** Turns a PROCESSING payment into FAILED with the reason, releasing the reserved amount. */
    public synchronized Payment reject(String clientSerial, String reason) {
        Payment p = processing(clientSerial);
        Account payer = accounts.get(p.getPayerAccNo());
        payer.setAvailableBalance(payer.getAvailableBalance().add(p.getAmount()));
        p = p.with(Payment.Status.FAILED, Payment.Failure.REJECTED,
                isBlank(reason) ? Payment.Failure.REJECTED.text() : reason);
        payments.put(p.getClientSerial(), p);
        return p;
    }

    /** A new bank serial number, unique in this ledger: yyyyMMdd + 8 digits. */
    public synchronized String nextSerial() {
        return nextSerialLocked();
    }

    /** Sets the clock used to date payments and serial numbers (tests). */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    public synchronized LocalDateTime now() {
        return LocalDateTime.now(clock).withNano(0);
    }

    // ------------------------------------------------------------------ internals

    /** Books a payment whose amount is already reserved on the payer. */
    private Payment book(Payment p, LocalDateTime when) {
        Account payer = accounts.get(p.getPayerAccNo());
        Account payee = accounts.get(p.getPayeeAccNo());
        BigDecimal amount = p.getAmount();
        payer.setBalance(payer.getBalance().subtract(amount));
        transactions.get(payer.getAccNo()).add(new Transaction(payer.getAccNo(), when, p.getBankSerial(), true, amount,
                payer.getBalance(), payer.getCurrency(), payee.getAccNo(), payee.getName(), payee.getBankName(),
                p.getExplanation(), p.getReference()));
        payee.setBalance(payee.getBalance().add(amount));
        payee.setAvailableBalance(payee.getAvailableBalance().add(amount));
        transactions.get(payee.getAccNo()).add(new Transaction(payee.getAccNo(), when, p.getBankSerial(), false,
                amount, payee.getBalance(), payee.getCurrency(), payer.getAccNo(), payer.getName(),
                payer.getBankName(), p.getExplanation(), ""));
        return p.with(Payment.Status.SUCCESS, null, "");
    }

    private Payment processing(String clientSerial) {
        Payment p = payment(clientSerial);
        if (p == null || p.getStatus() != Payment.Status.PROCESSING) {
            throw new IllegalStateException("no processing payment " + clientSerial);
        }
        return p;
    }

    private String nextSerialLocked() {
        String date = LocalDate.now(clock).format(SERIAL_DATE);
        String serial;
        do {
            serial = date + String.format(Locale.ROOT, "%08d", ++serialCounter);
        } while (usedSerials.contains(serial));
        usedSerials.add(serial);
        return serial;
    }

    private static Account copy(Account a) {
        return new Account(a.getAccNo(), a.getName(), a.getBankCode(), a.getBankName(), a.getCnaps(),
                a.getCurrency(), a.getType(), a.getBalance(), a.getAvailableBalance());
    }

    /** True when both codes name the same currency; CNY, RMB, 156 and 01 all mean renminbi. */
    public static boolean sameCurrency(String a, String b) {
        return normCurrency(a).equals(normCurrency(b));
    }

    private static String normCurrency(String c) {
        String s = nz(c).trim().toUpperCase(Locale.ROOT);
        if (s.equals("RMB") || s.equals("156") || s.equals("01") || s.equals("CNY")) {
            return "CNY";
        }
        return s;
    }

    static LocalDateTime parseDateTime(String s) {
        String v = s.trim();
        try {
            return LocalDateTime.parse(v);
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            } catch (DateTimeParseException e2) {
                throw new IllegalArgumentException("bad date-time " + s + " (want 2025-03-03T09:30:15)");
            }
        }
    }

    static BigDecimal money(BigDecimal v) {
        return v == null ? null : v.setScale(2, RoundingMode.HALF_UP);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The amount as text with 2 decimals; "" for null. */
    static String amount(BigDecimal v) {
        return v == null ? "" : money(v).toPlainString();
    }

    /** The amount in fen (hundredths), rounded half up, as a whole number. */
    static String fen(BigDecimal yuan) {
        return yuan.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    /** The text, trimmed, as a number; null when it is empty or not a number. */
    static BigDecimal decimal(String s) {
        try {
            return s == null || s.isEmpty() ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The date in the text, or null if the text is empty or not in the format. */
    static LocalDate date(String s, DateTimeFormatter format) {
        try {
            return s == null ? null : LocalDate.parse(s, format);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** True for null, empty or whitespace-only text. */
    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String required(String v, String what) {
        if (isBlank(v)) {
            throw new IllegalArgumentException("missing " + what);
        }
        return v.trim();
    }

    // ------------------------------------------------------------------ seed file shape (Gson)

    private static final class Data {
        Boolean holdPayments;
        List<AccountData> accounts;
        List<PaymentData> payments;
    }

    private static final class AccountData {
        String accNo;
        String name;
        String bankCode;
        String bankName;
        String cnaps;
        String currency;
        String type;
        BigDecimal balance;
        BigDecimal availableBalance;
        List<TransactionData> transactions;
    }

    private static final class TransactionData {
        String dateTime;
        String serialNo;
        String dc;
        BigDecimal amount;
        BigDecimal balanceAfter;
        String oppAccNo;
        String oppAccName;
        String oppBankName;
        String explanation;
        String reference;
    }

    private static final class PaymentData {
        String clientSerial;
        String bankSerial;
        Boolean sameBank;
        String payerAccNo;
        String payeeAccNo;
        String payeeName;
        BigDecimal amount;
        String currency;
        String explanation;
        String reference;
        String dateTime;
        String status;
        String failure;
        String reason;
    }
}

// Stand-in for OCBC Singapore's SFTP file exchange (036_dc, "OCBCSG_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Plays OCBC Singapore's SFTP file exchange as 036_dc's OcbcUtil, pay, query and schedule classes expect it (see
 * {@link SftpFront} for SFTP and PGP). A payment file ({@code <batch>.txt}, uploaded to any folder) holds one
 * fixed-width record as the GIRO, IFT and TT packers write it: product id (0-4), reference No (4-20), customer
 * account (20-34), currency (34-37), amount (48-63), beneficiary account (68-103), beneficiary name (106-141),
 * purpose of payment (677-857). It is booked on the ledger when uploaded, keyed by the reference No: IFT is a
 * same-bank transfer, TT one to another bank, GIRO either (by where the beneficiary account is kept).
 *
 * <p>Files left in {@value #DOWNLOAD}: the acknowledgement {@code <batch>_ACK.txt} (one line per record:
 * reference No, status ACSC/RJCT/PDNG, reason code, reason text; rewritten while a payment is held), the
 * end-of-day statement {@code MT940_yyyyMMdd.txt} of every OCBCSG account for yesterday and every day with
 * transactions (one {4: .. -} block per account: :20:, :25:, :28C:, :60F:, :61: + counterparty line, :86: explanation, :62F:, :64:), and today's
 * intraday statement {@code MT942_yyyyMMdd.txt} (:20:, :25:, :28C:, :34F:, :13D:, :61:, :86:).
 * An unreadable file is acknowledged RJCT with reason FF01, a reused reference No RJCT with DUPL; these codes
 * and the folder are the stand-in's choice.
 */
public final class OcbcSgDcFront extends SftpFront {

    public static final String NAME = "OCBCSG_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "OCBCSG";
    /** The folder of the files the bank leaves. */
    public static final String DOWNLOAD = "/download";

    private static final DateTimeFormatter YYMMDD = DateTimeFormatter.ofPattern("yyMMdd");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** Acknowledgement file -> its lines (reference No, then a fixed status, code and text, or nulls). */
    private final Map<Path, List<String[]>> acks = new LinkedHashMap<>();

    private OcbcSgDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static OcbcSgDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        OcbcSgDcFront front = new OcbcSgDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected void uploaded(Path file, byte[] content) throws Exception {
        String name = file.getFileName().toString();
        if (!name.endsWith(".txt") || name.endsWith("_ACK.txt") || name.startsWith("MT94")) {
            return;
        }
        String base = name.substring(0, name.length() - 4);
        List<String[]> lines = new ArrayList<>();
        try {
            for (String record : new String(decrypt(content), StandardCharsets.UTF_8).split("\r?\n")) {
                if (!record.trim().isEmpty()) {
                    lines.add(book(record));
                }
            }
        } catch (Exception e) {
            lines.clear();
            lines.add(new String[]{base, "RJCT", "FF01", "付款文件无法解密或解析：" + e.getMessage()});
        }
        Path ack = root.resolve(DOWNLOAD.substring(1)).resolve(base + "_ACK.txt");
        acks.put(ack, lines);
        log("received " + name + " -> " + ack.getFileName() + ": " + writeAck(ack).trim().replace("\r\n", "; "));
    }

    /** Books one payment record; gives its reference No and a fixed status (nulls: as the ledger has it). */
    private String[] book(String record) {
        String product = field(record, 0, 4);
        String reference = field(record, 4, 20);
        if (record.length() < 857) {
            return new String[]{reference, "RJCT", "FF01", "付款记录长度不足：" + record.length()};
        }
        String payee = field(record, 68, 103);
        Account payeeAccount = ledger.account(payee);
        boolean sameBank = "IFT".equals(product)
                || "GIRO".equals(product) && payeeAccount != null && BANK_CODE.equals(payeeAccount.getBankCode());
        BigDecimal amount;
        try {
            amount = new BigDecimal(field(record, 48, 63));
        } catch (NumberFormatException e) {
            amount = null;
        }
        TransferOrder order = new TransferOrder(BANK_CODE, sameBank, reference).payer(field(record, 20, 34), null)
                .payee(payee, field(record, 106, 141), null).amount(amount, field(record, 34, 37))
                .text(field(record, 677, 857), reference);
        try {
            ledger.transfer(order);
            return new String[]{reference, null, null, null};
        } catch (Ledger.DuplicateSerialException e) {
            return new String[]{reference, "RJCT", "DUPL", "重复的参考号：" + reference};
        }
    }

    private static String field(String record, int from, int to) {
        return record.length() <= from ? "" : record.substring(from, Math.min(to, record.length())).trim();
    }

    /** Writes the acknowledgement as the ledger has the payments now; gives its text. */
    private String writeAck(Path ack) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String[] line : acks.get(ack)) {
            String[] state = line;
            Payment p = line[1] == null ? ledger.payment(line[0]) : null;
            if (p != null) {
                state = p.getStatus() == Payment.Status.SUCCESS ? new String[]{line[0], "ACSC", "", ""}
                        : p.getStatus() == Payment.Status.FAILED
                        ? new String[]{line[0], "RJCT", reasonCode(p.getFailure()), p.getReason()}
                        : new String[]{line[0], "PDNG", "", ""};
            }
            text.append(String.join(",", state)).append("\r\n");
        }
        leave(ack, text.toString());
        return text.toString();
    }

    @Override
    protected void publish() throws Exception {
        for (Path ack : acks.keySet()) {
            writeAck(ack);
        }
        LocalDate today = ledger.now().toLocalDate();
        Set<LocalDate> days = new TreeSet<>();
        List<Account> accounts = new ArrayList<>();
        for (Account account : ledger.accounts()) {
            if (BANK_CODE.equals(account.getBankCode())) {
                accounts.add(account);
                days.addAll(statementDays(account.getAccNo()));
            }
        }
        days.add(today.minusDays(1));
        days.remove(today);
        Path download = root.resolve(DOWNLOAD.substring(1));
        for (LocalDate day : days) {
            StringBuilder mt940 = new StringBuilder();
            for (Account account : accounts) {
                String currency = account.getCurrency();
                header(mt940, account);
                mt940.append(":60F:").append(balance(balanceAt(account, day.minusDays(1)), day.minusDays(1), currency));
                entries(mt940, account, day);
                String closing = balance(balanceAt(account, day), day, currency);
                // :64: (closing available balance) repeats the booked :62F: balance. Funds held on
                // the ledger never show as a gap between the two, although in an MT940 the two can
                // differ.
                mt940.append(":62F:").append(closing).append(":64:").append(closing).append("-}\r\n");
            }
            leave(download.resolve("MT940_" + day.format(DAY) + ".txt"), mt940.toString());
        }
        StringBuilder mt942 = new StringBuilder();
        for (Account account : accounts) {
            header(mt942, account);
            mt942.append(":34F:").append(account.getCurrency()).append("0,\r\n:13D:")
                    .append(ledger.now().format(DateTimeFormatter.ofPattern("yyMMddHHmm"))).append("+0800\r\n");
            entries(mt942, account, today);
            mt942.append("-}\r\n");
        }
        leave(download.resolve("MT942_" + today.format(DAY) + ".txt"), mt942.toString());
    }

    private void header(StringBuilder mt, Account account) {
        // The :28C: statement number is always 1/1 here, whereas SWIFT MT940 numbers each
        // account's statements in sequence. Code that checks statement continuity will see every
        // file as statement 1.
        mt.append("{4:\r\n:20:").append(ledger.nextSerial()).append("\r\n:25:").append(account.getAccNo())
                .append("\r\n:28C:1/1\r\n");
    }

    /** :61: and :86: of the account's transactions on the day. */
    private void entries(StringBuilder mt, Account account, LocalDate day) {
        for (Transaction t : ledger.transactions(account.getAccNo(), day, day)) {
            LocalDateTime time = t.getDateTime();
            mt.append(":61:").append(time.format(YYMMDD)).append(time.format(DateTimeFormatter.ofPattern("MMdd")))
                    .append(t.isDebit() ? 'D' : 'C').append(amount(t.getAmount())).append("NTRF")
                    .append(t.getReference().isEmpty() ? "NONREF" : t.getReference()).append("//").append(t.getSerialNo())
                    .append("\r\n").append(t.getOppAccNo()).append(' ').append(t.getOppAccName()).append("\r\n");
            if (!t.getExplanation().isEmpty()) {
                mt.append(":86:").append(t.getExplanation()).append("\r\n");
            }
        }
    }

    private static String balance(BigDecimal amount, LocalDate day, String currency) {
        return (amount.signum() < 0 ? "D" : "C") + day.format(YYMMDD) + currency + amount(amount.abs()) + "\r\n";
    }

    private static String amount(BigDecimal amount) {
        return amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }
}

// Stand-in for Citibank China's SFTP file exchange (012_dc, "CITI_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;
import org.jdom.Namespace;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Citibank's SFTP file exchange as 012_dc's CitiUtil, pay and query classes expect it (see {@link SftpFront}
 * for SFTP and PGP). A payment file ({@code <prefix><batch>.xml}, ISO 20022 pain.001.001.03, one PmtInf per
 * payment method ACH/DFT/CBFT) is booked on the ledger when uploaded: every CdtTrfTxInf is a transfer from
 * DbtrAcct to CdtrAcct of InstdAmt in its Ccy, keyed by its EndToEndId, same-bank when the creditor account is a
 * CITI one. Its status report {@code <prefix><batch>_STS.xml} (pain.002.001.03: GrpSts, per transaction TxSts
 * ACSC/RJCT/PDNG with StsRsnInf Rsn/Cd and AddtlInf) is left beside it and rewritten while a payment is held.
 * An unreadable file gets GrpSts RJCT with reason FF01, a reused EndToEndId TxSts RJCT with reason DUPL.
 *
 * <p>Statements: {@code STMT_<account>_<yyyyMMdd>.xml} (camt.053.001.02) in the top folder for every CITI account
 * and every day it has transactions, and today: balances OPBD, CLBD, CLAV and one Ntry per transaction (Amt,
 * CdtDbtInd, BookgDt/DtTm, AcctSvcrRef = bank serial, TxDtls with EndToEndId, the counterparty, its bank, Ustrd).
 * Reason codes other than those of the failure kinds ({@link SftpFront#reasonCode}) are the stand-in's choice.
 */
public final class CitiDcFront extends SftpFront {

    public static final String NAME = "CITI_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "CITI";

    private static final Namespace PAIN_002 = Namespace.getNamespace("urn:iso:std:iso:20022:tech:xsd:pain.002.001.03");
    private static final Namespace CAMT_053 = Namespace.getNamespace("urn:iso:std:iso:20022:tech:xsd:camt.053.001.02");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** Status report file -> the payment file's MsgId and its transactions (PmtInfId, EndToEndId, fixed status). */
    private final Map<Path, String> reportMsgIds = new LinkedHashMap<>();
    private final Map<Path, List<String[]>> reportTransactions = new LinkedHashMap<>();

    private CitiDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static CitiDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        CitiDcFront front = new CitiDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected void uploaded(Path file, byte[] content) throws Exception {
        String name = file.getFileName().toString();
        if (!name.endsWith(".xml") || name.endsWith("_STS.xml") || name.startsWith("STMT_")) {
            return;
        }
        Path report = file.resolveSibling(name.substring(0, name.length() - 4) + "_STS.xml");
        List<String[]> transactions = new ArrayList<>();
        String msgId;
        try {
            Element document = XmlCodec.parse(new String(decrypt(content), StandardCharsets.UTF_8));
            Namespace ns = document.getNamespace();
            Element initiation = document.getChild("CstmrCdtTrfInitn", ns);
            msgId = text(initiation, ns, "GrpHdr", "MsgId");
            for (Object pmtInfObject : initiation.getChildren("PmtInf", ns)) {
                Element pmtInf = (Element) pmtInfObject;
                String pmtInfId = text(pmtInf, ns, "PmtInfId");
                for (Object txObject : pmtInf.getChildren("CdtTrfTxInf", ns)) {
                    transactions.add(book(text(pmtInf, ns, "DbtrAcct", "Id", "Othr", "Id"), pmtInfId, (Element) txObject, ns));
                }
            }
        } catch (Exception e) {
            msgId = null;
            transactions.clear();
            transactions.add(new String[]{"", "", "RJCT", "FF01", "付款文件无法解密或解析：" + e.getMessage()});
        }
        reportMsgIds.put(report, msgId);
        reportTransactions.put(report, transactions);
        log("received " + name + " -> " + report.getFileName() + writeReport(report));
    }

    /** Books one CdtTrfTxInf; gives PmtInfId, EndToEndId and a fixed status (null: as the ledger has it). */
    private String[] book(String payer, String pmtInfId, Element tx, Namespace ns) {
        String endToEndId = text(tx, ns, "PmtId", "EndToEndId");
        Element instructed = tx.getChild("Amt", ns).getChild("InstdAmt", ns);
        String payee = text(tx, ns, "CdtrAcct", "Id", "Othr", "Id");
        StringBuilder remittance = new StringBuilder();
        Element rmtInf = tx.getChild("RmtInf", ns);
        for (Object ustrd : rmtInf == null ? new ArrayList<>() : rmtInf.getChildren("Ustrd", ns)) {
            remittance.append(((Element) ustrd).getText());
        }
        Account payeeAccount = ledger.account(payee);
        TransferOrder order = new TransferOrder(BANK_CODE, payeeAccount != null && BANK_CODE.equals(payeeAccount.getBankCode()),
                endToEndId).payer(payer, null).payee(payee, text(tx, ns, "Cdtr", "Nm"), null)
                .amount(new BigDecimal(instructed.getTextTrim()), instructed.getAttributeValue("Ccy"))
                .text(remittance.toString(), endToEndId);
        try {
            ledger.transfer(order);
            return new String[]{pmtInfId, endToEndId, null, null, null};
        } catch (Ledger.DuplicateSerialException e) {
            return new String[]{pmtInfId, endToEndId, "RJCT", "DUPL", "重复的EndToEndId：" + endToEndId};
        }
    }

    /** pain.002 of one payment file, each transaction as the ledger has it now; gives the statuses. */
    private String writeReport(Path report) throws Exception {
        StringBuilder summary = new StringBuilder();
        Element document = new Element("Document", PAIN_002);
        Element status = add(document, "CstmrPmtStsRpt", null);
        Element header = add(status, "GrpHdr", null);
        add(header, "MsgId", ledger.nextSerial());
        add(header, "CreDtTm", ledger.now().format(DATE_TIME));
        Element group = add(status, "OrgnlGrpInfAndSts", null);
        String msgId = reportMsgIds.get(report);
        add(group, "OrgnlMsgId", msgId == null ? "" : msgId);
        add(group, "OrgnlMsgNmId", "pain.001.001.03");
        Element groupStatus = add(group, "GrpSts", null);
        Map<String, Element> pmtInfs = new LinkedHashMap<>();
        String all = null;
        for (String[] tx : reportTransactions.get(report)) {
            String[] state = tx[2] != null ? new String[]{tx[2], tx[3], tx[4]} : state(ledger.payment(tx[1]));
            all = all == null || all.equals(state[0]) ? state[0] : "PART";
            summary.append(' ').append(tx[1]).append(' ').append(state[0]).append(state[1] == null ? "" : " " + state[1] + " " + state[2]);
            if (msgId == null) {
                reason(group, state);
                continue;
            }
            Element pmtInf = pmtInfs.get(tx[0]);
            if (pmtInf == null) {
                pmtInf = add(status, "OrgnlPmtInfAndSts", null);
                add(pmtInf, "OrgnlPmtInfId", tx[0]);
                pmtInfs.put(tx[0], pmtInf);
            }
            Element txStatus = add(pmtInf, "TxInfAndSts", null);
            add(txStatus, "OrgnlEndToEndId", tx[1]);
            add(txStatus, "TxSts", state[0]);
            reason(txStatus, state);
        }
        groupStatus.setText(all == null ? "RJCT" : all);
        leave(report, new String(XmlCodec.encode(document, "UTF-8"), StandardCharsets.UTF_8));
        return summary.toString();
    }

    private static String[] state(Payment p) {
        switch (p.getStatus()) {
            case SUCCESS:
                return new String[]{"ACSC", null, null};
            case FAILED:
                return new String[]{"RJCT", reasonCode(p.getFailure()), p.getReason()};
            default:
                return new String[]{"PDNG", null, null};
        }
    }

    private static void reason(Element parent, String[] state) {
        if (state[1] != null) {
            Element info = add(parent, "StsRsnInf", null);
            add(add(info, "Rsn", null), "Cd", state[1]);
            add(info, "AddtlInf", state[2]);
        }
    }

    @Override
    protected void publish() throws Exception {
        for (Path report : reportTransactions.keySet()) {
            writeReport(report);
        }
        for (Account account : ledger.accounts()) {
            if (BANK_CODE.equals(account.getBankCode())) {
                for (LocalDate day : statementDays(account.getAccNo())) {
                    leave(root.resolve("STMT_" + account.getAccNo() + "_" + day.format(DAY) + ".xml"), statement(account, day));
                }
            }
        }
    }

    /** camt.053 of one account and day. */
    private String statement(Account account, LocalDate day) throws IOException {
        Element document = new Element("Document", CAMT_053);
        Element statements = add(document, "BkToCstmrStmt", null);
        Element header = add(statements, "GrpHdr", null);
        add(header, "MsgId", ledger.nextSerial());
        add(header, "CreDtTm", ledger.now().format(DATE_TIME));
        Element stmt = add(statements, "Stmt", null);
        add(stmt, "Id", account.getAccNo() + "-" + day.format(DAY));
        add(stmt, "CreDtTm", ledger.now().format(DATE_TIME));
        Element acct = add(stmt, "Acct", null);
        add(add(add(acct, "Id", null), "Othr", null), "Id", account.getAccNo());
        add(acct, "Ccy", account.getCurrency());
        BigDecimal closing = balanceAt(account, day);
        balance(stmt, "OPBD", balanceAt(account, day.minusDays(1)), account.getCurrency(), day);
        balance(stmt, "CLBD", closing, account.getCurrency(), day);
        boolean today = day.equals(ledger.now().toLocalDate());
        balance(stmt, "CLAV", today ? account.getAvailableBalance() : closing, account.getCurrency(), day);
        for (Transaction t : ledger.transactions(account.getAccNo(), day, day)) {
            Element entry = add(stmt, "Ntry", null);
            add(entry, "Amt", t.getAmount().toPlainString()).setAttribute("Ccy", t.getCurrency());
            add(entry, "CdtDbtInd", t.isDebit() ? "DBIT" : "CRDT");
            add(entry, "Sts", "BOOK");
            add(add(entry, "BookgDt", null), "DtTm", t.getDateTime().format(DATE_TIME));
            add(add(entry, "ValDt", null), "Dt", day.toString());
            add(entry, "AcctSvcrRef", t.getSerialNo());
            Element details = add(add(entry, "NtryDtls", null), "TxDtls", null);
            add(add(details, "Refs", null), "EndToEndId", t.getReference().isEmpty() ? "NOTPROVIDED" : t.getReference());
            String party = t.isDebit() ? "Cdtr" : "Dbtr";
            Element parties = add(details, "RltdPties", null);
            add(add(parties, party, null), "Nm", t.getOppAccName());
            add(add(add(add(parties, party + "Acct", null), "Id", null), "Othr", null), "Id", t.getOppAccNo());
            add(add(add(add(details, "RltdAgts", null), party + "Agt", null), "FinInstnId", null), "Nm", t.getOppBankName());
            add(add(details, "RmtInf", null), "Ustrd", t.getExplanation());
        }
        return new String(XmlCodec.encode(document, "UTF-8"), StandardCharsets.UTF_8);
    }

    private static void balance(Element stmt, String type, BigDecimal amount, String currency, LocalDate day) {
        Element bal = add(stmt, "Bal", null);
        add(add(add(bal, "Tp", null), "CdOrPrtry", null), "Cd", type);
        add(bal, "Amt", amount.abs().toPlainString()).setAttribute("Ccy", currency);
        add(bal, "CdtDbtInd", amount.signum() < 0 ? "DBIT" : "CRDT");
        add(add(bal, "Dt", null), "Dt", day.toString());
    }

    /** Appends a child in the parent's namespace, with the text unless null; returns the child. */
    private static Element add(Element parent, String name, String text) {
        Element child = new Element(name, parent.getNamespace());
        if (text != null) {
            child.setText(text);
        }
        parent.addContent(child);
        return child;
    }

    private static String text(Element element, Namespace ns, String... path) {
        Element current = element;
        for (String name : path) {
            current = current == null ? null : current.getChild(name, ns);
        }
        return current == null ? null : current.getTextTrim();
    }
}

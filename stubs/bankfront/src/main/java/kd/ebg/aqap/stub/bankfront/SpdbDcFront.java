// Stand-in for Shanghai Pudong Development Bank's front-end server (042_dc, "SPDB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.add;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.children;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays SPDB's enterprise front-end (the security client's HTTP service and, on the same port, its signing
 * service) as 042_dc's packers and parsers expect it. One HTTP port (any path): a POST with Content-Type
 * INFOSEC_SIGN/1.0 or INFOSEC_VERIFY_SIGN/1.0 goes to {@link InfosecSign} (the bank login's signPort names this
 * port); any other POST is a transaction: GBK text, the byte length of the rest in 6 digits, then
 * {@code <packet><head><transCode/><signFlag/><masterID/><packetID/><timeStamp/></head><body><signature/></body>
 * </packet>} whose signature (from the signing service) holds the request's {@code <body>}. The answer has the
 * same form: its head echoes transCode and packetID and adds returnCode and returnMsg, its body/signature holds
 * the answer's {@code <body>} signed by the signing service (the client has it verified).
 *
 * <p>Transactions: 4402 balances, 8924 statement lines (beginNumber/queryNumber paging), 8801 single payment
 * (keyed by elecChequeNo; sysFlag 0 same bank, 1 other bank; currency given for foreign currency) and 8804 its
 * status, 4605 transfer between two of this bank's accounts (booked at once, seqNo the bank serial), 8802 batch
 * payment (|-separated detailedContent rows keyed by their detail serial, the batch by acceptNo) and 8805 its rows'
 * status, 5652 salary file (rows keyed by entrustSeqNo and row number) and 5630 its result.
 *
 * <p>Codes: AAAAAAA done and EGG0521 no records come from the bank's code, as does EYY8968, used here for a
 * refused payment (payer not this bank's, number empty or used, totals not matching the rows, unit number
 * missing, a 4605 transfer the ledger refuses). This stand-in's own: EGG0001 bad message, field or signature,
 * EGG0101 account unknown or not this bank's, EGG0201 no such salary file. Payment states: 8801 answers
 * transStatus 2 (accepted); 8804 and 8805 rows 4 success, 8 failed, 1 processing; 5630 transStatus 5 done
 * (row message empty on success, else the reason), 6 every row failed, 4 processing.
 */
public final class SpdbDcFront extends HttpFront {

    public static final String NAME = "SPDB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "SPDB";
    static final String CHARSET = "GBK";

    static final String OK = "AAAAAAA";
    static final String E_NO_RECORD = "EGG0521";
    static final String E_REFUSED = "EYY8968";
    static final String E_MESSAGE = "EGG0001";
    static final String E_ACCOUNT = "EGG0101";
    static final String E_NOT_FOUND = "EGG0201";

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private SpdbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static SpdbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        SpdbDcFront front = new SpdbDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        Reply signing = InfosecSign.answer(request);
        if (signing != null) {
            return signing;
        }
        String text = new String(request.body, CHARSET);
        Element head = null;
        Element out = new Element("body");
        String code = OK;
        String msg = "交易成功";
        String summary;
        try {
            if (!text.matches("(?s)\\d{6}.*") || Integer.parseInt(text.substring(0, 6)) != request.body.length - 6) {
                throw new Refusal(E_MESSAGE, "报文长度域错误");
            }
            Element packet = parse(text.substring(6));
            head = packet.getChild("head");
            byte[] signed = InfosecSign.open(String.valueOf(XmlCodec.text(packet.getChild("body"), "signature")));
            if (signed == null) {
                throw new Refusal(E_MESSAGE, "签名验证失败");
            }
            summary = dispatch(XmlCodec.text(head, "transCode"), XmlCodec.text(head, "packetID"),
                    parse(new String(signed, CHARSET)), out);
        } catch (Refusal e) {
            out.removeContent();
            code = e.code == null ? E_ACCOUNT : e.code;
            msg = e.getMessage();
            summary = code + " " + msg;
        }
        Element packet = new Element("packet");
        add(XmlCodec.child(packet, "head"), "transCode", XmlCodec.text(head, "transCode"), "signFlag", "1",
                "packetID", XmlCodec.text(head, "packetID"), "timeStamp", ledger.now().format(STAMP),
                "returnCode", code, "returnMsg", msg);
        String body = new XMLOutputter(Format.getCompactFormat().setOmitDeclaration(true).setEncoding(CHARSET)).outputString(out);
        XmlCodec.add(XmlCodec.child(packet, "body"), "signature", InfosecSign.signature(body.getBytes(CHARSET)).replaceAll("\\s", ""));
        byte[] xml = XmlCodec.encode(packet, CHARSET);
        byte[] answer = (String.format("%06d", xml.length) + new String(xml, CHARSET)).getBytes(CHARSET);
        return new Reply(200, "text/xml; charset=" + CHARSET, answer, XmlCodec.text(head, "transCode") + " " + summary);
    }

    private String dispatch(String transCode, String packetId, Element in, Element out) throws Refusal {
        switch (String.valueOf(transCode)) {
            case "4402":
                return balance(in, out);
            case "8924":
                return detail(in, out);
            case "8801":
                return pay(in, out);
            case "8804":
                return payStatus(in, out);
            case "4605":
                return allocation(packetId, in, out);
            case "8802":
                return batch(in, out);
            case "8805":
                return batchStatus(in, out);
            case "5652":
                return salary(in, out);
            case "5630":
                return salaryResult(in, out);
            default:
                throw new Refusal(E_MESSAGE, "不支持的交易码：" + transCode);
        }
    }

    /** 4402: the balances of lists/list/acctNo. */
    private String balance(Element in, Element out) throws Refusal {
        List<Element> items = children(in.getChild("lists"), "list");
        if (items.isEmpty()) {
            throw new Refusal(E_MESSAGE, "报文格式错误：缺少lists/list");
        }
        Element lists = XmlCodec.child(out, "lists");
        StringBuilder summary = new StringBuilder();
        for (Element item : items) {
            Account a = account(XmlCodec.text(item, "acctNo"));
            LocalDate yesterday = ledger.now().toLocalDate().minusDays(1);
            add(XmlCodec.child(lists, "list"), "acctNo", a.getAccNo(), "balance", amount(a.getBalance()),
                    "availableBalance", amount(a.getAvailableBalance()),
                    "yesterdayBalance", amount(ledger.balanceAt(a.getAccNo(), yesterday)));
            summary.append(' ').append(a.getAccNo()).append(' ').append(amount(a.getBalance()));
        }
        return summary.toString();
    }

    /** 8924: the statement lines of acctNo from beginDate to endDate, queryNumber of them from beginNumber. */
    private String detail(Element in, Element out) throws Refusal {
        Account a = account(XmlCodec.text(in, "acctNo"));
        LocalDate begin = day(in, "beginDate");
        LocalDate end = day(in, "endDate");
        if (begin.isAfter(end)) {
            throw new Refusal(E_MESSAGE, "起始日期晚于结束日期");
        }
        List<Transaction> found = ledger.transactions(a.getAccNo(), begin, end);
        int from = number(in, "beginNumber") - 1;
        if (from < 0 || from >= found.size()) {
            throw new Refusal(E_NO_RECORD, "没有符合条件的记录");
        }
        List<Transaction> page = found.subList(from, Math.min(found.size(), from + number(in, "queryNumber")));
        add(out, "acctNo", a.getAccNo(), "currency", a.getCurrency(), "totalCount", String.valueOf(found.size()));
        Element lists = XmlCodec.child(out, "lists");
        for (Transaction t : page) {
            add(XmlCodec.child(lists, "list"), "voucherNo", t.getReference(), "seqNo", t.getSerialNo(),
                    "txAmount", amount(t.getAmount()), "balance", amount(t.getBalanceAfter()), "tranFlag", t.isDebit() ? "0" : "1",
                    "transDate", t.getDateTime().format(DAY), "transTime", t.getDateTime().format(TIME), "note", t.getExplanation(),
                    "payeeBankName", t.getOppBankName(), "payeeAcctNo", t.getOppAccNo(), "payeeName", t.getOppAccName());
        }
        return a.getAccNo() + " " + page.size() + " of " + found.size() + " records";
    }

    /** 8801: one payment, keyed by elecChequeNo; accepted with transStatus 2, its result told by 8804. */
    private String pay(Element in, Element out) throws Refusal {
        String chequeNo = XmlCodec.text(in, "elecChequeNo");
        Payment p = transfer(new TransferOrder(BANK_CODE, "0".equals(XmlCodec.text(in, "sysFlag")), chequeNo)
                .payer(payer(in, "acctNo"), XmlCodec.text(in, "acctName"))
                .payee(XmlCodec.text(in, "payeeAcctNo"), XmlCodec.text(in, "payeeName"), XmlCodec.text(in, "payeeBankNo"))
                .amount(decimal(XmlCodec.text(in, "amount")), XmlCodec.text(in, "currency"))
                .text(XmlCodec.text(in, "note"), null));
        add(out, "elecChequeNo", chequeNo, "transStatus", "2", "acceptNo", p.getBankSerial());
        return p.toString();
    }

    /** 8804: the payment of elecChequeNo from acctNo made from beginDate to endDate. */
    private String payStatus(Element in, Element out) throws Refusal {
        String payer = account(XmlCodec.text(in, "acctNo")).getAccNo();
        Payment p = ledger.payment(XmlCodec.text(in, "elecChequeNo"));
        LocalDate begin = day(in, "beginDate");
        LocalDate end = day(in, "endDate");
        boolean found = p != null && p.getPayerAccNo().equals(payer)
                && !p.getDateTime().toLocalDate().isBefore(begin) && !p.getDateTime().toLocalDate().isAfter(end);
        add(out, "totalCount", found ? "1" : "0");
        Element lists = XmlCodec.child(out, "lists");
        if (!found) {
            return XmlCodec.text(in, "elecChequeNo") + " not found";
        }
        add(XmlCodec.child(lists, "list"), "elecChequeNo", p.getClientSerial(), "acceptNo", p.getBankSerial(),
                "serialNo", p.getBankSerial(), "amount", amount(p.getAmount()), "transStatus", state(p), "note", note(p));
        return p.getClientSerial() + " transStatus " + state(p);
    }

    /** 4605: a transfer between two of this bank's accounts (transferType 0007 up, 0008 down), booked at once. */
    private String allocation(String packetId, Element in, Element out) throws Refusal {
        String type = XmlCodec.text(in, "transferType");
        if (!"0007".equals(type) && !"0008".equals(type)) {
            throw new Refusal(E_MESSAGE, "划转类型错误：" + type);
        }
        Payment p = transfer(new TransferOrder(BANK_CODE, true, packetId)
                .payer(payer(in, "payerAcctNo"), XmlCodec.text(in, "payerName"))
                .payee(XmlCodec.text(in, "payeeAcctNo"), XmlCodec.text(in, "payeeName"), null)
                .amount(decimal(XmlCodec.text(in, "amount")), null).text(XmlCodec.text(in, "remarkNo"), null));
        if (p.getStatus() == Payment.Status.FAILED) {
            throw new Refusal(E_REFUSED, p.getReason());
        }
        add(out, "seqNo", p.getStatus() == Payment.Status.SUCCESS ? p.getBankSerial() : "", "hintMsg", note(p));
        return p.toString();
    }

    /** 8802: a batch of payments, one per detailedContent row; the batch is known by its acceptNo. */
    private String batch(Element in, Element out) throws Refusal {
        String payer = payer(in, "acctNo");
        List<String[]> rows = new ArrayList<>();
        List<String> amounts = new ArrayList<>();
        for (Element item : children(in.getChild("lists"), "list")) {
            String[] f = String.valueOf(XmlCodec.text(item, "detailedContent")).split("\\|", -1);
            if (f.length != 12 || !payer.equals(f[1]) || ledger.payment(f[0]) != null) {
                throw new Refusal(E_REFUSED, "明细格式错误、付款账号不符或明细流水号重复：" + f[0]);
            }
            rows.add(f);
            amounts.add(f[3]);
        }
        checkTotals(in, amounts);
        String acceptNo = ledger.nextSerial();
        StringBuilder summary = new StringBuilder(acceptNo);
        for (String[] f : rows) {
            Payment p = transfer(new TransferOrder(BANK_CODE, "0".equals(f[4]), f[0]).payer(payer, f[2])
                    .payee(f[8], f[9], f[6]).amount(decimal(f[3]), null).text(f[11], acceptNo));
            summary.append("; ").append(p);
        }
        add(out, "elecChequeNo", XmlCodec.text(in, "elecChequeNo"), "acceptNo", acceptNo);
        return summary.toString();
    }

    /** 8805: the rows of the batch acceptNo, queryNumber of them from beginNumber. */
    private String batchStatus(Element in, Element out) throws Refusal {
        String payer = account(XmlCodec.text(in, "acctNo")).getAccNo();
        List<Payment> found = batchOf(XmlCodec.text(in, "acceptNo"), payer);
        int from = Math.max(0, number(in, "beginNumber") - 1);
        List<Payment> page = from >= found.size() ? Collections.<Payment>emptyList()
                : found.subList(from, Math.min(found.size(), from + number(in, "queryNumber")));
        add(out, "totalCount", String.valueOf(found.size()), "count", String.valueOf(page.size()));
        Element lists = XmlCodec.child(out, "lists");
        StringBuilder summary = new StringBuilder(XmlCodec.text(in, "acceptNo"));
        for (Payment p : page) {
            Account payee = ledger.account(p.getPayeeAccNo());
            // 0 serial, 1-11 the row as booked, 12 bank serial, 13 date, 14 acceptNo, 15 result text, 16 state
            String[] f = {p.getClientSerial(), p.getPayerAccNo(), ledger.account(p.getPayerAccNo()).getName(),
                    amount(p.getAmount()), p.isSameBank() ? "0" : "1", "", payee == null ? "" : payee.getCnaps(),
                    payee == null ? "" : payee.getBankName(), p.getPayeeAccNo(), p.getPayeeName(), "", p.getExplanation(),
                    p.getBankSerial(), p.getDateTime().format(DAY), p.getReference(), note(p), state(p)};
            XmlCodec.add(XmlCodec.child(lists, "list"), "detailedContent", String.join("|", f));
            summary.append(' ').append(p.getClientSerial()).append(' ').append(state(p));
        }
        return summary.toString();
    }

    /** 5652: a salary file of the unit unitNo, one payment per row; the file is known by its entrustSeqNo. */
    private String salary(Element in, Element out) throws Refusal {
        if (XmlCodec.text(in, "unitNo") == null || XmlCodec.text(in, "unitNo").isEmpty()) {
            throw new Refusal(E_REFUSED, "单位编号为空");
        }
        String payer = payer(in, "acctNo");
        List<Element> rows = children(in.getChild("lists"), "list");
        List<String> amounts = new ArrayList<>();
        for (Element r : rows) {
            amounts.add(XmlCodec.text(r, "amount"));
        }
        checkTotals(in, amounts);
        String entrustSeqNo = ledger.nextSerial();
        StringBuilder summary = new StringBuilder(entrustSeqNo);
        for (int i = 0; i < rows.size(); i++) {
            Element r = rows.get(i);
            String payee = XmlCodec.text(r, "payeeAcctNo");
            Payment p = transfer(new TransferOrder(BANK_CODE, Refusal.own(ledger, BANK_CODE, payee) != null, entrustSeqNo + "-" + (i + 1))
                    .payer(payer, XmlCodec.text(in, "acctName")).payee(payee, XmlCodec.text(r, "payeeName"), null)
                    .amount(decimal(XmlCodec.text(r, "amount")), null).text(XmlCodec.text(r, "note"), entrustSeqNo));
            summary.append("; ").append(p);
        }
        add(out, "elecChequeNo", XmlCodec.text(in, "elecChequeNo"), "entrustSeqNo", entrustSeqNo);
        return summary.toString();
    }

    /** 5630: the result of the salary file entrustSeqNo and of each of its rows. */
    private String salaryResult(Element in, Element out) throws Refusal {
        String entrustSeqNo = XmlCodec.text(in, "entrustSeqNo");
        List<Payment> found = batchOf(entrustSeqNo, null);
        if (found.isEmpty()) {
            throw new Refusal(E_NOT_FOUND, "业务委托编号不存在：" + entrustSeqNo);
        }
        int failed = 0;
        int processing = 0;
        for (Payment p : found) {
            failed += p.getStatus() == Payment.Status.FAILED ? 1 : 0;
            processing += p.getStatus() == Payment.Status.PROCESSING ? 1 : 0;
        }
        String status = processing > 0 ? "4" : failed == found.size() ? "6" : "5";
        add(out, "entrustSeqNo", entrustSeqNo, "acctNo", found.get(0).getPayerAccNo(), "transStatus", status);
        Element lists = XmlCodec.child(out, "lists");
        for (Payment p : found) {
            add(XmlCodec.child(lists, "list"), "payeeAcctNo", p.getPayeeAccNo(), "payeeName", p.getPayeeName(),
                    "amount", amount(p.getAmount()), "note", p.getExplanation(),
                    "message", p.getStatus() == Payment.Status.SUCCESS ? "" : note(p));
        }
        return entrustSeqNo + " transStatus " + status;
    }

    // ------------------------------------------------------------------ helpers

    /** Refuses a batch whose totalNumber or totalAmount does not match its rows. */
    private static void checkTotals(Element in, List<String> amounts) throws Refusal {
        BigDecimal sum = BigDecimal.ZERO;
        for (String a : amounts) {
            BigDecimal v = decimal(a);
            sum = v == null ? sum : sum.add(v);
        }
        BigDecimal total = decimal(XmlCodec.text(in, "totalAmount"));
        if (amounts.isEmpty() || !String.valueOf(amounts.size()).equals(XmlCodec.text(in, "totalNumber"))
                || total == null || total.compareTo(sum) != 0) {
            throw new Refusal(E_REFUSED, "总笔数或总金额与明细不符");
        }
    }

    /** Books the order; an empty or used number refuses it. */
    private Payment transfer(TransferOrder o) throws Refusal {
        try {
            return ledger.transfer(o);
        } catch (Ledger.DuplicateSerialException | IllegalArgumentException e) {
            throw new Refusal(E_REFUSED, "凭证号为空或重复：" + o.clientSerial);
        }
    }

    /** The payments of a batch (their reference), in the order made; of the payer if given. */
    private List<Payment> batchOf(String reference, String payer) {
        List<Payment> found = new ArrayList<>();
        for (Payment p : ledger.payments()) {
            if (reference != null && !reference.isEmpty() && reference.equals(p.getReference())
                    && (payer == null ? Refusal.own(ledger, BANK_CODE, p.getPayerAccNo()) != null : payer.equals(p.getPayerAccNo()))) {
                found.add(p);
            }
        }
        return found;
    }

    private static String state(Payment p) {
        return p.getStatus() == Payment.Status.SUCCESS ? "4" : p.getStatus() == Payment.Status.FAILED ? "8" : "1";
    }

    private static String note(Payment p) {
        return p.getStatus() == Payment.Status.SUCCESS ? "交易成功" : p.getStatus() == Payment.Status.FAILED ? p.getReason() : "交易处理中";
    }

    /** The paying account of a payment request: one of this bank's, else the payment is refused. */
    private String payer(Element in, String field) throws Refusal {
        String accNo = XmlCodec.text(in, field);
        if (Refusal.own(ledger, BANK_CODE, accNo) == null) {
            throw new Refusal(E_REFUSED, "付款账号不存在或非本行账号：" + accNo);
        }
        return accNo;
    }

    private Account account(String accNo) throws Refusal {
        return Refusal.account(ledger, BANK_CODE, accNo);
    }

    private static Element parse(String xml) throws Refusal {
        try {
            return XmlCodec.parse(xml);
        } catch (Exception e) {
            throw new Refusal(E_MESSAGE, "报文格式错误：" + e.getMessage());
        }
    }

    private static LocalDate day(Element in, String field) throws Refusal {
        try {
            return LocalDate.parse(String.valueOf(XmlCodec.text(in, field)), DAY);
        } catch (DateTimeParseException e) {
            throw new Refusal(E_MESSAGE, field + "日期格式错误，应为yyyyMMdd");
        }
    }

    private static int number(Element in, String field) throws Refusal {
        try {
            return Integer.parseInt(String.valueOf(XmlCodec.text(in, field)));
        } catch (NumberFormatException e) {
            throw new Refusal(E_MESSAGE, field + "应为数字");
        }
    }
}

// Stand-in for the banks' front-end servers, written for this project: the "ap" message family's codec.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;

import org.jdom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The front-end message family of Guangxi Beibu Gulf Bank (003_cms), Bank of Changsha (004_dc), Huishang Bank
 * (025_dc), Bank of Jiujiang (030_cmp), Bank of Lanzhou (031_dc), Mianyang City Commercial Bank (032_dc) and
 * Shangrao Bank (043_services):
 * a GBK XML {@code <ap><head>tr_code, req_no, ...</head>
 * <body>..</body></ap>}; the answer's head carries {@code succ_flag} and {@code ret_code} ("0" and "0000" =
 * success), {@code ret_info}, {@code serial_no} and the bank's date and time. Record lists travel in
 * {@code body/serial_record} as "|"-separated fields, the first line naming them, with {@code record_num}
 * and {@code field_num}; a salary batch's lines come in a file uploaded before the batch message (a line
 * without its own seqno is numbered req_no-1, req_no-2, ... in file order).
 * Transactions: 200108 balance, 200110 statement, 300001 transfer (bank_flag 0 same bank, 1 other bank),
 * 300216 transfer between own-bank accounts, 200205 transfer state, 300002 salary batch, 200201 salary
 * results of a batch, 200100 salary batches of a date range. Each bank's class adds its framing, its file
 * transport and the field lists its parsers read.
 *
 * <p>Codes (this stand-in's choice; the banks' code only shows 0_0000): ret_code E001 bad message,
 * E002 unsupported tr_code, E101 unknown account, E102 bad field, E201 payer unknown, E202 payee unknown or
 * at the wrong bank, E203 insufficient balance, E204 name mismatch, E205 other refusal, E206 duplicate
 * req_no, E207 no such transaction or batch, E208 batch file missing or not matching the message; all
 * with succ_flag 1. A refused transfer is answered with the refusal and kept, so 200205 reports it failed.
 * Transfer states (stat): 9 success, 6 failed, 4 processing, unless the bank's class says otherwise.
 */
public abstract class ApFront extends SocketFront {

    static final String CHARSET = "GBK";
    static final String OK = "0000";
    static final String E_MESSAGE = "E001";
    static final String E_TR_CODE = "E002";
    static final String E_ACCOUNT = "E101";
    static final String E_FIELD = "E102";
    static final String E_DUPLICATE = "E206";
    static final String E_NO_RECORD = "E207";
    static final String E_FILE = "E208";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private final String bankCode;
    private final int lengthDigits;
    /** Files put on the front-end machine, by name. */
    final Map<String, String> files = new ConcurrentHashMap<>();
    /** Salary batches taken, by their serial_no. */
    private final Map<String, Batch> batches = new LinkedHashMap<>();

    /** One salary batch: its head req_no, body batch_no, date and the file's lines. */
    private static final class Batch {
        final String serialNo;
        final String reqNo;
        final String batchNo;
        final LocalDate date;
        final List<Map<String, String>> lines;

        Batch(String serialNo, String reqNo, String batchNo, LocalDate date, List<Map<String, String>> lines) {
            this.serialNo = serialNo;
            this.reqNo = reqNo;
            this.batchNo = batchNo;
            this.date = date;
            this.lines = lines;
        }
    }

    /**
     * @param lengthDigits digits of the decimal length header before each socket message
     */
    protected ApFront(String name, String bankCode, int lengthDigits, Ledger ledger, PrintStream log) {
        super(name, ledger, log);
        this.bankCode = bankCode;
        this.lengthDigits = lengthDigits;
    }

    /** Field names of a statement line (200110), in this bank's order; by default debit/credit flag and amount. */
    protected String[] detailFields() {
        return new String[]{"acno", "cur_code", "tr_acdt", "tr_time", "host_serial_no", "opp_acno", "opp_acname",
                "opp_bank_name", "crdr_flag", "amt", "balance", "summary", "postscript"};
    }

    /** The 12 fields of a salary result line (200201) whose batch number comes last (030_cmp, 043_services, 003_cms). */
    static final String[] SALARY_RESULT_12 = {"seqno", "acno", "cur_code", "acname", "opp_bankno", "amt",
            "postscript", "tr_acdt", "host_serial_no", "stat", "err_msg", "batch_no"};

    /** Field names of a salary result line (200201), in this bank's order. */
    protected String[] salaryResultFields() {
        return new String[]{"seqno", "acno", "cur_code", "acname", "amt", "stat", "err_msg"};
    }

    /** The lines of a salary batch file; by default "|"-separated fields under a first line naming them. */
    protected List<Map<String, String>> salaryLines(String file) {
        return lines(file);
    }

    /** A statement line's debit/credit flag; by default 0 debit, 1 credit. */
    protected String crdrFlag(boolean debit) {
        return debit ? "0" : "1";
    }

    /** The stat of a transfer or salary line: 9 success, 6 failed, 4 processing. */
    protected String state(Payment p) {
        return p.getStatus() == Payment.Status.SUCCESS ? "9" : p.getStatus() == Payment.Status.FAILED ? "6" : "4";
    }

    /** A socket message: the length header, then the ap XML; the answer is framed the same way. */
    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        StringBuilder summary = new StringBuilder();
        out.write(frame(answer(readFrame(in, lengthDigits), summary), lengthDigits));
        return summary.toString();
    }

    /** Puts a file on the front-end machine, where a salary batch message finds it. */
    protected final void store(String fileName, String content) {
        files.put(fileName.trim(), content);
    }

    /** The GBK answer to one GBK request, whose ap XML starts at its first '<'. */
    protected final byte[] answer(byte[] request, StringBuilder summary) throws IOException {
        String text = new String(request, CHARSET);
        Element ap;
        try {
            ap = XmlCodec.parse(text.substring(Math.max(text.indexOf('<'), 0)));
        } catch (Exception e) {
            summary.append("unreadable XML");
            return encode(error(null, E_MESSAGE, "报文格式错误：" + e.getMessage()));
        }
        Element head = ap.getChild("head");
        Element body = ap.getChild("body");
        String trCode = XmlCodec.text(head, "tr_code");
        summary.append(trCode).append(' ');
        Element answer;
        if (!"ap".equals(ap.getName()) || head == null || body == null || trCode == null) {
            answer = error(head, E_MESSAGE, "报文格式错误：缺少ap/head/tr_code或body");
        } else if ("200108".equals(trCode)) {
            answer = balance(head, body);
        } else if ("200110".equals(trCode)) {
            answer = detail(head, body);
        } else if ("300001".equals(trCode) || "300216".equals(trCode)) {
            answer = transfer(head, body, "300216".equals(trCode) || !"1".equals(XmlCodec.text(body, "bank_flag")));
        } else if ("200205".equals(trCode)) {
            answer = transferState(head, body);
        } else if ("300002".equals(trCode)) {
            answer = salary(head, body);
        } else if ("200201".equals(trCode)) {
            answer = salaryResults(head, body);
        } else if ("200100".equals(trCode)) {
            answer = salaryBatches(head, body);
        } else {
            answer = error(head, E_TR_CODE, "不支持的交易码：" + trCode);
        }
        Element h = answer.getChild("head");
        String stat = XmlCodec.text(answer.getChild("body"), "stat");
        String records = XmlCodec.text(answer.getChild("body"), "record_num");
        summary.append(XmlCodec.text(h, "succ_flag")).append('_').append(XmlCodec.text(h, "ret_code")).append(' ')
                .append(XmlCodec.text(h, "ret_info")).append(stat == null ? "" : " stat=" + stat)
                .append(records == null ? "" : " records=" + records);
        return encode(answer);
    }

    // ------------------------------------------------------------------ 200108 / 200110

    private Element balance(Element head, Element body) {
        Account a = Refusal.own(ledger, bankCode, XmlCodec.text(body, "acno"));
        if (a == null) {
            return error(head, E_ACCOUNT, "账户不存在或非本行账户：" + XmlCodec.text(body, "acno"));
        }
        Element answer = ok(head, ledger.nextSerial());
        Element out = answer.getChild("body");
        XmlCodec.add(out, "acno", a.getAccNo());
        XmlCodec.add(out, "acname", a.getName());
        XmlCodec.add(out, "cur_code", a.getCurrency());
        XmlCodec.add(out, "balance", amount(a.getBalance()));
        XmlCodec.add(out, "use_balance", amount(a.getAvailableBalance()));
        return answer;
    }

    private Element detail(Element head, Element body) {
        Account a = Refusal.own(ledger, bankCode, XmlCodec.text(body, "acno"));
        LocalDate from = Ledger.date(XmlCodec.text(body, "start_date"), DATE);
        LocalDate to = Ledger.date(XmlCodec.text(body, "end_date"), DATE);
        if (a == null) {
            return error(head, E_ACCOUNT, "账户不存在或非本行账户：" + XmlCodec.text(body, "acno"));
        } else if (from == null || to == null || from.isAfter(to)) {
            return error(head, E_FIELD, "起止日期错误，应为yyyyMMdd且起始日期不晚于终止日期");
        }
        List<Map<String, String>> lines = new ArrayList<>();
        for (Transaction t : ledger.transactions(a.getAccNo(), from, to)) {
            Map<String, String> line = new LinkedHashMap<>();
            String amount = amount(t.getAmount());
            line.put("acno", a.getAccNo());
            line.put("acname", a.getName());
            line.put("cur_code", t.getCurrency());
            line.put("tr_acdt", t.getDateTime().format(DATE));
            line.put("tr_time", t.getDateTime().format(TIME));
            line.put("host_serial_no", t.getSerialNo());
            line.put("opp_acno", t.getOppAccNo());
            line.put("opp_acname", t.getOppAccName());
            line.put("opp_bank_name", t.getOppBankName());
            line.put("crdr_flag", crdrFlag(t.isDebit()));
            line.put("amt", amount);
            line.put("payamt", t.isDebit() ? amount : "");
            line.put("rcvamt", t.isDebit() ? "" : amount);
            line.put("balance", amount(t.getBalanceAfter()));
            line.put("summary", t.getExplanation());
            line.put("postscript", t.getReference());
            lines.add(line);
        }
        return records(ok(head, ledger.nextSerial()), detailFields(), lines);
    }

    // ------------------------------------------------------------------ 300001 / 300216 / 200205

    private Element transfer(Element head, Element body, boolean sameBank) {
        String reqNo = XmlCodec.text(head, "req_no");
        if (reqNo == null || reqNo.isEmpty()) {
            return error(head, E_MESSAGE, "报文格式错误：缺少请求流水号req_no");
        }
        String text = XmlCodec.text(body, "postscript");
        TransferOrder order = new TransferOrder(bankCode, sameBank, reqNo)
                .payer(XmlCodec.text(body, "pay_acno"), XmlCodec.text(body, "pay_acname"))
                .payee(XmlCodec.text(body, "rcv_acno"), XmlCodec.text(body, "rcv_acname"), XmlCodec.text(body, "rcv_bank_no"))
                .amount(decimal(XmlCodec.text(body, "amt")), XmlCodec.text(body, "pay_cur_code"))
                .text(text == null || text.isEmpty() ? XmlCodec.text(body, "purpose") : text, null);
        Payment p;
        try {
            p = ledger.transfer(order);
        } catch (Ledger.DuplicateSerialException e) {
            return error(head, E_DUPLICATE, "请求流水号重复：" + reqNo);
        }
        if (p.getStatus() == Payment.Status.FAILED) {
            return error(head, failureCode(p.getFailure()), p.getReason());
        }
        Element answer = ok(head, p.getBankSerial());
        XmlCodec.add(answer.getChild("body"), "stat", state(p));
        return answer;
    }

    private Element transferState(Element head, Element body) {
        String reqNo = XmlCodec.text(body, "req_no");
        Payment p = ledger.payment(reqNo);
        if (p == null) {
            return error(head, E_NO_RECORD, "交易不存在：" + reqNo);
        }
        Element answer = ok(head, ledger.nextSerial());
        Element out = answer.getChild("body");
        XmlCodec.add(out, "req_no", reqNo);
        XmlCodec.add(out, "host_serial_no", p.getBankSerial());
        XmlCodec.add(out, "amt", amount(p.getAmount()));
        XmlCodec.add(out, "stat", state(p));
        XmlCodec.add(out, "err_msg", p.getReason());
        XmlCodec.add(out, "error_info", p.getReason());
        return answer;
    }

    static String failureCode(Payment.Failure f) {
        switch (f) {
            case UNKNOWN_PAYER:
                return "E201";
            case UNKNOWN_PAYEE:
            case PAYEE_NOT_SAME_BANK:
            case PAYEE_IS_SAME_BANK:
            case PAYEE_BANK_MISMATCH:
                return "E202";
            case INSUFFICIENT_FUNDS:
                return "E203";
            case PAYER_NAME_MISMATCH:
            case PAYEE_NAME_MISMATCH:
                return "E204";
            default:
                return "E205";
        }
    }

    // ------------------------------------------------------------------ 300002 / 200201 / 200100

    /** Takes the batch whose lines are in the uploaded file; each line is one transfer keyed by its seqno. */
    private Element salary(Element head, Element body) {
        String fileName = XmlCodec.text(body, "file_name");
        String file = fileName == null ? null : files.get(fileName);
        if (file == null) {
            return error(head, E_FILE, "代发文件不存在：" + fileName);
        }
        List<Map<String, String>> lines = salaryLines(file);
        BigDecimal total = BigDecimal.ZERO;
        Set<String> seqnos = new HashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            Map<String, String> line = lines.get(i);
            BigDecimal amt = decimal(line.get("amt"));
            if (Ledger.nz(line.get("seqno")).isEmpty()) {
                line.put("seqno", XmlCodec.text(head, "req_no") + "-" + (seqnos.size() + 1));
            }
            String seqno = line.get("seqno");
            if (amt == null) {
                return error(head, E_FILE, "代发文件的明细缺少金额：" + line);
            } else if (ledger.payment(seqno) != null || !seqnos.add(seqno)) {
                return error(head, E_DUPLICATE, "明细流水号重复：" + seqno);
            }
            total = total.add(amt);
        }
        BigDecimal amt = decimal(XmlCodec.text(body, "amt"));
        String count = String.valueOf(lines.size());
        if (lines.isEmpty() || amt == null || amt.compareTo(total) != 0 || !count.equals(XmlCodec.text(body, "count"))
                || XmlCodec.text(body, "record_num") != null && !count.equals(XmlCodec.text(body, "record_num"))) {
            return error(head, E_FILE, "总笔数或总金额与代发文件不符：文件" + count + "笔，" + amount(total) + "元");
        }
        for (Map<String, String> line : lines) {
            String payee = line.get("acno");
            String flag = line.get("bank_flag");
            Account payeeAccount = ledger.account(payee);
            boolean sameBank = flag != null ? "0".equals(flag) : payeeAccount != null && bankCode.equals(payeeAccount.getBankCode());
            ledger.transfer(new TransferOrder(bankCode, sameBank, line.get("seqno"))
                    .payer(XmlCodec.text(body, "pay_acno"), XmlCodec.text(body, "pay_acname"))
                    .payee(payee, line.get("acname"), line.get("opp_bankno"))
                    .amount(decimal(line.get("amt")), line.get("cur_code"))
                    .text(line.get("postscript"), null));
        }
        Batch batch = new Batch(ledger.nextSerial(), XmlCodec.text(head, "req_no"), XmlCodec.text(body, "batch_no"),
                ledger.now().toLocalDate(), lines);
        synchronized (batches) {
            batches.put(batch.serialNo, batch);
        }
        return ok(head, batch.serialNo);
    }

    /** The results of one batch, found by its serial_no, else by its req_no or batch_no. */
    private Element salaryResults(Element head, Element body) {
        String serialNo = XmlCodec.text(body, "serial_no");
        String batchNo = XmlCodec.text(body, "batch_no");
        Batch batch = null;
        synchronized (batches) {
            for (Batch b : batches.values()) {
                if (serialNo != null && !serialNo.isEmpty() ? b.serialNo.equals(serialNo)
                        : batchNo != null && (batchNo.equals(b.reqNo) || batchNo.equals(b.batchNo))) {
                    batch = b;
                }
            }
        }
        if (batch == null) {
            return error(head, E_NO_RECORD, "代发批次不存在：" + (serialNo == null || serialNo.isEmpty() ? batchNo : serialNo));
        }
        List<Map<String, String>> results = new ArrayList<>();
        for (Map<String, String> line : batch.lines) {
            Payment p = ledger.payment(line.get("seqno"));
            Map<String, String> result = new LinkedHashMap<>(line);
            result.put("stat", state(p));
            result.put("err_msg", p.getReason());
            result.put("host_serial_no", p.getBankSerial());
            result.put("tr_acdt", batch.date.format(DATE));
            result.put("batch_no", batch.batchNo);
            results.add(result);
        }
        return records(ok(head, batch.serialNo), salaryResultFields(), results);
    }

    /** The batches taken from start_date to end_date: serial_no, req_no, batch_no, tr_acdt. */
    private Element salaryBatches(Element head, Element body) {
        LocalDate from = Ledger.date(XmlCodec.text(body, "start_date"), DATE);
        LocalDate to = Ledger.date(XmlCodec.text(body, "end_date"), DATE);
        if (from == null || to == null || from.isAfter(to)) {
            return error(head, E_FIELD, "起止日期错误，应为yyyyMMdd且起始日期不晚于终止日期");
        }
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (batches) {
            for (Batch b : batches.values()) {
                if (!b.date.isBefore(from) && !b.date.isAfter(to)) {
                    Map<String, String> line = new LinkedHashMap<>();
                    line.put("serial_no", b.serialNo);
                    line.put("req_no", b.reqNo);
                    line.put("batch_no", b.batchNo);
                    line.put("tr_acdt", b.date.format(DATE));
                    found.add(line);
                }
            }
        }
        return records(ok(head, ledger.nextSerial()), new String[]{"serial_no", "req_no", "batch_no", "tr_acdt"}, found);
    }

    // ------------------------------------------------------------------ helpers

    /** The lines of a "|"-separated file whose first line names the fields (names taken in lower case). */
    static List<Map<String, String>> lines(String file) {
        List<Map<String, String>> lines = new ArrayList<>();
        String[] rows = file.replace("\r", "").split("\n");
        String[] names = rows[0].split("\\|", -1);
        for (int i = 1; i < rows.length; i++) {
            if (!rows[i].trim().isEmpty()) {
                String[] values = rows[i].split("\\|", -1);
                Map<String, String> line = new LinkedHashMap<>();
                for (int j = 0; j < names.length && j < values.length; j++) {
                    line.put(names[j].trim().toLowerCase(Locale.ROOT), values[j].trim());
                }
                lines.add(line);
            }
        }
        return lines;
    }

    /** Puts the lines in body/serial_record under a first line naming the fields. */
    private static Element records(Element answer, String[] fields, List<Map<String, String>> lines) {
        StringBuilder text = new StringBuilder();
        for (String f : fields) {
            text.append(f).append('|');
        }
        for (Map<String, String> line : lines) {
            text.append('\n');
            for (String f : fields) {
                text.append(Ledger.nz(line.get(f))).append('|');
            }
        }
        Element out = answer.getChild("body");
        XmlCodec.add(out, "record_num", String.valueOf(lines.size()));
        XmlCodec.add(out, "field_num", String.valueOf(fields.length));
        XmlCodec.add(out, "serial_record", text.toString());
        return answer;
    }

    private Element ok(Element request, String serialNo) {
        return reply(request, serialNo, "0", OK, "交易成功");
    }

    private Element error(Element request, String code, String msg) {
        return reply(request, ledger.nextSerial(), "1", code, msg);
    }

    /** ap/head echoing the request's tr_code and req_no, then an empty body. */
    private Element reply(Element request, String serialNo, String succFlag, String code, String msg) {
        Element ap = new Element("ap");
        Element head = XmlCodec.child(ap, "head");
        XmlCodec.add(head, "tr_code", XmlCodec.text(request, "tr_code"));
        XmlCodec.add(head, "req_no", XmlCodec.text(request, "req_no"));
        XmlCodec.add(head, "serial_no", serialNo);
        XmlCodec.add(head, "tr_acdt", ledger.now().format(DATE));
        XmlCodec.add(head, "tr_time", ledger.now().format(TIME));
        XmlCodec.add(head, "file_flag", "0");
        XmlCodec.add(head, "succ_flag", succFlag);
        XmlCodec.add(head, "ret_code", code);
        XmlCodec.add(head, "ret_info", msg);
        XmlCodec.add(head, "ext_info", "");
        XmlCodec.child(ap, "body");
        return ap;
    }

    /** The length header of 10 digits, the plain-text flag "00", then the content (025_dc, 003_cms). */
    static byte[] flagged(byte[] content) {
        byte[] message = new byte[content.length + 2];
        message[0] = '0';
        message[1] = '0';
        System.arraycopy(content, 0, message, 2, content.length);
        return frame(message, 10);
    }

    static byte[] encode(Element root) throws IOException {
        return XmlCodec.encode(root, CHARSET);
    }

    /** An HTTP answer of the file proxy: the GBK XML document. */
    static HttpFront.Reply xmlReply(Element root, String summary) throws IOException {
        return new HttpFront.Reply(200, "text/xml; charset=" + CHARSET, encode(root), summary);
    }

    /** The XML document of an HTTP request to the file proxy. */
    static Element proxyRequest(HttpFront.Request request) throws Exception {
        return XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, CHARSET));
    }
}

// Stand-in for Bank of Xingtai's front-end server (047_dc, "XTB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import kd.ebg.aqap.stub.bankfront.HttpFront.Reply;
import org.jdom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays Bank of Xingtai's front-end as 047_dc's packers and parsers expect it: TCP, one request per
 * connection, a GBK XML declaration and {@code <ap><head>..</head><body>..</body></ap>} (the request ends
 * with {@code </ap>}); the answer is the same shape, head ret_code ("0000") and succ_flag ("0" = done),
 * ret_info, ext_info and file_flag "0": multi-record answers come inline in body/serial_record (record_num,
 * field_num; a first line of field names, every field ended by "|"). Batch requests (file_flag "1") name
 * a file that the client wrote into the exchange directory {@link #FILE_DIR} (relative to the working
 * directory, the bank login's file_dir); a first line of names, then one payment a line, fields split by "|"
 * (names in these files are not checked: the client writes them in the platform's default charset).
 *
 * <p>Payments go through the ledger: 300001 single and 300216 allocation under the head req_no, queried by
 * 200205 (stat 9 success, 6 failed, 2 in process); batches under req_no + "-" + line: 300003 batch and
 * 300910 collection (from the file's pay_acno into body acno), queried by 200112 (the day's batch requests:
 * 0 serial_no, 1 req_no, 13 state "0" accepted) then 200202 (13 payee, 19 amount, 25 stat) and by 300916
 * (3 payee, 7 amount, 9 stat); 300002 salary by 200201 (1 payee, 5 amount, 9 stat, 10 message); 303215
 * direct debit (from the file's pay_acno into body acno) by 303223 (3 state 0 success / 1 failed / 2 in
 * process, 5 debited account, 10 amount). 200108 balance, 200110 detail (45 fields at the positions 047_dc
 * reads).
 *
 * <p>Codes (the stand-in's choice; 0000/succ_flag 0, the stat values and file_flag come from the bank's
 * code): E0001 bad message, E0002 no cms_corp_no, E1001 account not kept here, E1002 no such request,
 * E1003 duplicate req_no or batch, E1004 upload file missing or not matching count/amt, E1005 bad dates;
 * an error answer has succ_flag "1".
 */
public final class XtbDcFront extends SocketFront {

    public static final String NAME = "XTB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "XTB";
    /** The directory the client uploads batch files to (the bank login's file_dir). */
    public static final String FILE_DIR = "target/xtb-files";
    static final Charset CHARSET = Charset.forName("GBK");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** A batch request: its code, req_no, batch_no, bank serial, date and the ledger serials of its lines. */
    private static final class Batch {
        final String code;
        final String reqNo;
        final String batchNo;
        final String serial;
        final String date;
        final List<String> payments = new ArrayList<>();

        Batch(String code, String reqNo, String batchNo, String serial) {
            this.code = code;
            this.reqNo = reqNo;
            this.batchNo = batchNo;
            this.serial = serial;
            this.date = LocalDate.now().format(DAY);
        }
    }

    /** Batches by req_no. */
    private final Map<String, Batch> batches = new ConcurrentHashMap<>();

    private XtbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port); creates the exchange directory. */
    public static XtbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        Files.createDirectories(new File(FILE_DIR).toPath());
        XtbDcFront front = new XtbDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    /** One message, up to its closing {@code </ap>}; the answer is the XML as it stands. */
    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] end = "</ap>".getBytes(CHARSET);
        int matched = 0;
        while (matched < end.length) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            request.write(b);
            matched = b == end[matched] ? matched + 1 : b == end[0] ? 1 : 0;
        }
        Reply reply = handle(request.toByteArray());
        out.write(reply.body);
        return reply.summary;
    }

    private Reply handle(byte[] request) throws Exception {
        Element ap;
        try {
            ap = XmlCodec.parse(new String(request, CHARSET));
        } catch (Exception e) {
            return reply(error(null, null, "E0001", "报文格式错误：" + e.getMessage()), "unreadable XML");
        }
        Element head = ap.getChild("head");
        Element body = ap.getChild("body");
        String code = XmlCodec.text(head, "tr_code");
        String reqNo = XmlCodec.text(head, "req_no");
        if (code == null || body == null) {
            return reply(error(code, reqNo, "E0001", "报文格式错误：缺少head/tr_code或body"), "bad message");
        }
        String corp = XmlCodec.text(head, "cms_corp_no");
        if (corp == null || corp.isEmpty()) {
            return reply(error(code, reqNo, "E0002", "现金管理客户号不能为空"), code + " E0002");
        }
        switch (code) {
            case "200108":
                return balance(head, body);
            case "200110":
                return detail(head, body);
            case "300001":
            case "300216":
                return single(head, body);
            case "200205":
                return singleState(head, body);
            case "300003":
            case "300002":
            case "303215":
            case "300910":
                return batch(head, body);
            case "200112":
                return batchRequests(head, body);
            case "200202":
            case "200201":
            case "303223":
            case "300916":
                return batchState(head, body);
            default:
                return reply(error(code, reqNo, "E0001", "不支持的交易码：" + code), "unsupported " + code);
        }
    }

    // ------------------------------------------------------------------ balance, detail

    private Reply balance(Element head, Element body) throws IOException {
        String acno = XmlCodec.text(body, "acno");
        Account a = Refusal.own(ledger, BANK_CODE, acno);
        if (a == null) {
            return reply(error(head, "E1001", "账户不存在或非本行账户：" + acno), "200108 " + acno + " E1001");
        }
        Element answer = answer(head, "0");
        Element out = answer.getChild("body");
        XmlCodec.add(out, "acno", a.getAccNo());
        XmlCodec.add(out, "cur_code", XmlCodec.text(body, "cur_code"));
        XmlCodec.add(out, "acname", a.getName());
        XmlCodec.add(out, "balance", a.getBalance().toPlainString());
        XmlCodec.add(out, "use_balance", a.getAvailableBalance().toPlainString());
        return reply(answer, "200108 " + acno + " " + a.getBalance());
    }

    private Reply detail(Element head, Element body) throws IOException {
        String acno = XmlCodec.text(body, "acno");
        Account a = Refusal.own(ledger, BANK_CODE, acno);
        LocalDate start = Ledger.date(XmlCodec.text(body, "start_date"), DAY);
        LocalDate end = Ledger.date(XmlCodec.text(body, "end_date"), DAY);
        if (a == null) {
            return reply(error(head, "E1001", "账户不存在或非本行账户：" + acno), "200110 " + acno + " E1001");
        }
        if (start == null || end == null || start.isAfter(end) || end.isAfter(LocalDate.now())) {
            return reply(error(head, "E1005", "起止日期错误"), "200110 " + acno + " E1005");
        }
        List<String[]> rows = new ArrayList<>();
        for (Transaction t : ledger.transactions(acno, start, end)) {
            String amount = t.getAmount().toPlainString();
            rows.add(row(45, 1, acno, 2, t.getCurrency(), 3, t.getDateTime().format(DAY),
                    4, t.getDateTime().format(DateTimeFormatter.ofPattern("HHmmss")), 5, t.getSerialNo(), 7, a.getName(),
                    8, t.getOppAccNo(), 10, t.getOppAccName(), 11, t.getOppBankName(), 23, t.isDebit() ? "D" : "C", 24, amount,
                    25, t.getBalanceAfter().toPlainString(), 34, t.getExplanation(), 43, t.isDebit() ? amount : "0.00",
                    44, t.isDebit() ? "0.00" : amount));
        }
        return reply(records(answer(head, "0"), rows, 45), "200110 " + acno + " " + rows.size() + " records");
    }

    // ------------------------------------------------------------------ single payments

    private Reply single(Element head, Element body) throws IOException {
        String reqNo = XmlCodec.text(head, "req_no");
        boolean allocation = "300216".equals(XmlCodec.text(head, "tr_code"));
        TransferOrder order = new TransferOrder(BANK_CODE, allocation || "1".equals(XmlCodec.text(body, "same_bank_flag")), reqNo)
                .payer(XmlCodec.text(body, "pay_acno"), XmlCodec.text(body, "pay_acname"))
                .payee(XmlCodec.text(body, "rcv_acno"), XmlCodec.text(body, "rcv_acname"), XmlCodec.text(body, "rcv_bank_no"))
                .amount(decimal(XmlCodec.text(body, "amt")), XmlCodec.text(body, "pay_cur_code"))
                .text(XmlCodec.text(body, "postscript"), null);
        try {
            Payment p = ledger.transfer(order);
            return reply(answer(head, "0"), XmlCodec.text(head, "tr_code") + " " + p);
        } catch (Ledger.DuplicateSerialException | IllegalArgumentException e) {
            return reply(error(head, "E1003", "请求流水号重复或为空：" + reqNo), "single " + reqNo + " E1003");
        }
    }

    private Reply singleState(Element head, Element body) throws IOException {
        String reqNo = XmlCodec.text(body, "req_no");
        Payment p = ledger.payment(reqNo);
        if (p == null) {
            return reply(error(head, "E1002", "原交易不存在：" + reqNo), "200205 " + reqNo + " E1002");
        }
        Element answer = answer(head, "0");
        XmlCodec.add(answer.getChild("body"), "req_no", reqNo);
        XmlCodec.add(answer.getChild("body"), "stat", OpReqFront.state(p, "9", "6", "2"));
        XmlCodec.add(answer.getChild("body"), "err_msg", p.getReason());
        return reply(answer, "200205 " + reqNo + " stat " + OpReqFront.state(p, "9", "6", "2"));
    }

    // ------------------------------------------------------------------ batches

    private Reply batch(Element head, Element body) throws IOException {
        String code = XmlCodec.text(head, "tr_code");
        String reqNo = XmlCodec.text(head, "req_no");
        String batchNo = XmlCodec.text(body, "batch_no");
        String fileName = XmlCodec.text(body, "file_name");
        File file = fileName == null || fileName.isEmpty() || fileName.contains("..") ? null : new File(FILE_DIR, fileName);
        if (file == null || !file.isFile()) {
            return reply(error(head, "E1004", "上传文件不存在：" + fileName), code + " " + batchNo + " E1004 no file");
        }
        List<String> lines = new ArrayList<>();
        for (String line : new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()).split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        lines = lines.subList(Math.min(1, lines.size()), lines.size());
        boolean debit = "303215".equals(code) || "300910".equals(code);
        int amountField = "300002".equals(code) ? 4 : "303215".equals(code) ? 2 : "300910".equals(code) ? 4 : 5;
        BigDecimal total = BigDecimal.ZERO;
        for (String line : lines) {
            total = total.add(decimal(line.split("\\|", -1)[amountField]));
        }
        if (lines.isEmpty() || !String.valueOf(lines.size()).equals(XmlCodec.text(body, "count")) || total.compareTo(decimal(XmlCodec.text(body, "amt"))) != 0) {
            return reply(error(head, "E1004", "上传文件的笔数或金额与报文不符"), code + " " + batchNo + " E1004 totals");
        }
        Batch batch = new Batch(code, reqNo, batchNo, ledger.nextSerial());
        if (reqNo == null || reqNo.isEmpty() || batches.putIfAbsent(reqNo, batch) != null) {
            return reply(error(head, "E1003", "请求流水号重复：" + reqNo), code + " " + reqNo + " E1003");
        }
        String own = "300002".equals(code) || "300003".equals(code) ? XmlCodec.text(body, "pay_acno") : XmlCodec.text(body, "acno");
        StringBuilder summary = new StringBuilder(code + " " + batchNo);
        for (int i = 0; i < lines.size(); i++) {
            String[] f = lines.get(i).split("\\|", -1);
            String serial = reqNo + "-" + (i + 1);
            TransferOrder order;
            if (debit) {
                Account payer = ledger.account(f[0]);
                Account payee = ledger.account(own);
                String bank = payer == null ? BANK_CODE : payer.getBankCode();
                order = new TransferOrder(bank, payee != null && payee.getBankCode().equals(bank), serial).payer(f[0], null).payee(own, null, null);
            } else {
                boolean sameBank = !"300003".equals(code) || "1".equals(f[4]);
                order = new TransferOrder(BANK_CODE, sameBank, serial).payer(own, null).payee(f[0], null, null);
            }
            Payment p = ledger.transfer(order.amount(decimal(f[amountField]), null).text(f[amountField + 1], null));
            batch.payments.add(serial);
            summary.append(' ').append(p);
        }
        Element answer = answer(head, "0");
        XmlCodec.add(answer.getChild("body"), "batch_no", batchNo);
        XmlCodec.add(answer.getChild("body"), "serial_no", batch.serial);
        return reply(answer, summary.toString());
    }

    private Reply batchRequests(Element head, Element body) throws IOException {
        String from = String.valueOf(XmlCodec.text(body, "start_date"));
        String to = String.valueOf(XmlCodec.text(body, "end_date"));
        List<String[]> rows = new ArrayList<>();
        for (Batch b : batches.values()) {
            if ("300003".equals(b.code) && b.date.compareTo(from) >= 0 && b.date.compareTo(to) <= 0) {
                rows.add(row(14, 0, b.serial, 1, b.reqNo, 2, b.batchNo, 3, b.date, 6, String.valueOf(b.payments.size()), 13, "0"));
            }
        }
        return reply(records(answer(head, "0"), rows, 14), "200112 " + from + "-" + to + " " + rows.size() + " batches");
    }

    private Reply batchState(Element head, Element body) throws IOException {
        String code = XmlCodec.text(head, "tr_code");
        String batchNo = XmlCodec.text(body, "batch_no");
        Batch batch = null;
        for (Batch b : batches.values()) {
            boolean salary = "200201".equals(code);
            if (salary ? "300002".equals(b.code) && b.reqNo.equals(XmlCodec.text(head, "req_no")) : b.batchNo != null && b.batchNo.equals(batchNo)) {
                batch = b;
            }
        }
        String serialNo = XmlCodec.text(body, "serial_no");
        if (batch == null || ("200202".equals(code) && serialNo != null && !serialNo.isEmpty() && !serialNo.equals(batch.serial))) {
            return reply(error(head, "E1002", "批次不存在：" + batchNo), code + " " + batchNo + " E1002");
        }
        List<String[]> rows = new ArrayList<>();
        int fields = "200202".equals(code) ? 26 : "300916".equals(code) ? 10 : 11;
        StringBuilder summary = new StringBuilder(code + " " + batch.batchNo);
        for (String serial : batch.payments) {
            Payment p = ledger.payment(serial);
            String amount = p.getAmount() == null ? "" : p.getAmount().toPlainString();
            switch (code) {
                case "200202":
                    rows.add(row(fields, 0, batch.serial, 1, batch.batchNo, 2, serial, 13, p.getPayeeAccNo(), 19, amount, 25, OpReqFront.state(p, "9", "6", "2"), 24, p.getReason()));
                    break;
                case "300916":
                    rows.add(row(fields, 0, serial, 3, p.getPayeeAccNo(), 5, p.getPayerAccNo(), 7, amount, 9, OpReqFront.state(p, "9", "6", "2")));
                    break;
                case "303223":
                    rows.add(row(fields, 0, serial, 3, OpReqFront.state(p, "0", "1", "2"), 5, p.getPayerAccNo(), 6, p.getPayeeAccNo(), 10, amount));
                    break;
                default:
                    rows.add(row(fields, 0, serial, 1, p.getPayeeAccNo(), 5, amount, 9, OpReqFront.state(p, "9", "6", "2"), 10, p.getReason()));
            }
            summary.append(' ').append(serial).append('=').append(p.getStatus());
        }
        return reply(records(answer(head, "0"), rows, fields), summary.toString());
    }

    // ------------------------------------------------------------------ helpers

    /** A record of {@code n} fields, the given (index, value) pairs set, the others empty. */
    private static String[] row(int n, Object... pairs) {
        String[] r = new String[n];
        Arrays.fill(r, "");
        for (int i = 0; i < pairs.length; i += 2) {
            r[(Integer) pairs[i]] = pairs[i + 1] == null ? "" : String.valueOf(pairs[i + 1]).replace("|", " ");
        }
        return r;
    }

    /** body record_num, field_num and serial_record: a line of field names, then the records. */
    private static Element records(Element answer, List<String[]> rows, int fields) {
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < fields; i++) {
            content.append("f").append(i).append('|');
        }
        content.append('\n');
        for (String[] r : rows) {
            content.append(String.join("|", r)).append("|\n");
        }
        Element body = answer.getChild("body");
        XmlCodec.add(body, "record_num", String.valueOf(rows.size()));
        XmlCodec.add(body, "field_num", String.valueOf(fields));
        XmlCodec.add(body, "serial_record", content.toString());
        return answer;
    }

    private static Element answer(Element head, String succFlag) {
        return answer(XmlCodec.text(head, "tr_code"), XmlCodec.text(head, "req_no"), "0000", succFlag, "交易成功");
    }

    private static Element error(Element head, String code, String info) {
        return error(XmlCodec.text(head, "tr_code"), XmlCodec.text(head, "req_no"), code, info);
    }

    private static Element error(String trCode, String reqNo, String code, String info) {
        return answer(trCode, reqNo, code, "1", info);
    }

    private static Element answer(String trCode, String reqNo, String retCode, String succFlag, String info) {
        Element ap = new Element("ap");
        Element head = XmlCodec.child(ap, "head");
        XmlCodec.add(head, "tr_code", trCode);
        XmlCodec.add(head, "req_no", reqNo);
        XmlCodec.add(head, "tr_acdt", LocalDate.now().format(DAY));
        XmlCodec.add(head, "tr_time", LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
        XmlCodec.add(head, "ret_code", retCode);
        XmlCodec.add(head, "succ_flag", succFlag);
        XmlCodec.add(head, "ret_info", info);
        XmlCodec.add(head, "ext_info", "");
        XmlCodec.add(head, "file_flag", "0");
        XmlCodec.child(ap, "body");
        return ap;
    }

    private static Reply reply(Element ap, String summary) throws IOException {
        return new Reply(200, "text/xml; charset=GBK", XmlCodec.encode(ap, CHARSET.name()), summary);
    }

    /** The text as a number; zero when it is empty or not a number. */
    private static BigDecimal decimal(String s) {
        BigDecimal v = Ledger.decimal(s);
        return v == null ? BigDecimal.ZERO : v;
    }
}

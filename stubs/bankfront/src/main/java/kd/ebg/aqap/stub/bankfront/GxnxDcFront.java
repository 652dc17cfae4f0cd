// Stand-in for Guangxi Rural Credit Union's front-end server (020_dc, "GXNX_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Plays Guangxi Rural Credit Union's enterprise front-end as 020_dc's packers and parsers expect it: over TCP,
 * one GB18030 XML {@code <ROOT><REQ><REQHEAD>TranCode, UserID, ErpNo, TranSeq, TranDate, TranTime</REQHEAD>
 * <REQBODY>..</REQBODY></REQ></ROOT>} per connection, sent with no length header and the client's side left
 * open (so read up to {@code </ROOT>}); the answer {@code <ROOT><RESP><RESPHEAD>TranCode, UserID, TranSeq,
 * RspCode, RspMsg</RESPHEAD><RESPBODY>..</RESPBODY></RESP></ROOT>} is written and the connection closed.
 *
 * <p>Trades: 1001S balance of AcctNo; 1003S today's and 1004S a date range's statement of AcctNo (StartDate,
 * EndDate yyyyMMdd), QueryNo rows from row BeginNo (from 0), MAININF/SumNo all rows and RetNo the rows sent;
 * 2001S/R same-bank and 2002S/R other-bank transfer keyed by TranSeq, and 1005S/R, 1006S/R their TranStatus by
 * OrgTranSeq; 3003S/R a salary batch under BatchNo whose rows travel in HPCont (the file gzip-compressed and
 * Base64-encoded: a line "count|total|payer account", then a line a row "serial|account|name|amount|currency|use";
 * same bank when the payee is this bank's account), and 3004S/R the batch's rows by OrgBatchNo, each row of the
 * returned file followed by "|code|message". A transfer or batch that the front-end takes is booked in the
 * ledger and answered 000000; the queries tell what became of it.
 *
 * <p>Codes: RspCode 000000 success (020's code); GX0001 unreadable message or no UserID, GX0002 unknown account,
 * GX0003 bad field (dates, paging, totals not matching the rows, today's statement of another day), GX0004 no
 * such transfer or batch, GX0005 TranSeq or row serial already used (the stand-in's choice). TranStatus 1
 * success, 2 failed, 3 being processed (020's code). Row codes 000000 success, 888999 being processed (020's
 * code), GX0006 failed (the stand-in's choice).
 */
public final class GxnxDcFront extends SocketFront {

    public static final String NAME = "GXNX_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "GXNX";
    static final String CHARSET = "GB18030";

    static final String OK = "000000";
    static final String E_MESSAGE = "GX0001";
    static final String E_ACCOUNT = "GX0002";
    static final String E_FIELD = "GX0003";
    static final String E_NOT_FOUND = "GX0004";
    static final String E_DUPLICATE = "GX0005";
    static final String E_ROW = "GX0006";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private GxnxDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static GxnxDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new GxnxDcFront(ledger, log), port);
    }

    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        Element head = null;
        Element body = null;
        String code = null;
        try {
            Element req = XmlCodec.parse(XmlCodec.decode(readXml(in), null, CHARSET)).getChild("REQ");
            head = req == null ? null : req.getChild("REQHEAD");
            body = req == null ? null : req.getChild("REQBODY");
            code = XmlCodec.text(head, "TranCode");
        } catch (Exception e) {
            code = null;
        }
        Element answer = answer(code, head, OK, "交易成功");
        Element respBody = answer.getChild("RESP").getChild("RESPBODY");
        String outcome;
        if (code == null || body == null || isEmpty(XmlCodec.text(head, "UserID")) || isEmpty(XmlCodec.text(head, "TranSeq"))) {
            outcome = E_MESSAGE + " 报文格式错误：缺少REQ/REQHEAD(TranCode、UserID、TranSeq)或REQBODY";
        } else {
            outcome = trade(code, XmlCodec.text(head, "TranSeq"), body, respBody);
        }
        int space = outcome.indexOf(' ');
        if (!outcome.startsWith(OK)) {
            answer = answer(code, head, outcome.substring(0, space), outcome.substring(space + 1));
        }
        out.write(XmlCodec.encode(answer, CHARSET));
        return code + " " + outcome;
    }

    private String trade(String code, String tranSeq, Element body, Element out) throws IOException {
        switch (code) {
            case "1001S":
                return balance(body, out);
            case "1003S":
            case "1004S":
                return detail("1003S".equals(code), body, out);
            case "2001S/R":
            case "2002S/R":
                return transfer("2001S/R".equals(code), tranSeq, body, out);
            case "1005S/R":
            case "1006S/R":
                return transferStatus("1005S/R".equals(code), body, out);
            case "3003S/R":
                return salary(tranSeq, body, out);
            case "3004S/R":
                return salaryStatus(body, out);
            default:
                return E_MESSAGE + " 不支持的交易码：" + code;
        }
    }

    /** 1001S: the account's balance and available balance. */
    private String balance(Element body, Element out) {
        Account a = Refusal.own(ledger, BANK_CODE, XmlCodec.text(body, "AcctNo"));
        if (a == null) {
            return E_ACCOUNT + " 账号不存在或非本社账号：" + XmlCodec.text(body, "AcctNo");
        }
        XmlCodec.add(out, "AcctNo", a.getAccNo(), "CCY", a.getCurrency(), "Bal", Ledger.amount(a.getBalance()),
                "AvaBal", Ledger.amount(a.getAvailableBalance()));
        return OK + " " + a.getAccNo() + " " + Ledger.amount(a.getBalance());
    }

    /** 1003S / 1004S: QueryNo statement rows from row BeginNo. */
    private String detail(boolean today, Element body, Element out) {
        Account a = Refusal.own(ledger, BANK_CODE, XmlCodec.text(body, "AcctNo"));
        if (a == null) {
            return E_ACCOUNT + " 账号不存在或非本社账号：" + XmlCodec.text(body, "AcctNo");
        }
        LocalDate start = Ledger.date(XmlCodec.text(body, "StartDate"), DAY);
        LocalDate end = Ledger.date(XmlCodec.text(body, "EndDate"), DAY);
        BigDecimal from = Ledger.decimal(XmlCodec.text(body, "BeginNo"));
        BigDecimal count = Ledger.decimal(XmlCodec.text(body, "QueryNo"));
        LocalDate now = ledger.now().toLocalDate();
        if (start == null || end == null || start.isAfter(end) || from == null || count == null || from.signum() < 0
                || count.signum() <= 0 || today && (!start.equals(now) || !end.equals(now))) {
            return E_FIELD + " 日期应为yyyyMMdd(当日明细为当天)，BeginNo、QueryNo应为非负整数";
        }
        List<Transaction> all = ledger.transactions(a.getAccNo(), start, end);
        List<Transaction> rows = all.subList(Math.min(all.size(), from.intValue()), Math.min(all.size(), from.intValue() + count.intValue()));
        XmlCodec.add(XmlCodec.child(out, "MAININF"), "SumNo", String.valueOf(all.size()), "RetNo", String.valueOf(rows.size()));
        Element list = XmlCodec.child(out, "LIST");
        for (Transaction t : rows) {
            XmlCodec.add(XmlCodec.child(list, "PARAM"), "TranDate", t.getDateTime().format(DAY), "RecAcctNo", t.getOppAccNo(),
                    "RecAcctName", t.getOppAccName(), "TranCcy", t.getCurrency(), "TranAmt", Ledger.amount(t.getAmount()),
                    "Bal", Ledger.amount(t.getBalanceAfter()), "CDFlag", t.isDebit() ? "D" : "C", "Useage", t.getExplanation(),
                    "Brief", t.getExplanation(), "CTFlag", "T", "SerSeqNo", t.getSerialNo());
        }
        return OK + " " + a.getAccNo() + " rows " + from + "+" + rows.size() + " of " + all.size();
    }

    /** 2001S/R / 2002S/R: one order keyed by TranSeq; whatever the ledger makes of it, the front-end took it. */
    private String transfer(boolean sameBank, String tranSeq, Element body, Element out) {
        Payment p;
        try {
            p = ledger.transfer(new TransferOrder(BANK_CODE, sameBank, tranSeq)
                    .payer(XmlCodec.text(body, "PayAcctNo"), XmlCodec.text(body, "PayAcctName"))
                    .payee(XmlCodec.text(body, "RecAcctNo"), XmlCodec.text(body, "RecAcctName"), sameBank ? null : XmlCodec.text(body, "RecBankNo"))
                    .amount(Ledger.decimal(XmlCodec.text(body, "TranAmt")), XmlCodec.text(body, "CCY"))
                    .text(XmlCodec.text(body, "Useage"), null));
        } catch (Ledger.DuplicateSerialException e) {
            return E_DUPLICATE + " 交易流水号重复：" + tranSeq;
        }
        Account payer = Refusal.own(ledger, BANK_CODE, p.getPayerAccNo());
        XmlCodec.add(out, "TranDes", "交易已受理", "SerSeqNo", p.getBankSerial());
        if (!sameBank && payer != null) {
            XmlCodec.add(out, "Bal", Ledger.amount(payer.getBalance()), "AvaBal", Ledger.amount(payer.getAvailableBalance()));
        }
        return OK + " " + tranSeq + " " + p.getStatus() + " " + p.getReason();
    }

    /** 1005S/R / 1006S/R: the TranStatus of the order of that kind. */
    private String transferStatus(boolean sameBank, Element body, Element out) {
        String tranSeq = XmlCodec.text(body, "OrgTranSeq");
        Payment p = ledger.payment(tranSeq);
        if (p == null || p.isSameBank() != sameBank || !p.getPayerAccNo().equals(XmlCodec.text(body, "PayAcctNo"))) {
            return E_NOT_FOUND + " 原交易不存在：" + tranSeq;
        }
        String status = p.getStatus() == Payment.Status.SUCCESS ? "1" : p.getStatus() == Payment.Status.FAILED ? "2" : "3";
        XmlCodec.add(out, "TranStatus", status, "TranMsg", p.getStatus() == Payment.Status.SUCCESS ? "交易成功" : p.getReason());
        return OK + " " + tranSeq + " TranStatus " + status + " " + p.getReason();
    }

    /** 3003S/R: the rows of the HPCont file, each an order under its serial, the batch number their reference. */
    private String salary(String tranSeq, Element body, Element out) throws IOException {
        String batchNo = XmlCodec.text(body, "BatchNo");
        String payer = XmlCodec.text(body, "PayAcctNo");
        String[] lines;
        try {
            lines = new String(unzip(XmlCodec.text(body, "HPCont")), CHARSET).split("\n");
        } catch (IOException | IllegalArgumentException e) {
            return E_FIELD + " 代发文件HPCont无法解开：" + e.getMessage();
        }
        String[] summary = lines[0].split("\\|", -1);
        BigDecimal total = BigDecimal.ZERO;
        List<String[]> rows = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            String[] row = lines[i].split("\\|", -1);
            if (row.length < 6 || Ledger.decimal(row[3]) == null) {
                return E_FIELD + " 代发文件第" + (i + 1) + "行格式错误";
            }
            if (isEmpty(row[0]) || ledger.payment(row[0]) != null) {
                return E_DUPLICATE + " 明细流水号为空或重复：" + row[0];
            }
            total = total.add(Ledger.decimal(row[3]));
            rows.add(row);
        }
        BigDecimal totalAmt = Ledger.decimal(XmlCodec.text(body, "TotalAmt"));
        if (isEmpty(batchNo) || !batches(batchNo).isEmpty() || rows.isEmpty() || summary.length < 3
                || !String.valueOf(rows.size()).equals(XmlCodec.text(body, "TotalNo")) || !String.valueOf(rows.size()).equals(summary[0])
                || totalAmt == null || total.compareTo(totalAmt) != 0 || !summary[2].equals(payer)) {
            return E_FIELD + " 批次号为空或重复，或总笔数、总金额、付款账号与代发文件不符：" + batchNo;
        }
        StringBuilder booked = new StringBuilder(OK + " " + batchNo);
        for (String[] row : rows) {
            Payment p = ledger.transfer(new TransferOrder(BANK_CODE, Refusal.own(ledger, BANK_CODE, row[1]) != null, row[0])
                    .payer(payer, XmlCodec.text(body, "PayAcctName")).payee(row[1], row[2], null)
                    .amount(Ledger.decimal(row[3]), row[4]).text(row[5], batchNo));
            booked.append(' ').append(p.getStatus()).append(' ').append(p.getReason());
        }
        XmlCodec.add(out, "BatchNo", batchNo, "TranSeq", tranSeq);
        return booked.toString();
    }

    /** 3004S/R: the batch's rows as a result file, each with its code and message. */
    private String salaryStatus(Element body, Element out) throws IOException {
        String batchNo = XmlCodec.text(body, "OrgBatchNo");
        List<Payment> found = batches(batchNo);
        if (found.isEmpty() || !found.get(0).getPayerAccNo().equals(XmlCodec.text(body, "PayAcctNo"))) {
            return E_NOT_FOUND + " 原批次不存在：" + batchNo;
        }
        int success = 0;
        BigDecimal successAmt = BigDecimal.ZERO;
        StringBuilder file = new StringBuilder(found.size() + "|" + Ledger.amount(total(found)) + "|" + found.get(0).getPayerAccNo() + "\n");
        StringBuilder summary = new StringBuilder(OK + " " + batchNo);
        for (Payment p : found) {
            String code = p.getStatus() == Payment.Status.SUCCESS ? OK : p.getStatus() == Payment.Status.FAILED ? E_ROW : "888999";
            if (p.getStatus() == Payment.Status.SUCCESS) {
                success++;
                successAmt = successAmt.add(p.getAmount());
            }
            file.append(p.getClientSerial()).append('|').append(p.getPayeeAccNo()).append('|').append(p.getPayeeName()).append('|')
                    .append(Ledger.amount(p.getAmount())).append('|').append(p.getCurrency()).append('|')
                    .append(p.getExplanation()).append('|').append(code).append('|')
                    .append(code.equals(OK) ? "交易成功" : code.equals(E_ROW) ? p.getReason() : "交易处理中").append('\n');
            summary.append(' ').append(code);
        }
        XmlCodec.add(out, "SucCount", String.valueOf(success), "SucAmt", Ledger.amount(successAmt),
                "HPFile", batchNo + "_result.txt", "HPCont", zip(file.toString().getBytes(CHARSET)));
        return summary.toString();
    }

    // ------------------------------------------------------------------ helpers

    /** ROOT/RESP with RESPHEAD (echoing the request's TranCode, UserID and TranSeq) and an empty RESPBODY. */
    private static Element answer(String code, Element head, String rspCode, String rspMsg) {
        Element root = new Element("ROOT");
        Element resp = XmlCodec.child(root, "RESP");
        XmlCodec.add(XmlCodec.child(resp, "RESPHEAD"), "TranCode", code, "UserID", XmlCodec.text(head, "UserID"),
                "TranSeq", XmlCodec.text(head, "TranSeq"), "RspCode", rspCode, "RspMsg", rspMsg);
        XmlCodec.child(resp, "RESPBODY");
        return root;
    }

    /** The orders whose reference is the batch number, in the order they were made. */
    private List<Payment> batches(String batchNo) {
        List<Payment> found = new ArrayList<>();
        for (Payment p : ledger.payments()) {
            if (!isEmpty(batchNo) && batchNo.equals(p.getReference()) && Refusal.own(ledger, BANK_CODE, p.getPayerAccNo()) != null) {
                found.add(p);
            }
        }
        return found;
    }

    private static BigDecimal total(List<Payment> payments) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Payment p : payments) {
            sum = p.getAmount() == null ? sum : sum.add(p.getAmount());
        }
        return sum;
    }

    private static byte[] unzip(String base64) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64 == null ? "" : base64)))) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static String zip(byte[] file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(file);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

// Stand-in for Hubei Rural Credit Union's front-end server (024_services, "HBNXS_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays Hubei Rural Credit Union's front-end server as 024_services' packers and parsers expect it, over a
 * socket: a message is a 23-character head (8-digit GBK byte length of the XML, the 6-digit TrCode left-padded
 * with 0 to 8, the flag 0 = plain, 6 reserved digits), then the GBK XML
 * {@code <root><head>TrCode, CorpNo, SeqNo, TrDate, TrTime</head><body>..</body></root>}; a message that starts
 * with the XML itself (the result query's) is read to its {@code </root>}. The answer has the same head and XML,
 * whose head adds RtCode ("00000" = success) and RtMessage. Transactions: 003001 balance (AcctNo), 003002 today's
 * statement (AcctNo; the answer names FileName and FilePath of a file to fetch), 001001 transfer (SeqNo; BusType
 * 1 same bank, 2 other bank), 001002 transfer result (OldTxDate, OldSeqNo). Transfer state TxStatus: 0 success,
 * 2 processing. The statement file comes from the {@link FileProxy} (UTF-8, status code BIZ_SUCCESS) on
 * frontProxy_port, set to the exchange port: a first line naming the fields, then per transaction
 * AcctNo|TransDate|TransTime|OppAcctNo|OppAcctName|DebitAmt|CreditAmt|Balance|TransNo|Summary|Currency.
 *
 * <p>Codes (this stand-in's choice; the bank's code only shows 00000): 10001 bad message, 10002 unsupported
 * TrCode, 20001 unknown account, 30001 payer unknown, 30002 payee unknown or at the wrong bank, 30003
 * insufficient balance, 30004 name mismatch, 30005 other refusal, 30006 duplicate SeqNo, 30007 no such
 * transfer. A refused transfer is kept, and its result query is answered with its refusal code and reason.
 */
public final class HbnxsDcFront extends SocketFront {

    public static final String NAME = "HBNXS_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "HBNXS";
    static final String CHARSET = "GBK";
    static final String OK = "00000";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    /** Statement files on the front-end machine, by name. */
    private final Map<String, String> files = new ConcurrentHashMap<>();

    private HbnxsDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static HbnxsDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        HbnxsDcFront front = new HbnxsDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        return FileProxy.answer(request, files, "UTF-8", "BIZ_SUCCESS");
    }

    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        in.mark(1);
        boolean bare = in.read() == '<';
        in.reset();
        byte[] xml;
        String flag = "0";
        if (bare) {
            xml = readToRootEnd(in);
        } else {
            String head = new String(readFully(in, 23), StandardCharsets.ISO_8859_1);
            flag = head.substring(16, 17);
            xml = readFully(in, Integer.parseInt(head.substring(0, 8).trim()));
        }
        Element request;
        try {
            request = XmlCodec.parse(new String(xml, CHARSET));
        } catch (Exception e) {
            request = new Element("root");
        }
        Element head = request.getChild("head");
        Element body = request.getChild("body");
        String trCode = XmlCodec.text(head, "TrCode");
        Element answer;
        if (head == null || body == null || trCode == null) {
            answer = answer(head, "10001", "报文格式错误：缺少root/head/TrCode或body");
        } else if (!"0".equals(flag)) {
            answer = answer(head, "10001", "只受理明文报文，加密标志：" + flag);
        } else if ("003001".equals(trCode)) {
            answer = balance(head, body);
        } else if ("003002".equals(trCode)) {
            answer = statement(head, body);
        } else if ("001001".equals(trCode)) {
            answer = transfer(head, body);
        } else if ("001002".equals(trCode)) {
            answer = result(head, body);
        } else {
            answer = answer(head, "10002", "不支持的交易码：" + trCode);
        }
        byte[] text = XmlCodec.encode(answer, CHARSET);
        String code = Ledger.nz(trCode);
        String messageHead = String.format("%08d%8s0000000", text.length, code).replace(' ', '0');
        out.write(messageHead.getBytes(StandardCharsets.ISO_8859_1));
        out.write(text);
        Element h = answer.getChild("head");
        String txStatus = XmlCodec.text(answer.getChild("body"), "TxStatus");
        return code + " " + XmlCodec.text(h, "RtCode") + " " + XmlCodec.text(h, "RtMessage")
                + (txStatus == null ? "" : " TxStatus=" + txStatus);
    }

    private Element balance(Element head, Element body) {
        String acctNo = Ledger.nz(body.getChildText("AcctNo"));
        Account a = Refusal.own(ledger, BANK_CODE, acctNo);
        if (a == null) {
            return answer(head, "20001", "账户不存在或非本社账户：" + acctNo);
        }
        Element answer = answer(head, OK, "交易成功");
        Element out = answer.getChild("body");
        XmlCodec.add(out, "Account", acctNo);
        XmlCodec.add(out, "AcctName", a.getName());
        XmlCodec.add(out, "AcctBal", Ledger.amount(a.getBalance()));
        XmlCodec.add(out, "AcctStatus", "0");
        return answer;
    }

    /** Writes today's lines of the account to a file and names it. */
    private Element statement(Element head, Element body) {
        String acctNo = XmlCodec.text(body, "AcctNo");
        Account a = Refusal.own(ledger, BANK_CODE, acctNo);
        if (a == null) {
            return answer(head, "20001", "账户不存在或非本社账户：" + acctNo);
        }
        StringBuilder file = new StringBuilder("AcctNo|TransDate|TransTime|OppAcctNo|OppAcctName|DebitAmt|CreditAmt"
                + "|Balance|TransNo|Summary|Currency|");
        for (Transaction t : ledger.transactions(a.getAccNo(), ledger.now().toLocalDate(), ledger.now().toLocalDate())) {
            String amount = Ledger.amount(t.getAmount());
            file.append('\n').append(String.join("|", a.getAccNo(), t.getDateTime().format(DATE),
                    t.getDateTime().format(TIME), t.getOppAccNo(), t.getOppAccName(), t.isDebit() ? amount : "0.00",
                    t.isDebit() ? "0.00" : amount, Ledger.amount(t.getBalanceAfter()), t.getSerialNo(), t.getExplanation(),
                    t.getCurrency())).append('|');
        }
        String fileName = "3002_" + a.getAccNo() + "_" + ledger.nextSerial() + ".txt";
        files.put(fileName, file.toString());
        Element answer = answer(head, OK, "交易成功");
        XmlCodec.add(answer.getChild("body"), "FileName", fileName);
        XmlCodec.add(answer.getChild("body"), "FilePath", "/statement/" + ledger.now().format(DATE));
        return answer;
    }

    private Element transfer(Element head, Element body) {
        String seqNo = XmlCodec.text(head, "SeqNo");
        if (seqNo == null || seqNo.isEmpty()) {
            return answer(head, "10001", "报文格式错误：缺少流水号SeqNo");
        }
        boolean sameBank = "1".equals(XmlCodec.text(body, "BusType"));
        Payment p;
        try {
            p = ledger.transfer(new TransferOrder(BANK_CODE, sameBank, seqNo)
                    .payer(XmlCodec.text(body, "DeAcctNo"), XmlCodec.text(body, "DeAcctName"))
                    .payee(XmlCodec.text(body, "CrAcctNo"), XmlCodec.text(body, "CrAcctName"), XmlCodec.text(body, "CrChgNo"))
                    .amount(Ledger.decimal(XmlCodec.text(body, "Amt")), null)
                    .text(XmlCodec.text(body, "Summary"), null));
        } catch (Ledger.DuplicateSerialException e) {
            return answer(head, "30006", "流水号重复：" + seqNo);
        }
        return state(head, p);
    }

    private Element result(Element head, Element body) {
        String seqNo = XmlCodec.text(body, "OldSeqNo");
        Payment p = ledger.payment(seqNo);
        if (p == null || !p.getDateTime().format(DATE).equals(XmlCodec.text(body, "OldTxDate"))) {
            return answer(head, "30007", "原交易不存在：" + XmlCodec.text(body, "OldTxDate") + " " + seqNo);
        }
        return state(head, p);
    }

    /** A refused transfer answers its refusal; else TxStatus 0 (booked) or 2 (processing). */
    private Element state(Element head, Payment p) {
        if (p.getStatus() == Payment.Status.FAILED) {
            return answer(head, failureCode(p.getFailure()), p.getReason());
        }
        Element answer = answer(head, OK, p.getStatus() == Payment.Status.SUCCESS ? "交易成功" : "交易处理中");
        Element out = answer.getChild("body");
        XmlCodec.add(out, "TxStatus", p.getStatus() == Payment.Status.SUCCESS ? "0" : "2");
        XmlCodec.add(out, "HostSeqNo", p.getBankSerial());
        XmlCodec.add(out, "Amt", Ledger.amount(p.getAmount()));
        return answer;
    }

    static String failureCode(Payment.Failure f) {
        switch (f) {
            case UNKNOWN_PAYER:
                return "30001";
            case UNKNOWN_PAYEE:
            case PAYEE_NOT_SAME_BANK:
            case PAYEE_IS_SAME_BANK:
            case PAYEE_BANK_MISMATCH:
                return "30002";
            case INSUFFICIENT_FUNDS:
                return "30003";
            case PAYER_NAME_MISMATCH:
            case PAYEE_NAME_MISMATCH:
                return "30004";
            default:
                return "30005";
        }
    }

    /** root/head echoing TrCode, CorpNo and SeqNo, with the bank's date, time, RtCode and RtMessage; an empty body. */
    private Element answer(Element request, String code, String msg) {
        Element root = new Element("root");
        Element head = XmlCodec.child(root, "head");
        XmlCodec.add(head, "TrCode", XmlCodec.text(request, "TrCode"));
        XmlCodec.add(head, "CorpNo", XmlCodec.text(request, "CorpNo"));
        XmlCodec.add(head, "SeqNo", XmlCodec.text(request, "SeqNo"));
        XmlCodec.add(head, "TrDate", ledger.now().format(DATE));
        XmlCodec.add(head, "TrTime", ledger.now().format(TIME));
        XmlCodec.add(head, "RtCode", code);
        XmlCodec.add(head, "RtMessage", msg);
        XmlCodec.child(root, "body");
        return root;
    }

    /** The bytes up to and including the first {@code </root>}. */
    private static byte[] readToRootEnd(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] end = "</root>".getBytes(StandardCharsets.ISO_8859_1);
        int matched = 0;
        while (matched < end.length) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("connection closed before </root>");
            }
            bytes.write(b);
            matched = b == end[matched] ? matched + 1 : b == end[0] ? 1 : 0;
        }
        return bytes.toByteArray();
    }
}

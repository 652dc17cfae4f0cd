// Stand-in for Ping An Bank's front-end servers, written for this project: the message codec and account
// queries that its two channels (037_dc "PAB_DC", 038_opa "PAB_OPA") share.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;

import org.jdom.Element;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/**
 * Ping An Bank's message as both folders' PackerHelper and ParserHelper write and read it: a 222-byte GBK
 * head of fixed-width fields (type "A00101" 6, charset 2, protocol 2, enterprise code 20, body length 10
 * digits, trade code 6, operator 5, service type 2, date 8, time 6, requester serial 20, return code 6,
 * return message 100, more-pages flag 1, page 3, signature flag 1, format 1, algorithm 12, length 10,
 * attachments 1), then the GBK XML body {@code <Result>..</Result>} of that many bytes. The answer is the
 * request's head with the body length, return code ("000000" = success), message and more-pages flag
 * filled in, then the answer's {@code <Result>} body. Both channels answer the account queries 4001
 * (balance) and 4013 (statement, pages of {@value #PAGE_SIZE}, EndFlag Y on the last) from the ledger.
 *
 * <p>Codes besides 000000 are this stand-in's choice: SE0001 unreadable message, SE0002 unknown trade
 * code, SE0003 unknown account, SE0004 bad field, SE0005 no such transaction, SE0006 duplicate voucher,
 * SE0007 missing signature.
 */
final class PabCodec {

    static final String CHARSET = "GBK";
    static final String BANK_CODE = "PAB";
    static final int HEAD = 222;
    static final int PAGE_SIZE = 10;

    static final String OK = "000000";
    static final String E_MESSAGE = "SE0001";
    static final String E_TRADE = "SE0002";
    static final String E_ACCOUNT = "SE0003";
    static final String E_FIELD = "SE0004";
    static final String E_NOT_FOUND = "SE0005";
    static final String E_DUPLICATE = "SE0006";
    static final String E_SIGNATURE = "SE0007";

    static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    /** One request as read: its head, trade code, enterprise code, XML body and the bytes after the body. */
    static final class Message {
        final byte[] head;
        final String tradeCode;
        final String enterpriseCode;
        final Element body;
        final byte[] rest;

        private Message(byte[] head, Element body, byte[] rest) throws UnsupportedEncodingException {
            this.head = head;
            this.tradeCode = field(head, 40, 6);
            this.enterpriseCode = field(head, 10, 20);
            this.body = body;
            this.rest = rest;
        }
    }

    /** An answer: return code and message, the answer body (null = none) and whether more pages follow. */
    static final class Answer {
        final String code;
        final String msg;
        final Element body;
        final boolean more;
        final String summary;

        Answer(String code, String msg, Element body, boolean more, String summary) {
            this.code = code;
            this.msg = msg;
            this.body = body;
            this.more = more;
            this.summary = summary;
        }
    }

    private final Ledger ledger;

    PabCodec(Ledger ledger) {
        this.ledger = ledger;
    }

    // ------------------------------------------------------------------ framing

    /** The body length the head announces, or -1 if the head is not one. */
    static int bodyLength(byte[] head) {
        String len = new String(head, 30, 10, StandardCharsets.ISO_8859_1).trim();
        return head.length == HEAD && len.matches("\\d{1,10}") ? Integer.parseInt(len) : -1;
    }

    /** Reads head, body and what follows from a whole request. */
    static Message read(byte[] bytes) throws Exception {
        int len = bytes.length < HEAD ? -1 : bodyLength(Arrays.copyOf(bytes, HEAD));
        if (len < 0 || HEAD + len > bytes.length) {
            throw new IllegalArgumentException("报文头或报文长度不正确");
        }
        Element body = XmlCodec.parse(new String(bytes, HEAD, len, CHARSET));
        return new Message(Arrays.copyOf(bytes, HEAD), body, Arrays.copyOfRange(bytes, HEAD + len, bytes.length));
    }

    /** The answer to a request whose head is {@code head} (null when unreadable). */
    static byte[] encode(byte[] head, Answer a) throws IOException {
        byte[] out = head == null || head.length != HEAD ? blankHead() : head.clone();
        byte[] body = new byte[0];
        if (a.body != null) {
            body = XmlCodec.encode(a.body, CHARSET);
        }
        put(out, 30, 10, String.valueOf(body.length), '0');
        put(out, 87, 6, a.code, ' ');
        put(out, 93, 100, a.msg, ' ');
        put(out, 193, 1, a.more ? "1" : "0", ' ');
        byte[] all = Arrays.copyOf(out, HEAD + body.length);
        System.arraycopy(body, 0, all, HEAD, body.length);
        return all;
    }

    private static byte[] blankHead() throws UnsupportedEncodingException {
        byte[] head = new byte[HEAD];
        Arrays.fill(head, (byte) ' ');
        put(head, 0, 6, "A00101", ' ');
        put(head, 6, 2, "01", ' ');
        return head;
    }

    /** Writes the value into the fixed-width field, whole GBK characters only, padded with {@code pad}. */
    private static void put(byte[] head, int off, int len, String value, char pad)
            throws UnsupportedEncodingException {
        String v = value == null ? "" : value;
        byte[] bytes = v.getBytes(CHARSET);
        while (bytes.length > len) {
            v = v.substring(0, v.length() - 1);
            bytes = v.getBytes(CHARSET);
        }
        byte[] field = new byte[len];
        Arrays.fill(field, (byte) pad);
        System.arraycopy(bytes, 0, field, pad == '0' ? len - bytes.length : 0, bytes.length);
        System.arraycopy(field, 0, head, off, len);
    }

    static String field(byte[] head, int off, int len) throws UnsupportedEncodingException {
        return new String(head, off, len, CHARSET).trim();
    }

    static Answer ok(Element body, String summary) {
        return new Answer(OK, "交易成功", body, false, summary);
    }

    static Answer error(String code, String msg) {
        return new Answer(code, msg, null, false, code + " " + msg);
    }

    // ------------------------------------------------------------------ 4001 balance

    Answer balance(Element r) {
        String accNo = XmlCodec.text(r, "Account");
        Account a = account(accNo);
        String ccy = XmlCodec.text(r, "CcyCode");
        if (a == null) {
            return error(E_ACCOUNT, "账户不存在或非本行账户：" + accNo);
        }
        if (!Ledger.isBlank(ccy) && !Ledger.sameCurrency(ccy, a.getCurrency())) {
            return error(E_FIELD, "币种与账户币种不符：" + ccy);
        }
        Element out = new Element("Result");
        XmlCodec.add(out, "Account", a.getAccNo());
        XmlCodec.add(out, "CcyCode", currency(a.getCurrency()));
        XmlCodec.add(out, "CcyType", "");
        XmlCodec.add(out, "AccountName", a.getName());
        XmlCodec.add(out, "Balance", amount(a.getAvailableBalance()));
        XmlCodec.add(out, "TotalAmount", amount(a.getBalance()));
        XmlCodec.add(out, "AccountType", a.getType());
        XmlCodec.add(out, "AccountStatus", "A");
        XmlCodec.add(out, "BankName", a.getBankName());
        XmlCodec.add(out, "LastBalance", amount(ledger.balanceAt(accNo, ledger.now().toLocalDate().minusDays(1))));
        return ok(out, accNo + " " + amount(a.getBalance()));
    }

    // ------------------------------------------------------------------ 4013 statement

    Answer detail(Element r) {
        String accNo = XmlCodec.text(r, "AcctNo");
        Account a = account(accNo);
        LocalDate begin = Ledger.date(XmlCodec.text(r, "BeginDate"), DATE);
        LocalDate end = Ledger.date(XmlCodec.text(r, "EndDate"), DATE);
        String pageNo = XmlCodec.text(r, "PageNo");
        if (a == null) {
            return error(E_ACCOUNT, "账户不存在或非本行账户：" + accNo);
        }
        if (begin == null || end == null || begin.isAfter(end)) {
            return error(E_FIELD, "起止日期不正确，应为yyyyMMdd且起始日期不晚于截止日期");
        }
        if (pageNo == null || !pageNo.matches("[1-9]\\d{0,3}")) {
            return error(E_FIELD, "页号不正确：" + pageNo);
        }
        List<Transaction> all = ledger.transactions(a.getAccNo());
        List<Transaction> found = ledger.transactions(a.getAccNo(), begin, end);
        if (!"001".equals(XmlCodec.text(r, "OrderMode"))) {
            java.util.Collections.reverse(found);
        }
        int from = Math.min((Integer.parseInt(pageNo) - 1) * PAGE_SIZE, found.size());
        int to = Math.min(from + PAGE_SIZE, found.size());
        boolean more = to < found.size();
        Element out = new Element("Result");
        XmlCodec.add(out, "AcctNo", a.getAccNo());
        XmlCodec.add(out, "CcyCode", currency(a.getCurrency()));
        XmlCodec.add(out, "EndFlag", more ? "N" : "Y");
        XmlCodec.add(out, "PageRecCount", String.valueOf(to - from));
        for (Transaction t : found.subList(from, to)) {
            out.addContent(record(a, t, all.indexOf(t) + 1));
        }
        return new Answer(OK, "交易成功", out, more, accNo + " page " + pageNo + ": " + (to - from)
                + " of " + found.size() + " records");
    }

    /** One statement line; Out* is the paying side, In* the receiving side. */
    private static Element record(Account own, Transaction t, int serial) {
        String date = t.getDateTime().format(DATE);
        Element r = new Element("list");
        XmlCodec.add(r, "AcctDate", date);
        XmlCodec.add(r, "HostDate", date);
        XmlCodec.add(r, "TxTime", t.getDateTime().format(TIME));
        XmlCodec.add(r, "HostTrace", t.getSerialNo());
        XmlCodec.add(r, "DetailSerialNo", String.valueOf(serial));
        String[] mine = {own.getAccNo(), own.getName(), own.getBankName()};
        String[] other = {t.getOppAccNo(), t.getOppAccName(), t.getOppBankName()};
        String[] out = t.isDebit() ? mine : other;
        String[] in = t.isDebit() ? other : mine;
        XmlCodec.add(r, "OutAcctNo", out[0]);
        XmlCodec.add(r, "OutAcctName", out[1]);
        XmlCodec.add(r, "OutBankName", out[2]);
        XmlCodec.add(r, "InAcctNo", in[0]);
        XmlCodec.add(r, "InAcctName", in[1]);
        XmlCodec.add(r, "InBankName", in[2]);
        XmlCodec.add(r, "CcyCode", currency(t.getCurrency()));
        XmlCodec.add(r, "TranAmount", amount(t.getAmount()));
        XmlCodec.add(r, "DcFlag", t.isDebit() ? "D" : "C");
        XmlCodec.add(r, "AcctBalance", amount(t.getBalanceAfter()));
        XmlCodec.add(r, "Purpose", t.getExplanation());
        XmlCodec.add(r, "AbstractStr_Desc", t.getExplanation());
        XmlCodec.add(r, "CstInnerFlowNo", t.getReference());
        return r;
    }

    // ------------------------------------------------------------------ helpers

    /** The account if it is one of this bank's, else null. */
    Account account(String accNo) {
        return Refusal.own(ledger, BANK_CODE, accNo);
    }

    /** The bank's currency code: RMB for renminbi. */
    static String currency(String iso) {
        return Ledger.sameCurrency(iso, "CNY") ? "RMB" : iso;
    }
}

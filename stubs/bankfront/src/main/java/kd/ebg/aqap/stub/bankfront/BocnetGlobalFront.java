// Stand-in for Bank of China's global B2E front-end server (006_global, "BOCNET_GLOBAL"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays Bank of China's B2E front-end as 006_global's packers and parsers expect it: an HTTP POST (any path;
 * the client uses /B2EC/E2BServlet) of a UTF-8 {@code <bocb2e><head>termid, trnid, custid, cusopr, trncod,
 * token</head><trans><trn-CODE-rq><CODE-rq>..}; the answer is {@code <bocb2e><head>..</head><trans>
 * <trn-CODE-rs><status>rspcod, rspmsg</status><CODE-rs>..}. b2e0001 signs on (custid, cusopr and oprpwd
 * given) and hands out the session token in head/token, which every other message must carry; b2e0037 gives
 * an account's balance (bokbal, avabal); b2e0035 a statement page (begnum from 1, recnum rows, totalnum;
 * fractn is the paying side, toactn the receiving side, insid the payment's insid); b2e0009 takes transfers,
 * one b2e0009-rs (insid, obssid) each, same-bank when the payee is this bank's account; b2e0007 gives each
 * transfer's trnsta by insid: S done, F failed, P in process.
 *
 * <p>Codes: B001 success comes from 006's code, the others are this stand-in's choice: 1012 unreadable
 * message (trn-b2eerror-rs), B002 sign-on refused, B003 not signed on (trn-b2eerror-rs), B004 unknown
 * trncod, B101 unknown account or not this bank's, B102 bad field, B201 payer refused (account, name, amount
 * or currency), B202 duplicate insid, B203 no such transfer. A transfer taken is booked at once; b2e0007 then
 * reports it done or failed (payee unknown, name mismatch, short balance).
 */
public final class BocnetGlobalFront extends HttpFront {

    public static final String NAME = "BOCNET_GLOBAL";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "BOC";
    static final String CHARSET = "UTF-8";
    static final String OK = "B001";
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private BocnetGlobalFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static BocnetGlobalFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        BocnetGlobalFront front = new BocnetGlobalFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        Element root;
        try {
            root = XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, CHARSET));
        } catch (Exception e) {
            root = null;
        }
        Element head = root == null ? null : root.getChild("head");
        String code = XmlCodec.text(head, "trncod");
        Element trn = root == null || root.getChild("trans") == null ? null : root.getChild("trans").getChild("trn-" + code + "-rq");
        Element answer = new Element("bocb2e");
        Element out = XmlCodec.child(answer, "head");
        for (String name : new String[]{"termid", "trnid", "custid", "cusopr", "trncod", "token"}) {
            XmlCodec.add(out, name, XmlCodec.text(head, name));
        }
        Element trans = XmlCodec.child(answer, "trans");
        String summary;
        if (trn == null || !"bocb2e".equals(root.getName())) {
            summary = error(trans, "1012", "报文格式错误：缺少bocb2e/head/trncod或trans/trn-" + code + "-rq");
        } else if ("b2e0001".equals(code)) {
            summary = signOn(trn, out, rs(trans, code));
        } else if (!tokens.contains(Ledger.nz(XmlCodec.text(head, "token")))) {
            summary = error(trans, "B003", "未签到或会话已失效");
        } else if ("b2e0037".equals(code)) {
            summary = balance(trn.getChild("b2e0037-rq"), rs(trans, code));
        } else if ("b2e0035".equals(code)) {
            summary = statement(trn.getChild("b2e0035-rq"), rs(trans, code));
        } else if ("b2e0009".equals(code)) {
            summary = transfers(trn, rs(trans, code));
        } else if ("b2e0007".equals(code)) {
            summary = states(trn, rs(trans, code));
        } else {
            summary = status(rs(trans, code), "B004", "不支持的交易：" + code);
        }
        return new Reply(200, "text/xml; charset=" + CHARSET, XmlCodec.encode(answer, CHARSET), code + " " + summary);
    }

    private String signOn(Element trn, Element head, Element rs) {
        Element rq = trn.getChild("b2e0001-rq");
        if (CcipFront.empty(XmlCodec.text(head, "custid")) || CcipFront.empty(XmlCodec.text(head, "cusopr"))
                || rq == null || CcipFront.empty(XmlCodec.text(rq, "oprpwd"))) {
            return status(rs, "B002", "签到失败：客户编码、操作员代码或密码为空");
        }
        String token = "T" + ledger.nextSerial();
        tokens.add(token);
        head.getChild("token").setText(token);
        status(XmlCodec.child(rs, "b2e0001-rs"), OK, "签到成功");
        return status(rs, OK, "签到成功");
    }

    private String balance(Element rq, Element rs) {
        Element account = rq == null ? null : rq.getChild("account");
        Account a = Refusal.own(ledger, BANK_CODE, XmlCodec.text(account, "actacn"));
        status(rs, OK, "交易成功");
        Element out = XmlCodec.child(rs, "b2e0037-rs");
        if (a == null) {
            return status(out, "B101", "账号不存在或非本行账号：" + XmlCodec.text(account, "actacn"));
        }
        status(out, OK, "交易成功");
        XmlCodec.add(XmlCodec.add(XmlCodec.add(XmlCodec.child(out, "account"), "ibknum", XmlCodec.text(account, "ibknum")),
                "actacn", a.getAccNo()), "actname", a.getName());
        XmlCodec.add(XmlCodec.add(XmlCodec.child(out, "balance"), "bokbal", Ledger.amount(a.getBalance())), "avabal",
                Ledger.amount(a.getAvailableBalance()));
        XmlCodec.add(out, "baldat", ledger.now().format(YMD));
        return a.getAccNo() + " " + Ledger.amount(a.getBalance());
    }

    private String statement(Element rq, Element rs) {
        Account a = Refusal.own(ledger, BANK_CODE, XmlCodec.text(rq, "actacn"));
        Element scope = rq == null ? null : rq.getChild("datescope");
        LocalDate from = CcipFront.day(XmlCodec.text(scope, "from"));
        LocalDate to = CcipFront.day(XmlCodec.text(scope, "to"));
        int begin = OpReqFront.number(Ledger.nz(XmlCodec.text(rq, "begnum")));
        int size = OpReqFront.number(Ledger.nz(XmlCodec.text(rq, "recnum")));
        if (a == null) {
            return status(rs, "B101", "账号不存在或非本行账号：" + XmlCodec.text(rq, "actacn"));
        } else if (from == null || to == null || from.isAfter(to) || begin < 1 || size < 1) {
            return status(rs, "B102", "查询条件错误：日期应为yyyyMMdd且起始不晚于结束，起始笔数与笔数须大于0");
        }
        List<Transaction> all = ledger.transactions(a.getAccNo(), from, to);
        List<Transaction> rows = all.subList(Math.min(begin - 1, all.size()), Math.min(begin - 1 + size, all.size()));
        status(rs, OK, "交易成功");
        XmlCodec.add(rs, "totalnum", String.valueOf(all.size()));
        for (Transaction t : rows) {
            Element r = XmlCodec.child(rs, "b2e0035-rs");
            status(r, OK, "交易成功");
            side(r, "fractn", t.isDebit(), a, t);
            side(r, "toactn", !t.isDebit(), a, t);
            XmlCodec.add(r, "txndate", t.getDateTime().format(YMD));
            XmlCodec.add(r, "txntime", t.getDateTime().format(TIME));
            XmlCodec.add(r, "vchnum", t.getSerialNo());
            XmlCodec.add(r, "insid", t.getReference());
            XmlCodec.add(r, "txnamt", (t.isDebit() ? "-" : "") + Ledger.amount(t.getAmount()));
            XmlCodec.add(r, "trncur", t.getCurrency());
            XmlCodec.add(r, "acctbal", Ledger.amount(t.getBalanceAfter()));
            XmlCodec.add(r, "furinfo", t.getExplanation());
        }
        return a.getAccNo() + " " + rows.size() + " of " + all.size() + " records";
    }

    /** One side of a statement line: the account itself, or the other side of the transaction. */
    private static void side(Element r, String name, boolean own, Account a, Transaction t) {
        Element e = XmlCodec.child(r, name);
        XmlCodec.add(e, "actacn", own ? a.getAccNo() : t.getOppAccNo());
        XmlCodec.add(e, "acntname", own ? a.getName() : t.getOppAccName());
        XmlCodec.add(e, "ibkname", own ? a.getBankName() : t.getOppBankName());
    }

    private String transfers(Element trn, Element rs) {
        status(rs, OK, "交易成功");
        StringBuilder summary = new StringBuilder();
        for (Object o : trn.getChildren("b2e0009-rq")) {
            Element rq = (Element) o;
            Element from = rq.getChild("fractn");
            Element to = rq.getChild("toactn");
            String insid = Ledger.nz(XmlCodec.text(rq, "insid"));
            Element out = XmlCodec.child(rs, "b2e0009-rs");
            XmlCodec.add(out, "insid", insid);
            summary.append(insid).append(' ');
            if (insid.isEmpty()) {
                summary.append(status(out, "B102", "指令编号insid为空"));
                continue;
            }
            String payee = XmlCodec.text(to, "actacn");
            Payment p;
            try {
                p = ledger.transfer(new TransferOrder(BANK_CODE, Refusal.own(ledger, BANK_CODE, payee) != null, insid)
                        .payer(XmlCodec.text(from, "actacn"), XmlCodec.text(from, "actnam"))
                        .payee(payee, XmlCodec.text(to, "toname"), XmlCodec.text(to, "toibkn"))
                        .amount(Ledger.decimal(XmlCodec.text(rq, "trnamt")), XmlCodec.text(rq, "trncur"))
                        .text(XmlCodec.text(rq, "furinfo"), insid));
            } catch (Ledger.DuplicateSerialException e) {
                summary.append(status(out, "B202", "指令编号重复：" + insid));
                continue;
            }
            Payment.Failure f = p.getFailure();
            if (f == Payment.Failure.UNKNOWN_PAYER || f == Payment.Failure.PAYER_NAME_MISMATCH
                    || f == Payment.Failure.INVALID_AMOUNT || f == Payment.Failure.CURRENCY_MISMATCH) {
                summary.append(status(out, "B201", p.getReason()));
            } else {
                XmlCodec.add(out, "obssid", p.getBankSerial());
                summary.append(status(out, OK, "指令已受理")).append(' ').append(p.getStatus());
            }
        }
        return summary.toString();
    }

    private String states(Element trn, Element rs) {
        status(rs, OK, "交易成功");
        StringBuilder summary = new StringBuilder();
        for (Object o : trn.getChildren("b2e0007-rq")) {
            String insid = Ledger.nz(XmlCodec.text((Element) o, "insid"));
            Payment p = ledger.payment(insid);
            Element out = XmlCodec.child(rs, "b2e0007-rs");
            XmlCodec.add(out, "insid", insid);
            if (p == null) {
                summary.append(insid).append(' ').append(status(out, "B203", "指令不存在：" + insid)).append(' ');
                continue;
            }
            String state = p.getStatus() == Payment.Status.SUCCESS ? "S" : p.getStatus() == Payment.Status.FAILED ? "F" : "P";
            status(out, OK, p.getStatus() == Payment.Status.FAILED ? p.getReason() : "交易成功");
            XmlCodec.add(out, "obssid", p.getBankSerial());
            XmlCodec.add(out, "trnsta", state);
            summary.append(insid).append(' ').append(state).append(' ');
        }
        return summary.toString();
    }

    /** The answer's trn-CODE-rs. */
    private static Element rs(Element trans, String code) {
        return XmlCodec.child(trans, "trn-" + code + "-rs");
    }

    /** Adds status(rspcod, rspmsg) to the element; gives "rspcod rspmsg" for the log line. */
    private static String status(Element parent, String code, String msg) {
        XmlCodec.add(XmlCodec.add(XmlCodec.child(parent, "status"), "rspcod", code), "rspmsg", msg);
        return code + " " + msg;
    }

    /** The whole message refused: trn-b2eerror-rs. */
    private static String error(Element trans, String code, String msg) {
        return status(XmlCodec.child(trans, "trn-b2eerror-rs"), code, msg);
    }
}

// Stand-in for Bank of Ganzhou's front-end server (021_dc, "GZC_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Bank of Ganzhou's enterprise front-end as 021_dc's packers and parsers expect it: a {@link HeadBodyFront}
 * taking UTF-8 {@code <Root><Head>TransCode, EntUserId, GobalSeq, TransDate, TransTime</Head><Body>..</Body></Root>}
 * on the root path; the answer's Head carries RetCode, RetMsg and E2BjnlNo (the request's GobalSeq echoed,
 * which 021 keeps and sends back as the status query's OLDGobalSeq).
 *
 * <p>Trades: 10000000 balances of the accounts in Body/AcList/Map (AC_NO), answered in Body/List/Map;
 * 10000001 statement of AC_NO from BeginDate to EndDate (yyyyMMdd), PageSize rows of page PageIndex (from 1),
 * Body/Size the rows on the page; 10000002 one transfer keyed by GobalSeq (IN_FLG 0 same bank, 1 other bank),
 * booked in the ledger and answered State 3 (taken); 10000003 its State by OLDGobalSeq.
 *
 * <p>Codes: RetCode 00000000 success (021's code); YQLT0001 unreadable message or no EntUserId, YQLT0002
 * unknown account, YQLT0004 bad field, YQLT0005 no such transfer, YQLT0006 GobalSeq already used (the
 * stand-in's choice). State 0 success, 1 failed, 3 taken by the bank (021's code).
 */
public final class GzcDcFront extends HeadBodyFront {

    public static final String NAME = "GZC_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "GZC";

    static final String OK = "00000000";
    static final String E_MESSAGE = "YQLT0001";
    static final String E_ACCOUNT = "YQLT0002";
    static final String E_FIELD = "YQLT0004";
    static final String E_NOT_FOUND = "YQLT0005";
    static final String E_DUPLICATE = "YQLT0006";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private GzcDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log, "UTF-8", BANK_CODE, "Root", "TransCode", E_MESSAGE);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static GzcDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        GzcDcFront front = new GzcDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply answer(String code, Element head, Element body, Request request) throws Exception {
        Element answer = message(code, head, OK, "交易成功");
        Element out = answer.getChild("Body");
        String outcome;
        if (XmlCodec.text(head, "EntUserId") == null || XmlCodec.text(head, "EntUserId").isEmpty() || body == null) {
            outcome = E_MESSAGE + " 报文格式错误：缺少银企通用户号EntUserId或Body";
        } else if ("10000000".equals(code)) {
            outcome = balance(body, out);
        } else if ("10000001".equals(code)) {
            outcome = detail(body, out);
        } else if ("10000002".equals(code)) {
            outcome = transfer(XmlCodec.text(head, "GobalSeq"), body, out);
        } else if ("10000003".equals(code)) {
            outcome = state(XmlCodec.text(body, "OLDGobalSeq"), out);
        } else {
            outcome = E_MESSAGE + " 不支持的交易码：" + code;
        }
        return outcome(code, head, answer, OK, outcome);
    }

    /** 10000000: every account of AcList must be this bank's. */
    private String balance(Element body, Element out) {
        Element list = XmlCodec.child(out, "List");
        StringBuilder summary = new StringBuilder(OK);
        for (Element m : maps(body, "AcList")) {
            Account a = own(XmlCodec.text(m, "AC_NO"));
            if (a == null) {
                return E_ACCOUNT + " 账号不存在或非本行账号：" + XmlCodec.text(m, "AC_NO");
            }
            XmlCodec.add(XmlCodec.child(list, "Map"), "AC_NO", a.getAccNo(), "ACCT_CCY_CD", a.getCurrency(),
                    "Balance", Ledger.amount(a.getBalance()), "AvailBal", Ledger.amount(a.getAvailableBalance()));
            summary.append(' ').append(a.getAccNo()).append(' ').append(Ledger.amount(a.getBalance()));
        }
        return list.getChildren().isEmpty() ? E_FIELD + " AcList中没有账号" : summary.toString();
    }

    /** 10000001: one page of the account's transactions in the date range. */
    private String detail(Element body, Element out) {
        Account a = own(XmlCodec.text(body, "AC_NO"));
        if (a == null) {
            return E_ACCOUNT + " 账号不存在或非本行账号：" + XmlCodec.text(body, "AC_NO");
        }
        LocalDate begin = Ledger.date(XmlCodec.text(body, "BeginDate"), DAY);
        LocalDate end = Ledger.date(XmlCodec.text(body, "EndDate"), DAY);
        List<Transaction> all = begin == null || end == null || begin.isAfter(end) ? null : ledger.transactions(a.getAccNo(), begin, end);
        List<Transaction> page = all == null ? null : page(all, body);
        if (page == null) {
            return E_FIELD + " 起止日期应为yyyyMMdd且起始日期不晚于结束日期，PageIndex、PageSize应为正整数";
        }
        XmlCodec.add(out, "Size", String.valueOf(page.size()));
        Element list = XmlCodec.child(out, "List");
        for (Transaction t : page) {
            XmlCodec.add(XmlCodec.child(list, "Map"), "REFNBR", t.getSerialNo(), "ETYDAT", t.getDateTime().format(DATE),
                    "ETYTIM", t.getDateTime().format(TIME), "DEBIT_LND_FLG", t.isDebit() ? "0" : "1", "PyAcctNo", a.getAccNo(),
                    "Amount", Ledger.amount(t.getAmount()), "TX_CNTPTY_ACCT_NUM", t.getOppAccNo(),
                    "TXN_CNTPTY_NM", t.getOppAccName(), "ACCT_CCY_CD", t.getCurrency(), "Remark", t.getExplanation(),
                    "Uses1", t.getExplanation());
        }
        return OK + " " + a.getAccNo() + " " + page.size() + " of " + all.size() + " records";
    }

    /** 10000002: one order keyed by the Head's GobalSeq; whatever the ledger makes of it, the bank took it. */
    private String transfer(String gobalSeq, Element body, Element out) {
        if (gobalSeq == null || gobalSeq.isEmpty()) {
            return E_MESSAGE + " 报文格式错误：缺少全局流水号GobalSeq";
        }
        String inFlag = XmlCodec.text(body, "IN_FLG");
        if (!"0".equals(inFlag) && !"1".equals(inFlag)) {
            return E_FIELD + " 行内外标志IN_FLG应为0或1：" + inFlag;
        }
        Payment p;
        try {
            p = ledger.transfer(new TransferOrder(BANK_CODE, "0".equals(inFlag), gobalSeq)
                    .payer(XmlCodec.text(body, "PyAcctNo"), XmlCodec.text(body, "PyAcctNm"))
                    .payee(XmlCodec.text(body, "TX_CNTPTY_ACCT_NUM"), XmlCodec.text(body, "TXN_CNTPTY_NM"),
                            XmlCodec.text(body, "TXN_CNTPTY_INST_ID"))
                    .amount(Ledger.decimal(XmlCodec.text(body, "Amt")), XmlCodec.text(body, "ACCT_CCY_CD")));
        } catch (Ledger.DuplicateSerialException e) {
            return E_DUPLICATE + " 全局流水号重复：" + gobalSeq;
        }
        XmlCodec.add(out, "State", "3");
        return OK + " " + gobalSeq + " " + p.getStatus() + " " + p.getReason();
    }

    /** 10000003: the State of the order. */
    private String state(String gobalSeq, Element out) {
        Payment p = ledger.payment(gobalSeq);
        if (p == null) {
            return E_NOT_FOUND + " 交易不存在：" + gobalSeq;
        }
        String state = p.getStatus() == Payment.Status.SUCCESS ? "0" : p.getStatus() == Payment.Status.FAILED ? "1" : "3";
        XmlCodec.add(out, "State", state, "Msg", p.getReason());
        return OK + " " + gobalSeq + " State " + state + " " + p.getReason();
    }

    @Override
    protected Element message(String code, Element requestHead, String returnCode, String returnMsg) {
        Element root = new Element("Root");
        XmlCodec.add(XmlCodec.child(root, "Head"), "TransCode", code, "E2BjnlNo", XmlCodec.text(requestHead, "GobalSeq"),
                "RetCode", returnCode, "RetMsg", returnMsg);
        XmlCodec.child(root, "Body");
        return root;
    }

    @SuppressWarnings("unchecked")
    private static List<Element> maps(Element body, String list) {
        Element e = body.getChild(list);
        return e == null ? new ArrayList<Element>() : e.getChildren("Map");
    }
}

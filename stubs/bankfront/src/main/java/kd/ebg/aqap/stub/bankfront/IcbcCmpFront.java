// Stand-in for ICBC's cash-management front-end server (028_cmp, "ICBC_CMP"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Plays ICBC's front-end program as 028_cmp's packers and parsers expect it. One HTTP port (any path) takes
 * both services: a POST with {@code Content-Type: INFOSEC_SIGN/1.0} goes to the signing service
 * ({@link InfosecSign}; the bank login's signPort names this same port), any other POST is a transaction:
 * GB18030 text {@code Version=..&TransCode=..&BankCode=102&GroupCIS=..&zipFlag=0|1&ID=..&PackageID=..&Cert=&reqData=..}
 * where reqData is the XML {@code <CMS><eb><pub>..</pub><in>..</in></eb></CMS>}, for the payment
 * transactions (PAYENT, PAYPER, PAYPERCOL, GCOLDIS) the signature of that XML. The answer is {@code reqData=}
 * and the Base64 of the GB18030 XML answer, whose pub echoes the request's and adds RetCode ("0" = done) and
 * RetMsg. Amounts are in fen. With zipFlag=1 the payment and result records travel compressed: in/zip and
 * out/zip hold the Base64 of a zip whose one entry is the rd elements written one after another.
 *
 * <p>Transactions: QACCBAL balances (per rd iRetCode), QHISBAL day-end balances, QHISD statement lines
 * ({@value #PAGE} a page, NextTag = position of the next line), PAYENT / PAYPER / PAYPERCOL batch payments
 * (each rd one ledger transfer; the answer only acknowledges them, Result 0), GCOLDIS allocation between two
 * of this bank's accounts (ColDisFlag 1 member to main account, else main to member), and the result
 * queries QPAYENT (for PAYENT), QPAYPER (for PAYPER and PAYPERCOL), GQCOLDIS (for GCOLDIS) by QryfSeqno.
 * Deposits between a company's current account and its fixed or notice deposit account (same holder, ledger
 * type 定期存款账户 / 通知存款账户), one eb/rd (beside in) each, a ledger transfer acknowledged with Result 0:
 * DQCRSUB PayAccNo to FixAccNo, DQZQSUB FixAccNo to RecAccNo, TZCUCRSUB PayAccNo to NotifyAccNo, TZCUZQSUB
 * NotifyAccNo to RecAccNo; their result queries QDQCRSUB, QDQZQSUB, QTZCUCRSUB, QTZCUZQSUB answer like the
 * payment queries, and QTZMX lists the deposits placed on a notice account (rd: NotifyNo = the bank serial,
 * Amount, OpenDate).
 * Results: 7 done, 6 refused (iRetCode/iRetMsg say why), 9 processing, 0 submitted. Each transaction code is
 * one case of {@code transaction}; a code whose reqData is signed is also listed in {@code SIGNED}.
 *
 * <p>Codes: 0 and B0116 (no records) come from the bank's code, as does B0083 (payee account wrong). This
 * stand-in's own: B0002 bad message or field, B0003 TotalNum/TotalAmt do not match the records, B0005
 * signature missing or not from the signing service, B0011 unknown account or not this bank's, B0084
 * insufficient balance, B0085 other refusal, B0201 instruction package already taken, B0202 no such package,
 * B9999 transaction not supported.
 */
public final class IcbcCmpFront extends HttpFront {

    public static final String NAME = "ICBC_CMP";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "ICBC";
    static final String CHARSET = "GB18030";
    static final int PAGE = 5;

    private static final List<String> SIGNED = Arrays.asList("PAYENT", "PAYPER", "PAYPERCOL", "GCOLDIS",
            "DQCRSUB", "DQZQSUB", "TZCUCRSUB", "TZCUZQSUB");
    private static final Map<String, List<String>> QUERIES = new HashMap<>();
    /** Each deposit transaction's paying and receiving account tags, deposit account type and text. */
    private static final Map<String, String[]> DEPOSITS = new HashMap<>();
    private static final String NOTICE = "通知存款账户";

    static {
        QUERIES.put("QPAYENT", Arrays.asList("PAYENT"));
        QUERIES.put("QPAYPER", Arrays.asList("PAYPER", "PAYPERCOL"));
        QUERIES.put("GQCOLDIS", Arrays.asList("GCOLDIS"));
        DEPOSITS.put("DQCRSUB", new String[]{"PayAccNo", "FixAccNo", "定期存款账户", "活期转定期"});
        DEPOSITS.put("DQZQSUB", new String[]{"FixAccNo", "RecAccNo", "定期存款账户", "定期转活期"});
        DEPOSITS.put("TZCUCRSUB", new String[]{"PayAccNo", "NotifyAccNo", NOTICE, "活期转通知存款"});
        DEPOSITS.put("TZCUZQSUB", new String[]{"NotifyAccNo", "RecAccNo", NOTICE, "通知存款支取"});
        for (String code : DEPOSITS.keySet()) {
            QUERIES.put("Q" + code, Arrays.asList(code));
        }
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSS");

    private IcbcCmpFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static IcbcCmpFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        IcbcCmpFront front = new IcbcCmpFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        if (InfosecSign.isSignRequest(request)) {
            return InfosecSign.sign(request);
        }
        String text = new String(request.body, CHARSET);
        int at = text.startsWith("reqData=") ? 0 : text.indexOf("&reqData=") + 1;
        Map<String, String> head = new HashMap<>();
        for (String param : text.substring(0, at).split("&")) {
            int eq = param.indexOf('=');
            if (eq > 0) {
                head.put(param.substring(0, eq), param.substring(eq + 1));
            }
        }
        String transCode = head.get("TransCode");
        Element pub = new Element("pub");
        try {
            if (at == 0 || transCode == null) {
                throw new Refusal("B0002", "报文格式错误：缺少TransCode或reqData");
            }
            String reqData = text.substring(at + "reqData=".length());
            String xml = reqData;
            if (SIGNED.contains(transCode)) {
                byte[] signed = InfosecSign.open(reqData);
                if (signed == null) {
                    throw new Refusal("B0005", "签名校验失败：" + transCode + "须提交签名服务的签名");
                }
                xml = XmlCodec.decode(signed, null, CHARSET);
            }
            Element eb = parse(xml).getChild("eb");
            Element requestPub = eb == null ? null : eb.getChild("pub");
            Element in = eb == null ? null : eb.getChild("in");
            if (requestPub == null || in == null) {
                throw new Refusal("B0002", "报文格式错误：缺少eb/pub或eb/in");
            }
            pub = (Element) requestPub.clone();
            if (!transCode.equals(pub.getChildTextTrim("TransCode"))) {
                throw new Refusal("B0002", "报文头交易码" + transCode + "与报文交易码不符");
            }
            boolean zip = "1".equals(head.get("zipFlag"));
            Element out = new Element("out");
            String summary = transaction(transCode, pub.getChildTextTrim("fSeqno"), in, out, zip);
            return reply(pub, "0", "交易成功", out, transCode + (zip ? " (zip) " : " ") + summary);
        } catch (Refusal r) {
            return reply(pub, r.code, r.getMessage(), null, transCode + " " + r.code + " " + r.getMessage());
        }
    }

    private String transaction(String transCode, String fSeqno, Element in, Element out, boolean zip)
            throws Refusal, IOException {
        switch (transCode) {
            case "QACCBAL":
                return balances(in, out);
            case "QHISBAL":
                return dayEndBalances(in, out);
            case "QHISD":
                return statement(in, out);
            case "PAYENT":
            case "PAYPER":
            case "PAYPERCOL":
                return pay(transCode, fSeqno, in, out, zip);
            case "GCOLDIS":
                return allocate(fSeqno, in, out);
            case "DQCRSUB":
            case "DQZQSUB":
            case "TZCUCRSUB":
            case "TZCUZQSUB":
                return deposit(transCode, fSeqno, in, out);
            case "QPAYENT":
            case "QPAYPER":
            case "GQCOLDIS":
            case "QDQCRSUB":
            case "QDQZQSUB":
            case "QTZCUCRSUB":
            case "QTZCUZQSUB":
                return results(transCode, in, out, zip);
            case "QTZMX":
                return notices(in, out);
            default:
                throw new Refusal("B9999", "不支持的交易：" + transCode);
        }
    }

    // ------------------------------------------------------------------ QACCBAL, QHISBAL, QHISD

    private String balances(Element in, Element out) throws Refusal {
        List<Element> rds = children(in, "rd");
        if (rds.isEmpty()) {
            throw new Refusal("B0002", "报文格式错误：缺少rd");
        }
        StringBuilder summary = new StringBuilder();
        for (Element rd : rds) {
            Element o = XmlCodec.child(out, "rd");
            String accNo = rd.getChildTextTrim("AccNo");
            XmlCodec.add(o, "iSeqno", rd.getChildTextTrim("iSeqno"));
            XmlCodec.add(o, "AccNo", accNo);
            XmlCodec.add(o, "CurrType", rd.getChildTextTrim("CurrType"));
            try {
                Account a = account(accNo, rd.getChildTextTrim("CurrType"));
                XmlCodec.add(o, "Balance", Ledger.fen(a.getBalance()));
                XmlCodec.add(o, "UsableBalance", Ledger.fen(a.getAvailableBalance()));
                XmlCodec.add(o, "AccBalance", Ledger.fen(balanceAt(a, ledger.now().toLocalDate().minusDays(1))));
                XmlCodec.add(o, "AcctProperty", "0");
                XmlCodec.add(o, "QueryTime", ledger.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                XmlCodec.add(o, "iRetCode", "0");
                XmlCodec.add(o, "iRetMsg", "");
                summary.append(' ').append(accNo).append(' ').append(a.getBalance());
            } catch (Refusal r) {
                XmlCodec.add(o, "iRetCode", r.code);
                XmlCodec.add(o, "iRetMsg", r.getMessage());
                summary.append(' ').append(accNo).append(' ').append(r.code);
            }
        }
        return summary.toString().trim();
    }

    private String dayEndBalances(Element in, Element out) throws Refusal {
        Account a = account(in.getChildTextTrim("AccNo"), in.getChildTextTrim("CurrType"));
        LocalDate begin = day(in, "BeginDate");
        LocalDate end = day(in, "EndDate");
        LocalDate today = ledger.now().toLocalDate();
        if (begin.isAfter(today)) {
            throw new Refusal("B0116", "没有符合条件的记录");
        }
        XmlCodec.add(out, "AccNo", a.getAccNo());
        XmlCodec.add(out, "AccName", a.getName());
        int days = 0;
        for (LocalDate d = begin; !d.isAfter(end) && !d.isAfter(today); d = d.plusDays(1), days++) {
            Element rd = XmlCodec.child(out, "rd");
            XmlCodec.add(rd, "Date", d.toString());
            XmlCodec.add(rd, "Amount", Ledger.fen(balanceAt(a, d)));
        }
        return a.getAccNo() + " " + days + " days";
    }

    private String statement(Element in, Element out) throws Refusal {
        Account a = account(in.getChildTextTrim("AccNo"), in.getChildTextTrim("CurrType"));
        LocalDate begin = day(in, "BeginDate");
        LocalDate end = day(in, "EndDate");
        BigDecimal min = yuan(in.getChildTextTrim("MinAmt"), BigDecimal.ZERO);
        BigDecimal max = yuan(in.getChildTextTrim("MaxAmt"), null);
        List<Transaction> lines = new ArrayList<>();
        for (Transaction t : ledger.transactions(a.getAccNo(), begin, end)) {
            if (t.getAmount().compareTo(min) >= 0 && (max == null || t.getAmount().compareTo(max) <= 0)) {
                lines.add(t);
            }
        }
        if (lines.isEmpty()) {
            throw new Refusal("B0116", "没有符合条件的记录");
        }
        int from = number(in.getChildTextTrim("NextTag"));
        int to = Math.min(from + PAGE, lines.size());
        XmlCodec.add(out, "AccNo", a.getAccNo());
        XmlCodec.add(out, "AccName", a.getName());
        XmlCodec.add(out, "CurrType", in.getChildTextTrim("CurrType"));
        XmlCodec.add(out, "NextTag", to < lines.size() ? String.valueOf(to) : "");
        for (Transaction t : lines.subList(Math.min(from, to), to)) {
            Element rd = XmlCodec.child(out, "rd");
            XmlCodec.add(rd, "Drcrf", t.isDebit() ? "1" : "2");
            XmlCodec.add(rd, "DebitAmount", t.isDebit() ? Ledger.fen(t.getAmount()) : "0");
            XmlCodec.add(rd, "CreditAmount", t.isDebit() ? "0" : Ledger.fen(t.getAmount()));
            XmlCodec.add(rd, "Balance", Ledger.fen(t.getBalanceAfter()));
            XmlCodec.add(rd, "RecipAccNo", t.getOppAccNo());
            XmlCodec.add(rd, "RecipName", t.getOppAccName());
            XmlCodec.add(rd, "RecipBkName", t.getOppBankName());
            XmlCodec.add(rd, "Summary", t.getExplanation().isEmpty() ? "转账" : t.getExplanation());
            XmlCodec.add(rd, "PostScript", t.getExplanation());
            XmlCodec.add(rd, "Ref", t.getReference());
            XmlCodec.add(rd, "Date", t.getDateTime().format(DAY));
            XmlCodec.add(rd, "Time", t.getDateTime().format(STAMP));
            XmlCodec.add(rd, "OnlySequence", t.getSerialNo() + (t.isDebit() ? "D" : "C"));
            XmlCodec.add(rd, "VouhNo", t.getSerialNo());
        }
        return a.getAccNo() + " lines " + from + "-" + to + " of " + lines.size();
    }

    // ------------------------------------------------------------------ PAYENT, PAYPER, PAYPERCOL, GCOLDIS

    private String pay(String transCode, String fSeqno, Element in, Element out, boolean zip)
            throws Refusal, IOException {
        List<Element> rds = zip ? unzip(in.getChildTextTrim("zip")) : children(in, "rd");
        if (Ledger.isBlank(fSeqno) || rds.isEmpty()) {
            throw new Refusal("B0002", "报文格式错误：缺少fSeqno或rd");
        }
        if ("PAYPERCOL".equals(transCode) && Ledger.isBlank(in.getChildTextTrim("BusType"))) {
            throw new Refusal("B0002", "业务种类BusType不能为空");
        }
        BigDecimal total = BigDecimal.ZERO;
        for (Element rd : rds) {
            BigDecimal amount = yuan(rd.getChildTextTrim("PayAmt"), null);
            total = total.add(amount == null ? BigDecimal.ZERO : amount);
        }
        if (!String.valueOf(rds.size()).equals(in.getChildTextTrim("TotalNum"))
                || total.compareTo(yuan(in.getChildTextTrim("TotalAmt"), BigDecimal.ONE.negate())) != 0) {
            throw new Refusal("B0003", "总笔数或总金额与明细不符");
        }
        if (ledger.payments().stream().anyMatch(p -> p.getClientSerial().startsWith(transCode + ":" + fSeqno + ":"))) {
            throw new Refusal("B0201", "指令包序列号重复：" + fSeqno);
        }
        List<Element> answers = new ArrayList<>();
        StringBuilder summary = new StringBuilder(fSeqno);
        for (Element rd : rds) {
            boolean sameBank = "1".equals(rd.getChildTextTrim("SysIOFlg"));
            Payment p = transfer(new TransferOrder(BANK_CODE, sameBank,
                    transCode + ":" + fSeqno + ":" + rd.getChildTextTrim("iSeqno"))
                    .payer(rd.getChildTextTrim("PayAccNo"), rd.getChildTextTrim("PayAccNameCN"))
                    .payee(rd.getChildTextTrim("RecAccNo"), rd.getChildTextTrim("RecAccNameCN"),
                            sameBank ? null : rd.getChildTextTrim("RecBankNo"))
                    .amount(yuan(rd.getChildTextTrim("PayAmt"), null), rd.getChildTextTrim("CurrType"))
                    .text(firstNonBlank(rd.getChildTextTrim("PostScript"), rd.getChildTextTrim("Summary")),
                            rd.getChildTextTrim("Ref")));
            Element a = new Element("rd");
            XmlCodec.add(a, "iSeqno", rd.getChildTextTrim("iSeqno"));
            XmlCodec.add(a, "iRetCode", "0");
            XmlCodec.add(a, "iRetMsg", "指令已提交");
            XmlCodec.add(a, "Result", "0");
            answers.add(a);
            summary.append(' ').append(rd.getChildTextTrim("iSeqno")).append(' ').append(p.getStatus())
                    .append(p.getReason().isEmpty() ? "" : " " + p.getReason());
        }
        XmlCodec.add(out, "OnlBatF", in.getChildTextTrim("OnlBatF"));
        XmlCodec.add(out, "TotalNum", String.valueOf(rds.size()));
        records(out, answers, zip);
        return summary.toString();
    }

    private String allocate(String fSeqno, Element in, Element out) throws Refusal {
        if (Ledger.isBlank(fSeqno) || Ledger.isBlank(in.getChildTextTrim("AgreeNo"))) {
            throw new Refusal("B0002", "报文格式错误：缺少fSeqno或协议号AgreeNo");
        }
        String main = in.getChildTextTrim("AccNo");
        String member = in.getChildTextTrim("MemberAccNo");
        boolean up = "1".equals(in.getChildTextTrim("ColDisFlag"));
        Payment p = transfer(new TransferOrder(BANK_CODE, true, "GCOLDIS:" + fSeqno + ":1")
                .payer(up ? member : main, null).payee(up ? main : member, null, null)
                .amount(yuan(in.getChildTextTrim("ColDisAmt"), null), in.getChildTextTrim("CurrType"))
                .text(up ? "资金上划" : "资金下拨", ""));
        XmlCodec.add(out, "AccNo", main);
        XmlCodec.add(out, "MemberAccNo", member);
        XmlCodec.add(out, "Result", "0");
        return fSeqno + " taken (" + p.getStatus() + ")";
    }

    // ------------------------------------------------------------------ DQCRSUB, DQZQSUB, TZCUCRSUB, TZCUZQSUB, QTZMX

    private String deposit(String transCode, String fSeqno, Element in, Element out) throws Refusal {
        String[] d = DEPOSITS.get(transCode);
        Element rd = in.getParentElement().getChild("rd");
        if (Ledger.isBlank(fSeqno) || rd == null) {
            throw new Refusal("B0002", "报文格式错误：缺少fSeqno或rd");
        }
        BigDecimal amount = yuan(rd.getChildTextTrim("PayAmt"), null);
        if (amount == null || amount.compareTo(yuan(in.getChildTextTrim("TotalAmt"), BigDecimal.ONE.negate())) != 0) {
            throw new Refusal("B0003", "总金额与明细不符");
        }
        Account from = account(rd.getChildTextTrim(d[0]), null);
        Account to = account(rd.getChildTextTrim(d[1]), null);
        if (!d[2].equals((d[0].equals("PayAccNo") ? to : from).getType()) || !from.getName().equals(to.getName())) {
            throw new Refusal("B0011", "不是同一客户的活期账户和" + d[2] + "：" + from.getAccNo() + "，" + to.getAccNo());
        }
        String iSeqno = rd.getChildTextTrim("iSeqno");
        Payment p = transfer(new TransferOrder(BANK_CODE, true, transCode + ":" + fSeqno + ":" + iSeqno)
                .payer(from.getAccNo(), rd.getChildTextTrim(d[0].replace("AccNo", "AccNameCN")))
                .payee(to.getAccNo(), rd.getChildTextTrim(d[1].replace("AccNo", "AccNameCN")), null)
                .amount(amount, rd.getChildTextTrim("CurrType")).text(d[3], ""));
        Element a = XmlCodec.child(out, "rd");
        XmlCodec.add(a, "iSeqno", iSeqno);
        XmlCodec.add(a, "iRetCode", "0");
        XmlCodec.add(a, "iRetMsg", "指令已提交");
        XmlCodec.add(a, "Result", "0");
        return fSeqno + " " + iSeqno + " " + p.getStatus() + (p.getReason().isEmpty() ? "" : " " + p.getReason());
    }

    private String notices(Element in, Element out) throws Refusal {
        Account a = account(in.getChildTextTrim("AccNo"), in.getChildTextTrim("CurrType"));
        if (!NOTICE.equals(a.getType())) {
            throw new Refusal("B0011", "非通知存款账户：" + a.getAccNo());
        }
        int n = 0;
        for (Transaction t : ledger.transactions(a.getAccNo())) {
            if (!t.isDebit()) {
                Element rd = XmlCodec.child(out, "rd");
                XmlCodec.add(rd, "NotifyNo", t.getSerialNo());
                XmlCodec.add(rd, "Amount", Ledger.fen(t.getAmount()));
                XmlCodec.add(rd, "OpenDate", t.getDateTime().format(DAY));
                n++;
            }
        }
        if (n == 0) {
            throw new Refusal("B0116", "没有符合条件的记录");
        }
        return a.getAccNo() + " " + n + " deposits";
    }

    private Payment transfer(TransferOrder order) throws Refusal {
        try {
            return ledger.transfer(order);
        } catch (Ledger.DuplicateSerialException e) {
            throw new Refusal("B0201", "指令重复：" + order.clientSerial);
        }
    }

    // ------------------------------------------------------------------ QPAYENT, QPAYPER, GQCOLDIS

    private String results(String transCode, Element in, Element out, boolean zip) throws Refusal, IOException {
        String fSeqno = in.getChildTextTrim("QryfSeqno");
        List<Payment> found = new ArrayList<>();
        for (Payment p : ledger.payments()) {
            for (String payCode : QUERIES.get(transCode)) {
                if (!Ledger.isBlank(fSeqno) && p.getClientSerial().startsWith(payCode + ":" + fSeqno + ":")) {
                    found.add(p);
                }
            }
        }
        if (found.isEmpty()) {
            throw new Refusal("B0202", "指令包不存在：" + fSeqno);
        }
        XmlCodec.add(out, "QryfSeqno", fSeqno);
        StringBuilder summary = new StringBuilder(fSeqno);
        List<Element> answers = new ArrayList<>();
        for (Payment p : found) {
            Element rd = "GQCOLDIS".equals(transCode) ? out : new Element("rd");
            String serial = p.getClientSerial();
            XmlCodec.add(rd, "QryiSeqno", serial.substring(serial.lastIndexOf(':') + 1));
            XmlCodec.add(rd, "iRetCode", p.getStatus() == Payment.Status.FAILED ? failureCode(p.getFailure()) : "0");
            XmlCodec.add(rd, "iRetMsg", p.getStatus() == Payment.Status.FAILED ? p.getReason() : "");
            String result = p.getStatus() == Payment.Status.SUCCESS ? "7" : p.getStatus() == Payment.Status.FAILED ? "6" : "9";
            XmlCodec.add(rd, "Result", result);
            XmlCodec.add(rd, "PayAccNo", p.getPayerAccNo());
            XmlCodec.add(rd, "RecAccNo", p.getPayeeAccNo());
            XmlCodec.add(rd, "PayAmt", p.getAmount() == null ? "" : Ledger.fen(p.getAmount()));
            answers.add(rd);
            summary.append(' ').append(rd.getChildText("QryiSeqno")).append(" Result=").append(result)
                    .append(p.getReason().isEmpty() ? "" : " " + p.getReason());
        }
        if (!"GQCOLDIS".equals(transCode)) {
            records(out, answers, zip);
        }
        return summary.toString();
    }

    static String failureCode(Payment.Failure f) {
        switch (f) {
            case UNKNOWN_PAYER:
                return "B0011";
            case UNKNOWN_PAYEE:
            case PAYEE_NOT_SAME_BANK:
            case PAYEE_IS_SAME_BANK:
            case PAYEE_NAME_MISMATCH:
            case PAYEE_BANK_MISMATCH:
                return "B0083";
            case INSUFFICIENT_FUNDS:
                return "B0084";
            default:
                return "B0085";
        }
    }

    // ------------------------------------------------------------------ helpers

    private Reply reply(Element pub, String code, String msg, Element out, String summary) throws IOException {
        pub.detach();
        pub.removeChild("RetCode");
        pub.removeChild("RetMsg");
        XmlCodec.add(pub, "RetCode", code);
        XmlCodec.add(pub, "RetMsg", msg);
        if (pub.getChild("fSeqno") == null) {
            XmlCodec.add(pub, "fSeqno", "");
        }
        Element cms = new Element("CMS");
        Element eb = XmlCodec.child(cms, "eb");
        eb.addContent(pub);
        if (out != null) {
            eb.addContent(out);
        }
        byte[] body = ("reqData=" + Base64.getEncoder().encodeToString(XmlCodec.encode(cms, CHARSET))).getBytes(CHARSET);
        return new Reply(200, "text/plain; charset=" + CHARSET, body, summary);
    }

    /** The records under out, or compressed into out/zip. */
    private static void records(Element out, List<Element> rds, boolean zip) throws IOException {
        if (!zip) {
            for (Element rd : rds) {
                out.addContent(rd);
            }
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Element rd : rds) {
            text.append(new String(XmlCodec.encode(rd, CHARSET), CHARSET).replaceFirst("^<\\?xml[^>]*\\?>", "").trim());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(bytes)) {
            zipOut.putNextEntry(new ZipEntry("data"));
            zipOut.write(text.toString().getBytes(CHARSET));
            zipOut.closeEntry();
        }
        XmlCodec.add(out, "zip", Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    private static List<Element> unzip(String zip) throws Refusal {
        if (Ledger.isBlank(zip)) {
            throw new Refusal("B0002", "报文格式错误：zipFlag=1时须有in/zip");
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(zip)))) {
            if (in.getNextEntry() == null) {
                throw new Refusal("B0002", "zip中没有内容");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            return children(parse("<zip>" + new String(bytes.toByteArray(), CHARSET) + "</zip>"), "rd");
        } catch (IOException | IllegalArgumentException e) {
            throw new Refusal("B0002", "zip内容无法解压：" + e.getMessage());
        }
    }

    private static Element parse(String xml) throws Refusal {
        try {
            return XmlCodec.parse(xml);
        } catch (Exception e) {
            throw new Refusal("B0002", "报文格式错误：" + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Element> children(Element parent, String name) {
        return new ArrayList<>(parent.getChildren(name));
    }

    /** This bank's account in the given currency (empty = any). */
    private Account account(String accNo, String currency) throws Refusal {
        Account a = Refusal.own(ledger, BANK_CODE, accNo);
        if (a == null) {
            throw new Refusal("B0011", "账号不存在或非本行账号：" + accNo);
        }
        if (!Ledger.isBlank(currency) && !Ledger.sameCurrency(currency, a.getCurrency())) {
            throw new Refusal("B0002", "币种" + currency + "与账户币种不符");
        }
        return a;
    }

    /** The account's balance at the end of the day, worked back from its statement. */
    private BigDecimal balanceAt(Account a, LocalDate day) {
        List<Transaction> all = ledger.transactions(a.getAccNo());
        BigDecimal balance = a.getBalance();
        if (!all.isEmpty()) {
            Transaction first = all.get(0);
            balance = first.isDebit() ? first.getBalanceAfter().add(first.getAmount())
                    : first.getBalanceAfter().subtract(first.getAmount());
        }
        for (Transaction t : all) {
            if (!t.getDateTime().toLocalDate().isAfter(day)) {
                balance = t.getBalanceAfter();
            }
        }
        return balance;
    }

    private static LocalDate day(Element in, String name) throws Refusal {
        try {
            return LocalDate.parse(String.valueOf(in.getChildTextTrim(name)), DAY);
        } catch (DateTimeParseException e) {
            throw new Refusal("B0002", name + "日期格式错误，应为yyyyMMdd");
        }
    }

    /** Fen text as yuan; {@code absent} when empty; B0002 when not a whole number. */
    private static BigDecimal yuan(String fen, BigDecimal absent) throws Refusal {
        if (Ledger.isBlank(fen)) {
            return absent;
        }
        try {
            return new BigDecimal(new java.math.BigInteger(fen.trim()), 2);
        } catch (NumberFormatException e) {
            throw new Refusal("B0002", "金额格式错误：" + fen);
        }
    }

    private static int number(String tag) throws Refusal {
        try {
            return Ledger.isBlank(tag) ? 0 : Integer.parseInt(tag.trim());
        } catch (NumberFormatException e) {
            throw new Refusal("B0002", "NextTag错误：" + tag);
        }
    }

    private static String firstNonBlank(String a, String b) {
        return Ledger.isBlank(a) ? b : a;
    }
}

// Stand-in for China Merchants Bank's front-end server (013_dc, "CMB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.children;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays China Merchants Bank's enterprise direct-connect front-end as 013_dc's packers and parsers
 * expect it: HTTP POST (any path) of a GBK XML {@code <CMBSDKPGK><INFO><FUNNAM>..</FUNNAM><DATTYP>2</DATTYP>
 * <LGNNAM>..</LGNNAM></INFO>records..</CMBSDKPGK>}; the answer is a {@code CMBSDKPGK} whose INFO carries
 * RETCOD and ERRMSG, followed by the function's answer records.
 *
 * <p>Functions (FUNNAM): balance GetAccInfo, NTQADINF; history balance SDKNTQABINF; cash pool history
 * balance SDKNTCACHST; detail GetTransInfo; cash pool detail SDKNTCASTDT (today), SDKNTCASTRS (range);
 * transfers Payment, DCPAYMNT, NTOPRAGP and their status NTQRYSTY, NTSTLINF, NTAGPLST; agent batches
 * AgentRequest, NTAGCAPY, NTAGCSAL and their status GetAgentInfo, then GetAgentDetail or NTAGDINF by the
 * batch's REQNBR; cash pool transfer NTLLMBRP (no status query: its answer is final).
 *
 * <p>Codes: RETCOD 0 success; -2 refused (unknown account or pool agreement, bad dates or amounts, totals
 * not matching the records, empty or repeated reference, failed NTLLMBRP transfer); -9 unreadable message
 * or unknown FUNNAM. Only 0 comes from the bank's code (which reads -2..-8 as a sure failure); -2 and -9
 * are this stand-in's choice, as is NTQADINF's per-account ERRCOD ACC0001 (SUC0000 is the bank's).
 * A transfer is accepted with REQSTS BNK and reported later as FIN with RTNFLG S or F; one whose payer is
 * not this bank's account is refused at once (FIN/F). Batch records: STSCOD S/F/I (GetAgentDetail),
 * S/E/I (NTAGDINF). CCYNBR "10" (the bank's renminbi code) is read as CNY.
 *
 * <p>Cash pool: a ledger account of this bank whose type is {@code <CRSCOD>/<CRPSEQ>} is subsidiary CRPSEQ
 * of pool agreement CRSCOD; subsidiary 000 is the pool's head account (NTLLMBRP STP moves money up to it,
 * PTS down from it).
 */
public final class CmbDcFront extends HttpFront {

    public static final String NAME = "CMB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "CMB";
    static final String CHARSET = "GBK";

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    /** Agent batches by "Y" + YURREF and by "R" + REQNBR. */
    private final Map<String, Batch> batches = new ConcurrentHashMap<>();

    /** An agent batch as received: its records and the ledger order of each record. */
    private static final class Batch {
        final String yurref;
        final String reqnbr;
        final String buscod;
        final LocalDate date;
        final List<Element> rows;
        final List<String> serials = new ArrayList<>();

        Batch(String yurref, String reqnbr, String buscod, LocalDate date, List<Element> rows) {
            this.yurref = yurref;
            this.reqnbr = reqnbr;
            this.buscod = buscod;
            this.date = date;
            this.rows = rows;
        }
    }

    private CmbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static CmbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        CmbDcFront front = new CmbDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        Element in;
        try {
            in = XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, CHARSET));
        } catch (Exception e) {
            return reply(answer(null, "-9", "报文格式错误：" + e.getMessage()), "unreadable XML");
        }
        String fun = XmlCodec.text(in.getChild("INFO"), "FUNNAM");
        Element out = answer(fun, "0", "");
        try {
            String summary = "CMBSDKPGK".equals(in.getName()) && fun != null ? dispatch(fun, in, out) : null;
            if (summary == null) {
                return reply(answer(fun, "-9", "不支持的函数：" + fun), "unsupported " + fun);
            }
            return reply(out, fun + summary);
        } catch (Refusal e) {
            return reply(answer(fun, "-2", e.getMessage()), fun + " -2 " + e.getMessage());
        }
    }

    private String dispatch(String fun, Element in, Element out) throws Refusal {
        switch (fun) {
            case "GetAccInfo":
            case "NTQADINF":
                return balance("GetAccInfo".equals(fun), in, out);
            case "SDKNTQABINF":
                return hisBalance(in.getChild("NTQABINFY"), out);
            case "SDKNTCACHST":
                return poolHisBalance(in.getChild("NTAUBLSTY"), out);
            case "GetTransInfo":
                return detail(in.getChild("SDKTSINFX"), out);
            case "SDKNTCASTDT":
            case "SDKNTCASTRS":
                return poolDetail("SDKNTCASTDT".equals(fun), in.getChild("NTTRXSTRY"), out);
            case "Payment":
                return transfers(in, "SDKPAYDTX", "NTQPAYRQZ", out);
            case "DCPAYMNT":
                return transfers(in, "DCOPDPAYX", "NTQPAYRQZ", out);
            case "NTOPRAGP":
                return transfers(in, "NTOPRAGPX1", "NTAGPRTNZ", out);
            case "NTQRYSTY":
            case "NTSTLINF":
            case "NTAGPLST":
                return transferStatus(fun, in, out);
            case "AgentRequest":
            case "NTAGCAPY":
            case "NTAGCSAL":
                return batch(fun, in);
            case "GetAgentInfo":
                return batchInfo(in.getChild("SDKATSQYX"), out);
            case "GetAgentDetail":
            case "NTAGDINF":
                return batchDetail("GetAgentDetail".equals(fun), in, out);
            case "NTLLMBRP":
                return poolTransfer(in.getChild("NTLLMBRPX"));
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ balances and details

    /** GetAccInfo (an unknown account refuses the request) or NTQADINF (per-account ERRCOD). */
    private String balance(boolean getAccInfo, Element in, Element out) throws Refusal {
        StringBuilder summary = new StringBuilder();
        for (Element x : children(in, getAccInfo ? "SDKACINFX" : "NTQADINFX")) {
            String accNo = XmlCodec.text(x, "ACCNBR");
            Account a = getAccInfo ? account(accNo) : own(accNo);
            Element z = rec(out, getAccInfo ? "NTQACINFZ" : "NTQADINFZ", "ACCNBR", accNo);
            if (a == null) {
                add(z, "ERRCOD", "ACC0001", "ERRTXT", "账号不存在或非本行账号：" + accNo);
                summary.append(' ').append(accNo).append(" ACC0001");
                continue;
            }
            add(z, "CCYNBR", a.getCurrency(), "ONLBLV", amount(a.getBalance()), "AVLBLV", amount(a.getAvailableBalance()),
                    "ACCBLV", amount(closing(a, ledger.now().toLocalDate().minusDays(1))),
                    "ERRCOD", getAccInfo ? null : "SUC0000");
            summary.append(' ').append(accNo).append(' ').append(amount(a.getBalance()));
        }
        return summary.toString();
    }

    /** SDKNTQABINF: the account's closing balance of each day of the range (up to today). */
    private String hisBalance(Element y, Element out) throws Refusal {
        Account a = account(XmlCodec.text(y, "ACCNBR"));
        List<LocalDate> days = days(range(y, "BGNDAT", "ENDDAT"));
        for (LocalDate d : days) {
            rec(out, "NTQABINFZ", "ACCNBR", a.getAccNo(), "TRSDAT", d.format(DAY), "BALAMT", amount(closing(a, d)),
                    "CCYNBR", a.getCurrency());
        }
        return " " + a.getAccNo() + " " + days.size() + " days";
    }

    /** SDKNTCACHST: the pool subsidiary's closing balance of each day of the range (up to today). */
    private String poolHisBalance(Element y, Element out) throws Refusal {
        String crscod = XmlCodec.text(y, "CRSCOD");
        String crpseq = XmlCodec.text(y, "CRPSEQ");
        Account a = pool(crscod, crpseq);
        List<LocalDate> days = days(range(y, "BEGDAT", "ENDDAT"));
        for (LocalDate d : days) {
            rec(out, "NTAUBLSTZ", "CRSCOD", crscod, "CRPSEQ", crpseq, "LMTDAT", d.format(DAY), "LMTAMT", amount(closing(a, d)));
        }
        return " " + a.getAccNo() + " " + days.size() + " days";
    }

    /** GetTransInfo: the account's transactions in the range. */
    private String detail(Element x, Element out) throws Refusal {
        Account a = account(XmlCodec.text(x, "ACCNBR"));
        LocalDate[] r = range(x, "BGNDAT", "ENDDAT");
        List<Transaction> found = ledger.transactions(a.getAccNo(), r[0], r[1]);
        for (Transaction t : found) {
            String amt = amount(t.getAmount());
            rec(out, "NTQTSINFZ", "ETYDAT", t.getDateTime().format(DAY), "ETYTIM", t.getDateTime().format(TIME),
                    "TRSAMTD", t.isDebit() ? amt : null, "TRSAMTC", t.isDebit() ? null : amt, "AMTCDR", t.isDebit() ? "D" : "C",
                    "TRSBLV", amount(t.getBalanceAfter()), "REFNBR", t.getSerialNo(), "YURREF", t.getReference(),
                    "NARYUR", t.getExplanation(), "NUSAGE", t.getExplanation(), "RPYACC", t.getOppAccNo(),
                    "RPYNAM", t.getOppAccName(), "RPYBNK", t.getOppBankName());
        }
        return " " + a.getAccNo() + " " + found.size() + " records";
    }

    /** SDKNTCASTDT (today) or SDKNTCASTRS (BEGDAT..ENDDAT): a pool subsidiary's transactions. */
    private String poolDetail(boolean today, Element y, Element out) throws Refusal {
        Account a = account(XmlCodec.text(y, "EACNBR"));
        String crscod = XmlCodec.text(y, "CRSCOD");
        String crpseq = XmlCodec.text(y, "CRPSEQ");
        if (!(crscod + "/" + crpseq).equals(a.getType())) {
            throw new Refusal("账号" + a.getAccNo() + "不属于现金池协议" + crscod + "/" + crpseq);
        }
        LocalDate now = ledger.now().toLocalDate();
        LocalDate[] r = today ? new LocalDate[]{now, now} : range(y, "BEGDAT", "ENDDAT");
        List<Transaction> found = ledger.transactions(a.getAccNo(), r[0], r[1]);
        for (Transaction t : found) {
            rec(out, "NTTRXSTRZ", "EACNBR", a.getAccNo(), "CRSCOD", crscod, "CRPSEQ", crpseq, "CCYNBR", a.getCurrency(),
                    "ETYDAT", t.getDateTime().format(DAY), "ETYTIM", t.getDateTime().format(TIME),
                    "LGRDAT", t.getDateTime().format(DAY), "TRXNBR", t.getSerialNo(), "TRXAMT", amount(t.getAmount()),
                    "BOKDIR", t.isDebit() ? "D" : "C", "AVLAMT", amount(t.getBalanceAfter()), "RPYACC", t.getOppAccNo(),
                    "RPYNAM", t.getOppAccName(), "RPYBNK", t.getOppBankName(), "TRXTXT", t.getExplanation());
        }
        return " " + a.getAccNo() + " " + found.size() + " records";
    }

    // ------------------------------------------------------------------ transfers

    /**
     * Payment, DCPAYMNT, NTOPRAGP: one order per record, keyed by its YURREF. Same-bank is the record's
     * BNKFLG, else internal transfer N02020, else whether the payee is this bank's account.
     */
    private String transfers(Element in, String recordTag, String answerTag, Element out) throws Refusal {
        String buscod = XmlCodec.text(in.getChild("SDKPAYRQX"), "BUSCOD");
        StringBuilder summary = new StringBuilder();
        for (Element d : children(in, recordTag)) {
            String yurref = XmlCodec.text(d, "YURREF");
            String payee = XmlCodec.text(d, "CRTACC");
            String flag = XmlCodec.text(d, "BNKFLG");
            boolean sameBank = flag != null ? "Y".equals(flag) : "N02020".equals(buscod) || own(payee) != null;
            Payment p = transfer(new TransferOrder(BANK_CODE, sameBank, yurref)
                    .payer(XmlCodec.text(d, "DBTACC"), null)
                    .payee(payee, XmlCodec.text(d, "CRTNAM"), XmlCodec.text(d, "BRDNBR"))
                    .amount(decimal(XmlCodec.text(d, "TRSAMT")), currency(XmlCodec.text(d, "CCYNBR")))
                    .text(XmlCodec.text(d, "NUSAGE"), yurref));
            boolean refused = p.getFailure() == Payment.Failure.UNKNOWN_PAYER;
            rec(out, answerTag, "REQNBR", p.getBankSerial(), "YURREF", yurref, "REQSTS", refused ? "FIN" : "BNK",
                    "RTNFLG", refused ? "F" : "", "ERRCOD", refused ? "-2" : "", "ERRTXT", refused ? p.getReason() : "");
            summary.append(' ').append(yurref).append(' ').append(p.getStatus()).append(' ').append(p.getReason());
        }
        return summary.toString();
    }

    /** NTQRYSTY (by YURREF), NTSTLINF (by REQNBR), NTAGPLST (by YURREF, or every transfer in the range). */
    private String transferStatus(String fun, Element in, Element out) throws Refusal {
        List<Payment> found = new ArrayList<>();
        if ("NTSTLINF".equals(fun)) {
            for (Element x : children(in, "NTSTLINFX")) {
                for (Payment p : ledger.payments()) {
                    if (p.getBankSerial().equals(XmlCodec.text(x, "REQNBR"))) {
                        found.add(p);
                    }
                }
            }
        } else {
            Element x = in.getChild("NTQRYSTY".equals(fun) ? "NTQRYSTYX" : "NTAGPLSTX1");
            LocalDate[] r = range(x, "BGNDAT", "ENDDAT");
            String yurref = XmlCodec.text(x, "YURREF");
            for (Payment p : ledger.payments()) {
                boolean wanted = yurref == null ? own(p.getPayerAccNo()) != null : yurref.equals(p.getClientSerial());
                if (wanted && within(p.getDateTime().toLocalDate(), r)) {
                    found.add(p);
                }
            }
        }
        String tag = "NTSTLINF".equals(fun) ? "NTQPAYQYZ" : "NTQRYSTY".equals(fun) ? "NTSTLLSTZ" : "NTAGPLSTZ1";
        StringBuilder summary = new StringBuilder();
        for (Payment p : found) {
            String[] s = state(p);
            rec(out, tag, "YURREF", p.getClientSerial(), "REQNBR", p.getBankSerial(), "REQSTS", s[0], "RTNFLG", s[1],
                    "RTNNAR", p.getReason());
            summary.append(' ').append(p.getClientSerial()).append(' ').append(s[0]).append('/').append(s[1]);
        }
        return found.isEmpty() ? " no records" : summary.toString();
    }

    /** NTLLMBRP: STP moves TRXAMT from subsidiary CRPSEQ up to the pool's head account, PTS down. */
    private String poolTransfer(Element x) throws Refusal {
        String crscod = XmlCodec.text(x, "CRSCOD");
        String direction = XmlCodec.text(x, "BRPDRT");
        Account head = pool(crscod, "000");
        Account sub = pool(crscod, XmlCodec.text(x, "CRPSEQ"));
        if (!"STP".equals(direction) && !"PTS".equals(direction)) {
            throw new Refusal("划拨方向错误：" + direction);
        }
        boolean up = "STP".equals(direction);
        Payment p = transfer(new TransferOrder(BANK_CODE, true, "NTLLMBRP" + ledger.nextSerial())
                .payer((up ? sub : head).getAccNo(), null).payee((up ? head : sub).getAccNo(), null, null)
                .amount(decimal(XmlCodec.text(x, "TRXAMT")), null).text(up ? "资金上划" : "资金下拨", ""));
        if (p.getStatus() == Payment.Status.FAILED) {
            throw new Refusal(p.getReason());
        }
        return " " + direction + " " + p.getPayerAccNo() + " -> " + p.getPayeeAccNo() + " " + amount(p.getAmount());
    }

    // ------------------------------------------------------------------ agent batches

    /**
     * AgentRequest (N03010 salary, N03020 agent pay, N03030 collection: the records pay the DBTACC
     * account), NTAGCAPY and NTAGCSAL: one order per record; the answer is INFO only.
     */
    private String batch(String fun, Element in) throws Refusal {
        boolean agent = "AgentRequest".equals(fun);
        Element h = in.getChild(agent ? "SDKATSRQX" : "NTAGCAGCX1");
        List<Element> rows = children(in, agent ? "SDKATDRQX" : "NTAGCDTLY1");
        String buscod = agent ? XmlCodec.text(h, "BUSCOD") : "NTAGCSAL".equals(fun) ? "N03010" : "N03020";
        String yurref = XmlCodec.text(h, "YURREF");
        Account own = account(XmlCodec.text(h, agent ? "DBTACC" : "ACCNBR"));
        if (yurref == null || yurref.isEmpty() || batches.containsKey("Y" + yurref)) {
            throw new Refusal("业务参考号为空或重复：" + yurref);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Element r : rows) {
            BigDecimal amt = decimal(XmlCodec.text(r, "TRSAMT"));
            if (amt == null) {
                throw new Refusal("金额格式错误：" + XmlCodec.text(r, "TRSAMT"));
            }
            sum = sum.add(amt);
        }
        BigDecimal total = decimal(XmlCodec.text(h, agent ? "SUM" : "TTLAMT"));
        if (rows.isEmpty() || total == null || total.compareTo(sum) != 0
                || !String.valueOf(rows.size()).equals(XmlCodec.text(h, agent ? "TOTAL" : "TTLCNT"))) {
            throw new Refusal("合计金额或笔数与明细不符");
        }
        boolean collect = "N03030".equals(buscod);
        Batch b = new Batch(yurref, ledger.nextSerial(), buscod, ledger.now().toLocalDate(), rows);
        for (int i = 0; i < rows.size(); i++) {
            Element r = rows.get(i);
            String acc = XmlCodec.text(r, "ACCNBR");
            String name = XmlCodec.text(r, agent ? "CLTNAM" : "ACCNAM");
            boolean sameBank = "Y".equals(XmlCodec.text(r, "BNKFLG"));
            Account other = ledger.account(acc);
            TransferOrder o = new TransferOrder(collect && !sameBank && other != null ? other.getBankCode() : BANK_CODE,
                    sameBank, yurref + "-" + (i + 1))
                    .amount(decimal(XmlCodec.text(r, "TRSAMT")), currency(XmlCodec.text(h, "CCYNBR")))
                    .text(XmlCodec.text(r, "TRSDSP"), yurref);
            b.serials.add(transfer(collect ? o.payer(acc, name).payee(own.getAccNo(), null, null)
                    : o.payer(own.getAccNo(), null).payee(acc, name, null)).getClientSerial());
        }
        batches.put("Y" + yurref, b);
        batches.put("R" + b.reqnbr, b);
        return " " + buscod + " " + yurref + " REQNBR " + b.reqnbr + " " + rows.size() + " records";
    }

    /** GetAgentInfo: the batch of the YURREF (FIN/S once every record is settled, else BNK). */
    private String batchInfo(Element x, Element out) throws Refusal {
        LocalDate[] r = range(x, "BGNDAT", "ENDDAT");
        Batch b = batches.get("Y" + XmlCodec.text(x, "YURREF"));
        if (b == null || !b.buscod.equals(XmlCodec.text(x, "BUSCOD")) || !within(b.date, r)) {
            return " no records";
        }
        boolean done = true;
        for (String serial : b.serials) {
            done &= ledger.payment(serial).getStatus() != Payment.Status.PROCESSING;
        }
        rec(out, "NTAGCINQZ", "YURREF", b.yurref, "REQNBR", b.reqnbr, "BUSCOD", b.buscod, "REQSTA", done ? "FIN" : "BNK",
                "RTNFLG", done ? "S" : "", "ERRCOD", "SUC0000", "ERRDSP", "");
        return " " + b.yurref + " REQNBR " + b.reqnbr + (done ? " FIN/S" : " BNK");
    }

    /** GetAgentDetail / NTAGDINF: each record of the REQNBR's batch as sent, with its state. */
    private String batchDetail(boolean agent, Element in, Element out) throws Refusal {
        String reqnbr = XmlCodec.text(in.getChild(agent ? "SDKATDQYX" : "NTAGDINFX"), "REQNBR");
        Batch b = batches.get("R" + reqnbr);
        if (b == null) {
            throw new Refusal("流程实例号不存在：" + reqnbr);
        }
        StringBuilder summary = new StringBuilder(" " + reqnbr);
        for (int i = 0; i < b.rows.size(); i++) {
            Payment p = ledger.payment(b.serials.get(i));
            String sts = p.getStatus() == Payment.Status.SUCCESS ? "S"
                    : p.getStatus() == Payment.Status.PROCESSING ? "I" : agent ? "F" : "E";
            Element z = (Element) b.rows.get(i).clone();
            out.addContent(add(z.setName(agent ? "NTQATDQYZ" : "NTAGCDTLY1"), "STSCOD", sts, "ERRDSP", p.getReason()));
            summary.append(' ').append(sts);
        }
        return summary.toString();
    }

    // ------------------------------------------------------------------ helpers

    /** CMBSDKPGK/INFO(FUNNAM, DATTYP, RETCOD, ERRMSG). */
    private static Element answer(String fun, String code, String msg) {
        Element root = new Element("CMBSDKPGK");
        add(XmlCodec.child(root, "INFO"), "FUNNAM", fun, "DATTYP", "2", "RETCOD", code, "ERRMSG", msg);
        return root;
    }

    private static Reply reply(Element root, String summary) throws IOException {
        return new Reply(200, "text/xml; charset=" + CHARSET, XmlCodec.encode(root, CHARSET), summary);
    }

    /** Appends name/value pairs as child elements (a null value adds nothing); returns the parent. */
    private static Element add(Element parent, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                XmlCodec.add(parent, pairs[i], pairs[i + 1]);
            }
        }
        return parent;
    }

    /** Appends a record element holding the name/value pairs. */
    private static Element rec(Element out, String tag, String... pairs) {
        return add(XmlCodec.child(out, tag), pairs);
    }

    /** REQSTS and RTNFLG of a transfer. */
    private static String[] state(Payment p) {
        switch (p.getStatus()) {
            case SUCCESS:
                return new String[]{"FIN", "S"};
            case FAILED:
                return new String[]{"FIN", "F"};
            default:
                return new String[]{"BNK", ""};
        }
    }

    private Payment transfer(TransferOrder o) throws Refusal {
        try {
            return ledger.transfer(o);
        } catch (Ledger.DuplicateSerialException | IllegalArgumentException e) {
            throw new Refusal("业务参考号为空或重复：" + o.clientSerial);
        }
    }

    private Account own(String accNo) {
        return Refusal.own(ledger, BANK_CODE, accNo);
    }

    private Account account(String accNo) throws Refusal {
        return Refusal.account(ledger, BANK_CODE, accNo);
    }

    /** The account of pool agreement CRSCOD, subsidiary CRPSEQ. */
    private Account pool(String crscod, String crpseq) throws Refusal {
        for (Account a : ledger.accounts()) {
            if (BANK_CODE.equals(a.getBankCode()) && (crscod + "/" + crpseq).equals(a.getType())) {
                return a;
            }
        }
        throw new Refusal("现金池协议不存在：" + crscod + "/" + crpseq);
    }

    /** The account's balance at the end of the day. */
    private BigDecimal closing(Account a, LocalDate day) {
        BigDecimal balance = a.getBalance();
        List<Transaction> all = ledger.transactions(a.getAccNo());
        for (int i = all.size() - 1; i >= 0 && all.get(i).getDateTime().toLocalDate().isAfter(day); i--) {
            Transaction t = all.get(i);
            balance = t.isDebit() ? t.getBalanceAfter().add(t.getAmount()) : t.getBalanceAfter().subtract(t.getAmount());
        }
        return balance;
    }

    /** The from and to dates (yyyyMMdd, from not after to). */
    private static LocalDate[] range(Element x, String from, String to) throws Refusal {
        try {
            LocalDate[] r = {LocalDate.parse(XmlCodec.text(x, from), DAY), LocalDate.parse(XmlCodec.text(x, to), DAY)};
            if (!r[0].isAfter(r[1])) {
                return r;
            }
        } catch (RuntimeException e) {
            // missing or not yyyyMMdd: refused below
        }
        throw new Refusal("起止日期错误：" + XmlCodec.text(x, from) + "-" + XmlCodec.text(x, to));
    }

    /** The days of the range, up to today. */
    private List<LocalDate> days(LocalDate[] r) {
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate d = r[0]; !d.isAfter(r[1]) && !d.isAfter(ledger.now().toLocalDate()); d = d.plusDays(1)) {
            days.add(d);
        }
        return days;
    }

    private static boolean within(LocalDate day, LocalDate[] r) {
        return !day.isBefore(r[0]) && !day.isAfter(r[1]);
    }

    private static String currency(String ccynbr) {
        return "10".equals(ccynbr) ? "CNY" : ccynbr;
    }
}

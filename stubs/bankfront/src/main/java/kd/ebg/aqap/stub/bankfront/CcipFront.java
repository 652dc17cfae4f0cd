// Stand-in for the cash-management (CCIP) bank front-end servers, written for this project: the codec and jobs shared by CCB_CCIP and CDB_CCIP.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CCIP family as 008_ccip's and 010_ccip's packers and parsers use it: HTTP POST of a UTF-8
 * {@code <Transaction><Transaction_Header>SYS_TX_CODE..</Transaction_Header><Transaction_Body><request>..}
 * to any path; the answer is the front-end envelope {@code <Envelope><header><returnCode>0000</returnCode>
 * <returnMsg/></header><body><bankMsg>..</bankMsg></body>}, whose bankMsg is the bank's own
 * {@code <Transaction>} in Base64 (how each bank wraps it: {@link #bankMsg}). The bank's header says
 * SYS_TX_STATUS 00 (done) or 01 (refused) with SYS_RESP_CODE and SYS_RESP_DESC; the rest is in
 * Transaction_Body/response.
 *
 * <p>Each transaction code is one job registered with {@link #on}; this class registers
 * P1OPME001 (sign-in), P1CMSER18 (balances), P1CMSER47 (day-end balances), P1CMSER65 (statement,
 * pages of REC_IN_PAGE lines, PAGE_JUMP numbered from 1, TOTAL_PAGE in the header and in response),
 * P1CMSET35 (transfer) and P1CMSET36 (transfer results by date, optionally by CstPty_Py_Jrnl_No).
 * A transfer is taken (CshMgt_Txn_Rslt_Cd 3, in process) and booked on the ledger at once; its
 * result, 1 booked or 2 refused with CshMgt_Err_Cd and Err_Inf, is told by the result query.
 *
 * <p>Codes, all this stand-in's choice: SYS_RESP_CODE 000000000000 success; front-end returnCode 0000,
 * 9001 unreadable message; ZZ0001 bad or missing field, ZZ0002 unknown transaction code, ZZ0101 unknown
 * account or not this bank's, ZZ0102 bad date range, ZZ0201 duplicate serial number, ZZ0301 unknown or
 * damaged file, ZZ0401 no such batch; per transfer ZZ1001 payer unknown, ZZ1002 payee unknown or at
 * the wrong bank, ZZ1003 insufficient balance, ZZ1004 name mismatch, ZZ1005 other refusal.
 */
abstract class CcipFront extends HttpFront {

    static final String CHARSET = "UTF-8";
    static final String OK = "000000000000";
    static final String E_FIELD = "ZZ0001";
    static final String E_CODE = "ZZ0002";
    static final String E_ACCOUNT = "ZZ0101";
    static final String E_DATE = "ZZ0102";
    static final String E_DUPLICATE = "ZZ0201";
    static final String E_FILE = "ZZ0301";
    static final String E_NO_BATCH = "ZZ0401";

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    /** One transaction code's job: the request's Transaction_Header and its Transaction_Body/request. */
    interface Job {
        Element run(Element header, Element request) throws Exception;
    }

    private final Map<String, Job> jobs = new HashMap<>();
    final String bankCode;

    CcipFront(String name, String bankCode, Ledger ledger, PrintStream log) {
        super(name, ledger, log);
        this.bankCode = bankCode;
        on("P1OPME001", (header, request) -> answer(null));
        on("P1CMSER18", this::balances);
        on("P1CMSER47", this::dayBalances);
        on("P1CMSER65", this::statement);
        on("P1CMSET35", this::transfer);
        on("P1CMSET36", this::transferResults);
    }

    /** Registers the job of a transaction code. */
    final void on(String sysTxCode, Job job) {
        jobs.put(sysTxCode, job);
    }

    /** The bank's Transaction as the envelope's bankMsg carries it for this transaction code. */
    abstract String bankMsg(String sysTxCode, byte[] transaction);

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Answers a request whose root is not a Transaction (none by default). */
    Reply other(Element root) throws IOException {
        return envelope("9001", "不支持的报文：" + root.getName(), null, "unknown root " + root.getName());
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        Element root;
        try {
            root = XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, CHARSET));
        } catch (Exception e) {
            return envelope("9001", "报文无法解析：" + e.getMessage(), null, "unreadable message");
        }
        if (!"Transaction".equals(root.getName())) {
            return other(root);
        }
        Element header = root.getChild("Transaction_Header");
        String code = XmlCodec.text(header, "SYS_TX_CODE");
        Element body = root.getChild("Transaction_Body");
        Element req = body == null ? null : body.getChild("request");
        Job job = code == null ? null : jobs.get(code);
        Element answer = req == null ? refused(E_FIELD, "缺少Transaction_Body/request")
                : job == null ? refused(E_CODE, "不支持的交易码：" + code) : job.run(header, req);
        Element answerHeader = answer.getChild("Transaction_Header");
        answerHeader.addContent(0, new Element("SYS_TX_CODE").setText(code == null ? "" : code));
        Element response = answer.getChild("Transaction_Body").getChild("response");
        String summary = code + " " + XmlCodec.text(answerHeader, "SYS_RESP_CODE") + " "
                + XmlCodec.text(answerHeader, "SYS_RESP_DESC")
                + (response == null || response.getChild("Rvl_Rcrd_Num") == null ? ""
                : " records=" + XmlCodec.text(response, "Rvl_Rcrd_Num"));
        return envelope("0000", "成功", bankMsg(code, XmlCodec.encode(answer, CHARSET)), summary);
    }

    /** The front-end envelope around a bank message (null: none). */
    static Reply envelope(String returnCode, String returnMsg, String bankMsg, String summary) throws IOException {
        Element root = new Element("Envelope");
        Element header = XmlCodec.child(root, "header");
        XmlCodec.add(header, "returnCode", returnCode);
        XmlCodec.add(header, "returnMsg", returnMsg);
        XmlCodec.add(XmlCodec.child(root, "body"), "bankMsg", bankMsg);
        return new Reply(200, "text/xml; charset=" + CHARSET, XmlCodec.encode(root, CHARSET), summary);
    }

    /** A bank Transaction that did the job: SYS_TX_STATUS 00, the response (or none) in its body. */
    static Element answer(Element response) {
        Element tx = message("00", OK, "交易成功");
        if (response != null) {
            tx.getChild("Transaction_Body").addContent(response);
        }
        return tx;
    }

    /** A bank Transaction that refuses the request: SYS_TX_STATUS 01 with the code and reason. */
    static Element refused(String code, String reason) {
        return message("01", code, reason);
    }

    private static Element message(String status, String code, String desc) {
        Element tx = new Element("Transaction");
        Element header = XmlCodec.child(tx, "Transaction_Header");
        XmlCodec.add(header, "SYS_TX_STATUS", status);
        XmlCodec.add(header, "SYS_RESP_CODE", code);
        XmlCodec.add(header, "SYS_RESP_DESC", desc);
        XmlCodec.child(tx, "Transaction_Body");
        return tx;
    }

    // ------------------------------------------------------------------ P1CMSER18

    private Element balances(Element header, Element request) {
        @SuppressWarnings("unchecked")
        List<Element> rows = request.getChildren("LIST1");
        if (rows.isEmpty() || !String.valueOf(rows.size()).equals(XmlCodec.text(request, "Rvl_Rcrd_Num"))) {
            return refused(E_FIELD, "Rvl_Rcrd_Num与LIST1条数不符");
        }
        Element response = new Element("response");
        XmlCodec.add(response, "Rvl_Rcrd_Num", String.valueOf(rows.size()));
        for (Element row : rows) {
            String accNo = XmlCodec.text(row, "Cash_Cst_AccNo");
            Account a = own(accNo);
            if (a == null) {
                return refused(E_ACCOUNT, "账户不存在或非本行账户：" + accNo);
            }
            Element out = XmlCodec.child(response, "LIST1");
            XmlCodec.add(out, "Cash_Cst_AccNo", accNo);
            XmlCodec.add(out, "AccNm", a.getName());
            XmlCodec.add(out, "CcyCd", a.getCurrency());
            XmlCodec.add(out, "Acc_Avl_Bal", amount(a.getAvailableBalance()));
            XmlCodec.add(out, "InfRpt_AcBa", amount(a.getBalance()));
            XmlCodec.add(out, "YstdBl", amount(closing(a, ledger.now().toLocalDate().minusDays(1))));
        }
        return answer(response);
    }

    // ------------------------------------------------------------------ P1CMSER47

    private Element dayBalances(Element header, Element request) {
        String accNo = XmlCodec.text(request.getChild("LIST1"), "AccNo");
        Account a = own(accNo);
        if (a == null) {
            return refused(E_ACCOUNT, "账户不存在或非本行账户：" + accNo);
        }
        LocalDate from = day(XmlCodec.text(request, "StDt"));
        LocalDate to = day(XmlCodec.text(request, "EdDt"));
        LocalDate today = ledger.now().toLocalDate();
        if (from == null || to == null || from.isAfter(to) || from.isAfter(today)) {
            return refused(E_DATE, "起止日期错误，应为yyyyMMdd，起始日期不晚于结束日期和当日");
        }
        Element response = new Element("response");
        int n = 0;
        for (LocalDate d = from; !d.isAfter(to) && !d.isAfter(today); d = d.plusDays(1), n++) {
            Element out = XmlCodec.child(response, "LIST1");
            XmlCodec.add(out, "AccNo", a.getAccNo());
            XmlCodec.add(out, "Txn_Dt", d.format(DAY));
            XmlCodec.add(out, "CcyCd", a.getCurrency());
            String balance = amount(closing(a, d));
            XmlCodec.add(out, "AcBa", balance);
            XmlCodec.add(out, "Acc_Avl_Bal", d.equals(today) ? amount(a.getAvailableBalance()) : balance);
        }
        response.addContent(0, new Element("Rvl_Rcrd_Num").setText(String.valueOf(n)));
        return answer(response);
    }

    /** The account's balance at the end of the day: today's balance less what was booked after it. */
    private BigDecimal closing(Account a, LocalDate day) {
        BigDecimal balance = a.getBalance();
        List<Transaction> list = ledger.transactions(a.getAccNo());
        for (int i = list.size() - 1; i >= 0 && list.get(i).getDateTime().toLocalDate().isAfter(day); i--) {
            Transaction t = list.get(i);
            balance = t.isDebit() ? t.getBalanceAfter().add(t.getAmount()) : t.getBalanceAfter().subtract(t.getAmount());
        }
        return balance;
    }

    // ------------------------------------------------------------------ P1CMSER65

    private Element statement(Element header, Element request) {
        String accNo = XmlCodec.text(request.getChild("LIST1"), "AccNo");
        Account a = own(accNo);
        if (a == null) {
            return refusedStatement(E_ACCOUNT, "账户不存在或非本行账户：" + accNo);
        }
        LocalDate from = day(XmlCodec.text(request, "StDt"));
        LocalDate to = day(XmlCodec.text(request, "EdDt"));
        int page = number(XmlCodec.text(header, "PAGE_JUMP"), -1);
        int size = number(XmlCodec.text(header, "REC_IN_PAGE"), 0);
        if (from == null || to == null || from.isAfter(to)) {
            return refusedStatement(E_DATE, "起止日期错误，应为yyyyMMdd，起始日期不晚于结束日期");
        }
        if (page < 0 || size <= 0) {
            return refusedStatement(E_FIELD, "PAGE_JUMP或REC_IN_PAGE错误");
        }
        List<Transaction> all = ledger.transactions(accNo, from, to);
        int pages = Math.max(1, (all.size() + size - 1) / size);
        Element response = new Element("response");
        int first = (page - 1) * size;
        int n = 0;
        for (int i = Math.max(first, 0); page >= 1 && i < Math.min(first + size, all.size()); i++, n++) {
            response.addContent(line(a, all.get(i), i + 1));
        }
        response.addContent(0, new Element("Rvl_Rcrd_Num").setText(String.valueOf(n)));
        XmlCodec.add(response, "TOTAL_PAGE", String.valueOf(pages));
        Element answer = answer(response);
        XmlCodec.add(answer.getChild("Transaction_Header"), "TOTAL_PAGE", String.valueOf(pages));
        return answer;
    }

    /** A refused statement request, with TOTAL_PAGE 0 in the header (010 reads it before the status). */
    private static Element refusedStatement(String code, String reason) {
        Element tx = refused(code, reason);
        XmlCodec.add(tx.getChild("Transaction_Header"), "TOTAL_PAGE", "0");
        return tx;
    }

    /** One statement line; CstPty_Py_Jrnl_No is the client's serial of the payment that booked it. */
    private static Element line(Account own, Transaction t, int number) {
        Element r = new Element("LIST1");
        XmlCodec.add(r, "Txn_Dt", t.getDateTime().format(DAY));
        XmlCodec.add(r, "Txn_Tm", t.getDateTime().format(TIME));
        XmlCodec.add(r, "Txn_Dtl_No", String.valueOf(number));
        XmlCodec.add(r, "CCBS_TxnSrlNo", t.getSerialNo());
        XmlCodec.add(r, "DbtCrDrcCd", t.isDebit() ? "1" : "2");
        XmlCodec.add(r, "DHAmt", t.isDebit() ? amount(t.getAmount()) : "0.00");
        XmlCodec.add(r, "Cr_HpnAm", t.isDebit() ? "0.00" : amount(t.getAmount()));
        XmlCodec.add(r, "CcyCd", own.getCurrency());
        XmlCodec.add(r, "AcBa", amount(t.getBalanceAfter()));
        XmlCodec.add(r, "CntprtAcc", t.getOppAccNo());
        XmlCodec.add(r, "Cntrprt_AccNm", t.getOppAccName());
        XmlCodec.add(r, "CDBank_Nm", t.getOppBankName());
        XmlCodec.add(r, "Smy", "转账");
        XmlCodec.add(r, "Rmrk", t.getExplanation());
        XmlCodec.add(r, "CstPty_Py_Jrnl_No", t.getReference());
        return r;
    }

    // ------------------------------------------------------------------ P1CMSET35 / P1CMSET36

    /** Takes one transfer order of the request's CstPty_Py_Jrnl_No, Pyr_* and RcvPrt_* fields. */
    Element transfer(Element header, Element request) {
        String serial = XmlCodec.text(request, "CstPty_Py_Jrnl_No");
        return take(new TransferOrder(bankCode, "01".equals(XmlCodec.text(request, "RcvPrt_BkCgyCd")), serial)
                .payer(XmlCodec.text(request, "Pyr_Cst_AccNo"), XmlCodec.text(request, "Pyr_AccNm"))
                .payee(XmlCodec.text(request, "RcvPrt_Cst_AccNo"), XmlCodec.text(request, "RcvPtAc_Nm"),
                        XmlCodec.text(request, "RcvPrt_BnkCD"))
                .amount(decimal(XmlCodec.text(request, "Rqs_Amt")), null)
                .text(XmlCodec.text(request, "Rmrk"), serial), serial, "CshMgt_Txn_Rslt_Cd", "3");
    }

    /**
     * Books the order when its payer is this bank's account; the answer's response echoes the serial and
     * carries {@code stateField} = {@code taken}.
     */
    Element take(TransferOrder order, String serial, String stateField, String taken) {
        if (serial == null || serial.isEmpty()) {
            return refused(E_FIELD, "缺少客户方流水号");
        }
        if (own(order.payerAccNo) == null) {
            return refused(E_ACCOUNT, "付款账户不存在或非本行账户：" + order.payerAccNo);
        }
        Payment p;
        try {
            p = ledger.transfer(order);
        } catch (Ledger.DuplicateSerialException e) {
            return refused(E_DUPLICATE, "客户方流水号重复：" + serial);
        }
        Element response = new Element("response");
        XmlCodec.add(response, "CstPty_Py_Jrnl_No", serial);
        XmlCodec.add(response, "Py_Jrnl_No", p.getBankSerial());
        XmlCodec.add(response, stateField, taken);
        XmlCodec.add(response, "Err_Inf", "已受理");
        return answer(response);
    }

    /** This bank's transfers dated from Enqr_StDt to Enqr_CODt (and of CstPty_Py_Jrnl_No, if given). */
    Element transferResults(Element header, Element request) {
        LocalDate from = day(XmlCodec.text(request, "Enqr_StDt"));
        LocalDate to = day(XmlCodec.text(request, "Enqr_CODt"));
        if (from == null || to == null || from.isAfter(to)) {
            return refused(E_DATE, "查询起止日期错误，应为yyyyMMdd，起始日期不晚于结束日期");
        }
        String serial = XmlCodec.text(request, "CstPty_Py_Jrnl_No");
        Element response = new Element("response");
        int n = 0;
        for (Payment p : payments()) {
            LocalDate d = p.getDateTime().toLocalDate();
            if (!d.isBefore(from) && !d.isAfter(to) && (serial == null || serial.equals(p.getClientSerial()))) {
                Element out = XmlCodec.child(response, "LIST1");
                XmlCodec.add(out, "CstPty_Py_Jrnl_No", p.getClientSerial());
                XmlCodec.add(out, "Py_Jrnl_No", p.getBankSerial());
                XmlCodec.add(out, "Pyr_Cst_AccNo", p.getPayerAccNo());
                XmlCodec.add(out, "RcvPrt_Cst_AccNo", p.getPayeeAccNo());
                XmlCodec.add(out, "Rqs_Amt", amount(p.getAmount()));
                XmlCodec.add(out, "CshMgt_Txn_Rslt_Cd", p.getStatus() == Payment.Status.SUCCESS ? "1"
                        : p.getStatus() == Payment.Status.FAILED ? "2" : "3");
                XmlCodec.add(out, "CshMgt_Err_Cd", p.getFailure() == null ? "" : failureCode(p.getFailure()));
                XmlCodec.add(out, "Err_Inf", p.getStatus() == Payment.Status.FAILED ? p.getReason() : "");
                n++;
            }
        }
        response.addContent(0, new Element("Rvl_Rcrd_Num").setText(String.valueOf(n)));
        return answer(response);
    }

    /** The payments whose payer is this bank's account, in the order they were taken. */
    List<Payment> payments() {
        List<Payment> list = new ArrayList<>();
        for (Payment p : ledger.payments()) {
            if (own(p.getPayerAccNo()) != null) {
                list.add(p);
            }
        }
        return list;
    }

    static String failureCode(Payment.Failure f) {
        return "ZZ100" + failureKind(f);
    }

    /** 1 payer unknown, 2 payee unknown or at the wrong bank, 3 insufficient balance, 4 name mismatch, 5 other. */
    static int failureKind(Payment.Failure f) {
        switch (f) {
            case UNKNOWN_PAYER:
                return 1;
            case UNKNOWN_PAYEE:
            case PAYEE_NOT_SAME_BANK:
            case PAYEE_IS_SAME_BANK:
            case PAYEE_BANK_MISMATCH:
                return 2;
            case INSUFFICIENT_FUNDS:
                return 3;
            case PAYER_NAME_MISMATCH:
            case PAYEE_NAME_MISMATCH:
                return 4;
            default:
                return 5;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The account if it is one of this bank's, else null. */
    Account own(String accNo) {
        return Refusal.own(ledger, bankCode, accNo);
    }

    /** The date in the text (yyyyMMdd), or null if the text is empty or not a date. */
    static LocalDate day(String s) {
        return Ledger.date(s, DAY);
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}

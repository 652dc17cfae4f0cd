// Stand-in for the Bank of East Asia (China) direct-link front-end server (005_dc, "BEA_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.add;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Plays the Bank of East Asia front-end servlet as 005_dc's packer and parser expect it, on the {@link OpReqFront}
 * messages: an HTTP POST (any path; the client uses /bcdlserver/bcdlserverServlet) of a GBK
 * {@code REQUEST_MESSAGE/opReq(opName, serialNo, reqTime, ReqParam)}; the answer is an XML document with its
 * declaration, {@code RESPONSE_MESSAGE/opRep(retCode, errMsg, ...)}, wrapped in RETURN_MESSAGE tags (the client
 * strips those tags before parsing). opName 2204 balance (LEDGER_BAL, ACTUAL_BAL in yuan), 2203 day-end balances
 * from START_DATE to END_DATE (TRAN_DATE, ACTUAL_BAL_AMT in yuan), 2301 statement page of QUERY_NUM rows from
 * row START_NUM (amounts and balances in fen, MAK2 the time, MAK3 the payment's MAK3), 2101 transfer (TRAN_AMT
 * in fen, keyed by CUST_SEQ_NO), 2102 its state (TRAN_FALG 已提交, 处理成功 or 处理失败, RET_MSG_1 the reason).
 *
 * <p>Codes (the stand-in's choice but 000000 and NDS300726_0105accBus, no statement rows, which the code reads):
 * BEA0001 unreadable message or unknown opName, BEA0002 bad field, BEA0003 not an account of this bank or
 * currency not the account's, BEA0004 payer refused (account, name, amount or currency), BEA0005 duplicate
 * CUST_SEQ_NO, BEA0006 no such transfer. A transfer taken is booked at once and answered TRAN_FLAG 20 (taken,
 * in process); 2102 then reports it done or failed (payee unknown, at the wrong bank, name mismatch, short
 * balance).
 */
public final class BeaDcFront extends OpReqFront {

    public static final String NAME = "BEA_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "BEA";
    private static final String CHARSET = "GBK";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private BeaDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static BeaDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new BeaDcFront(ledger, log), port);
    }

    @Override
    protected HttpFront.Reply answer(HttpFront.Request request) throws Exception {
        Element opReq;
        try {
            opReq = XmlCodec.parse(new String(request.body, charset(request))).getChild("opReq");
        } catch (Exception e) {
            opReq = null;
        }
        Element param = opReq == null ? null : opReq.getChild("ReqParam");
        String opName = text(opReq, "opName");
        Element opRep = new Element("opRep");
        if (param == null) {
            fail(opRep, "BEA0001", "报文格式错误：缺少REQUEST_MESSAGE/opReq/ReqParam");
        } else if ("2204".equals(opName) || "2203".equals(opName)) {
            balance(param, opRep, "2203".equals(opName));
        } else if ("2301".equals(opName)) {
            statement(param, opRep);
        } else if ("2101".equals(opName)) {
            transfer(param, opRep);
        } else if ("2102".equals(opName)) {
            state(param, opRep);
        } else {
            fail(opRep, "BEA0001", "不支持的交易：" + opName);
        }
        Element root = new Element("RESPONSE_MESSAGE");
        root.addContent(opRep);
        String answer = "<RETURN_MESSAGE>" + new String(XmlCodec.encode(root, CHARSET), CHARSET) + "</RETURN_MESSAGE>";
        return reply(answer, CHARSET, opName + " " + text(opRep, "retCode") + " " + text(opRep, "errMsg"));
    }

    private void balance(Element param, Element opRep, boolean history) {
        Account a = account(param, opRep);
        LocalDate from = history ? ymd(text(param, "START_DATE")) : null;
        LocalDate to = history ? ymd(text(param, "END_DATE")) : null;
        if (a == null) {
            return;
        } else if (history && (from == null || to == null || from.isAfter(to))) {
            fail(opRep, "BEA0002", "起止日期错误，应为yyyyMMdd且起始日期不晚于终止日期");
            return;
        }
        Element set = ok(opRep, "opResultSet");
        if (!history) {
            add(XmlCodec.child(set, "opResult"), "ACCT_NO", a.getAccNo(), "CCY", text(param, "CCY"),
                    "LEDGER_BAL", amount(a.getBalance()), "ACTUAL_BAL", amount(a.getAvailableBalance()));
        }
        for (LocalDate d = from; history && !d.isAfter(to); d = d.plusDays(1)) {
            add(XmlCodec.child(set, "opResult"), "TRAN_DATE", d.format(YMD),
                    "ACTUAL_BAL_AMT", amount(ledger.balanceAt(a.getAccNo(), d)));
        }
    }

    private void statement(Element param, Element opRep) {
        Account a = account(param, opRep);
        LocalDate from = ymd(text(param, "START_DATE"));
        LocalDate to = ymd(text(param, "END_DATE"));
        int start = number(text(param, "START_NUM"));
        int size = number(text(param, "QUERY_NUM"));
        boolean valid = from != null && to != null && !from.isAfter(to) && start >= 1 && size >= 1;
        List<Transaction> all = a == null || !valid ? null : ledger.transactions(a.getAccNo(), from, to);
        if (a != null && !valid) {
            fail(opRep, "BEA0002", "查询条件错误：日期应为yyyyMMdd且起始不晚于结束，起始笔数与笔数须大于0");
        } else if (all != null && all.size() < start) {
            fail(opRep, "NDS300726_0105accBus", "无符合条件的记录");
        }
        if (all == null || all.size() < start) {
            // A refused statement still carries opResult, its TOTAL_NUM empty.
            add(XmlCodec.child(opRep, "opResult"), "TOTAL_NUM", "");
            return;
        }
        List<Transaction> rows = all.subList(start - 1, Math.min(start - 1 + size, all.size()));
        Element set = ok(opRep, "opResultSet");
        add(XmlCodec.child(opRep, "opResult"), "TOTAL_NUM", String.valueOf(rows.size()));
        for (Transaction t : rows) {
            add(XmlCodec.child(set, "opResult"), "TRAN_DATE_1", t.getDateTime().format(YMD),
                    "CR_DR_MAINT_IND", t.isDebit() ? "D" : "C", "TRAN_AMT", Ledger.fen(t.getAmount()), "CCY", text(param, "CCY"),
                    "REFERENCE", t.getSerialNo(), "BRANCH", a.getBankName(), "REFERENCE_BRANCH", t.getOppBankName(),
                    "TFR_ACCT_NO", t.getOppAccNo(), "TFR_ACCT_NAME", t.getOppAccName(),
                    "ACTUAL_BAL_AMT", Ledger.fen(t.getBalanceAfter()), "TRAN_DESC", t.getExplanation(), "MAK1", "",
                    "MAK2", t.getDateTime().format(TIME), "MAK3", t.getReference());
        }
    }

    private void transfer(Element param, Element opRep) {
        String serial = text(param, "CUST_SEQ_NO");
        BigDecimal amount = decimal(text(param, "TRAN_AMT"));
        if (serial.isEmpty()) {
            fail(opRep, "BEA0002", "客户流水号CUST_SEQ_NO为空");
            return;
        }
        Payment p = transfer(new TransferOrder(BANK_CODE, "Y".equals(text(param, "SAME_BANK_FLAG")), serial)
                .payer(text(param, "PAYER_ACCT_NO"), text(param, "PAYER_ACCT_NAME"))
                .payee(text(param, "PAYEE_ACCT_NO"), text(param, "PAYEE_ACCT_NAME"), text(param, "PAYEE_CNAPS"))
                .amount(amount == null ? null : amount.movePointLeft(2), text(param, "CCY"))
                .text(text(param, "TRAN_DESC"), text(param, "MAK3")));
        if (p == null) {
            fail(opRep, "BEA0005", "客户流水号重复：" + serial);
        } else if (p.getFailure() == Payment.Failure.UNKNOWN_PAYER || p.getFailure() == Payment.Failure.PAYER_NAME_MISMATCH
                || p.getFailure() == Payment.Failure.INVALID_AMOUNT || p.getFailure() == Payment.Failure.CURRENCY_MISMATCH) {
            fail(opRep, "BEA0004", p.getReason());
        } else {
            ok(opRep, null);
            add(XmlCodec.child(opRep, "opResult"), "CUST_SEQ_NO", serial, "TRAN_FLAG", "20", "TRAN_MSG", "交易已受理");
        }
    }

    private void state(Element param, Element opRep) {
        Payment p = ledger.payment(text(param, "CUST_SEQ_NO"));
        if (p == null || !p.getPayerAccNo().equals(text(param, "PAYER_ACCT_NO"))) {
            fail(opRep, "BEA0006", "交易不存在：" + text(param, "CUST_SEQ_NO"));
            return;
        }
        ok(opRep, null);
        add(XmlCodec.child(opRep, "opResult"), "CUST_SEQ_NO", p.getClientSerial(),
                "TRAN_FALG", state(p, "处理成功", "处理失败", "已提交"), "RET_MSG_1", p.getReason());
    }

    /** The request's account if this bank keeps it (in the currency CCY names, if any); else the refusal is answered. */
    private Account account(Element param, Element opRep) {
        Account a = own(text(param, "ACCT_NO"));
        if (a == null || !text(param, "CCY").isEmpty() && !Ledger.sameCurrency(a.getCurrency(), text(param, "CCY"))) {
            fail(opRep, "BEA0003", "账号不存在、非本行账号或币种不符：" + text(param, "ACCT_NO") + " " + text(param, "CCY"));
            return null;
        }
        return a;
    }

    /** retCode 000000, then the named child (none when null), which is returned. */
    private static Element ok(Element opRep, String child) {
        add(opRep, "retCode", "000000", "errMsg", "交易成功");
        return child == null ? null : XmlCodec.child(opRep, child);
    }

    private static void fail(Element opRep, String code, String msg) {
        add(opRep, "retCode", code, "errMsg", msg);
    }
}

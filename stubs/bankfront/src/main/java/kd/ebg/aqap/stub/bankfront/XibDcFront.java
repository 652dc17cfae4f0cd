// Stand-in for Xiamen International Bank's front-end server (046_dc, "XIB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Xiamen International Bank's enterprise front-end as 046_dc's packers and parsers expect it. One HTTP
 * port (any path; the client posts to /ifspesi/dbe/api): a POST with Content-Type INFOSEC_SIGN/1.0 goes to
 * {@link InfosecSign} (the bank login's signPort names this port); any other POST is a transaction: UTF-8 JSON
 * {@code {"transCode","custId","reqSeqNo","reqDate","reqTime","body":{..},"signData"}} whose signData (from the
 * signing service) must hold the same JSON without signData. The answer is JSON
 * {@code {"transCode","reqSeqNo","respCode","respMsg","body":{..}}}.
 *
 * <p>Transactions, one entry each in {@code trades}: IESI109001 balance of acctNo; IESI109002 today's
 * statement lines and IESI109003 those from beginDate to endDate (yyyyMMdd), pageSize of them on page pageNo;
 * IESI109006 transfer between two of this bank's accounts and IESI109007 transfer to any account (sameBankFlag
 * 1 same bank), each keyed by transId and answered transStatus 2 (accepted); IESI109008 the state of transId.
 *
 * <p>Codes: respCode 00000 done comes from the bank's code; the others are this stand-in's own: E0001 refused
 * (account unknown or not this bank's, transId empty or used, no such transaction, bad field), E0002 bad message
 * (not JSON, signature missing or not matching, custId empty), E0003 transaction not supported. Transfer states
 * (from the bank's code): transStatus 0 success, 1 failed (errCode E0101 and the reason in errMsg), 2 processing.
 */
public final class XibDcFront extends HttpFront {

    public static final String NAME = "XIB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "XIB";

    static final String OK = "00000";
    static final String E_REFUSED = "E0001";
    static final String E_MESSAGE = "E0002";
    static final String E_UNSUPPORTED = "E0003";

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    /** One transaction: reads the request's body, fills the answer's body and gives a line for the log. */
    private interface Trade {
        String answer(JsonObject in, JsonObject out) throws Refusal;
    }

    private final Map<String, Trade> trades = new HashMap<>();

    private XibDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
        trades.put("IESI109001", this::balance);
        trades.put("IESI109002", (in, out) -> detail(in, out, ledger.now().toLocalDate(), ledger.now().toLocalDate(), 1, Integer.MAX_VALUE));
        trades.put("IESI109003", (in, out) -> detail(in, out, day(in, "beginDate"), day(in, "endDate"), number(in, "pageNo"), number(in, "pageSize")));
        trades.put("IESI109006", (in, out) -> transfer(in, out, true));
        trades.put("IESI109007", (in, out) -> transfer(in, out, "1".equals(text(in, "sameBankFlag"))));
        trades.put("IESI109008", this::status);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static XibDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        XibDcFront front = new XibDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) {
        Reply signing = InfosecSign.answer(request);
        if (signing != null) {
            return signing;
        }
        JsonObject answer = new JsonObject();
        JsonObject out = new JsonObject();
        String summary;
        try {
            JsonObject message = json(new String(request.body, StandardCharsets.UTF_8));
            answer.add("transCode", message.get("transCode"));
            answer.add("reqSeqNo", message.get("reqSeqNo"));
            String signData = text(message, "signData");
            message.remove("signData");
            byte[] signed = signData == null ? null : InfosecSign.open(signData);
            if (signed == null || !message.equals(json(new String(signed, StandardCharsets.UTF_8)))) {
                throw new Refusal(E_MESSAGE, "验签失败：签名与报文不符");
            }
            if (text(message, "custId") == null || text(message, "custId").isEmpty()) {
                throw new Refusal(E_MESSAGE, "客户号为空");
            }
            Trade trade = trades.get(text(message, "transCode"));
            if (trade == null) {
                throw new Refusal(E_UNSUPPORTED, "不支持的交易码：" + text(message, "transCode"));
            }
            JsonElement body = message.get("body");
            summary = trade.answer(body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), out);
            answer.addProperty("respCode", OK);
            answer.addProperty("respMsg", "交易成功");
        } catch (Refusal e) {
            out = new JsonObject();
            answer.addProperty("respCode", e.code == null ? E_REFUSED : e.code);
            answer.addProperty("respMsg", e.getMessage());
            summary = answer.get("respCode").getAsString() + " " + e.getMessage();
        }
        answer.add("body", out);
        return new Reply(200, "text/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8),
                text(answer, "transCode") + " " + summary);
    }

    /** IESI109001: the balances of acctNo. */
    private String balance(JsonObject in, JsonObject out) throws Refusal {
        Account a = account(text(in, "acctNo"));
        out.addProperty("acctNo", a.getAccNo());
        out.addProperty("currency", a.getCurrency());
        out.addProperty("currBal", amount(a.getBalance()));
        out.addProperty("availBal", amount(a.getAvailableBalance()));
        out.addProperty("yesterdayBal", amount(ledger.balanceAt(a.getAccNo(), ledger.now().toLocalDate().minusDays(1))));
        return a.getAccNo() + " " + amount(a.getBalance());
    }

    /** IESI109002 / IESI109003: the statement lines of acctNo from begin to end, size of them on page pageNo. */
    private String detail(JsonObject in, JsonObject out, LocalDate begin, LocalDate end, int pageNo, int size) throws Refusal {
        Account a = account(text(in, "acctNo"));
        if (begin.isAfter(end) || end.isAfter(ledger.now().toLocalDate()) || pageNo < 1 || size < 1) {
            throw new Refusal("查询日期或分页参数错误");
        }
        List<Transaction> found = ledger.transactions(a.getAccNo(), begin, end);
        long from = (long) (pageNo - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = (int) Math.min(from, found.size()); i < found.size() && i < from + size; i++) {
            Transaction t = found.get(i);
            JsonObject r = new JsonObject();
            r.addProperty("transDate", t.getDateTime().format(DAY));
            r.addProperty("transTime", t.getDateTime().format(TIME));
            r.addProperty("bankSerialNo", t.getSerialNo());
            r.addProperty("dcFlag", t.isDebit() ? "D" : "C");
            r.addProperty("amount", amount(t.getAmount()));
            r.addProperty("balance", amount(t.getBalanceAfter()));
            r.addProperty("currency", t.getCurrency());
            r.addProperty("oppAcctNo", t.getOppAccNo());
            r.addProperty("oppAcctName", t.getOppAccName());
            r.addProperty("oppBankName", t.getOppBankName());
            r.addProperty("summary", t.getExplanation());
            list.add(r);
        }
        out.addProperty("totalCount", String.valueOf(found.size()));
        out.add("list", list);
        return a.getAccNo() + " " + list.size() + " of " + found.size() + " records";
    }

    /** IESI109006 / IESI109007: one transfer, keyed by transId; accepted with transStatus 2. */
    private String transfer(JsonObject in, JsonObject out, boolean sameBank) throws Refusal {
        String transId = text(in, "transId");
        if (transId == null || transId.isEmpty() || ledger.payment(transId) != null) {
            throw new Refusal("交易流水号为空或重复：" + transId);
        }
        Payment p = ledger.transfer(new TransferOrder(BANK_CODE, sameBank, transId)
                .payer(account(text(in, "payAcctNo")).getAccNo(), text(in, "payAcctName"))
                .payee(text(in, "rcvAcctNo"), text(in, "rcvAcctName"), text(in, "rcvBankNo"))
                .amount(decimal(text(in, "amount")), text(in, "currency"))
                .text(text(in, "remark"), text(in, "purpose")));
        out.addProperty("transId", transId);
        out.addProperty("transStatus", "2");
        out.addProperty("bankSerialNo", p.getBankSerial());
        return p.toString();
    }

    /** IESI109008: the state of the transfer transId. */
    private String status(JsonObject in, JsonObject out) throws Refusal {
        String transId = text(in, "transId");
        Payment p = ledger.payment(transId);
        if (p == null || Refusal.own(ledger, BANK_CODE, p.getPayerAccNo()) == null) {
            throw new Refusal("交易不存在：" + transId);
        }
        String state = p.getStatus() == Payment.Status.SUCCESS ? "0" : p.getStatus() == Payment.Status.FAILED ? "1" : "2";
        out.addProperty("transId", transId);
        out.addProperty("transStatus", state);
        out.addProperty("bankSerialNo", p.getBankSerial());
        out.addProperty("amount", amount(p.getAmount()));
        out.addProperty("errCode", p.getStatus() == Payment.Status.FAILED ? "E0101" : "");
        out.addProperty("errMsg", p.getReason());
        return transId + " transStatus " + state + " " + p.getReason();
    }

    // ------------------------------------------------------------------ helpers

    private Account account(String accNo) throws Refusal {
        return Refusal.account(ledger, BANK_CODE, accNo);
    }

    private static JsonObject json(String text) throws Refusal {
        try {
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(E_MESSAGE, "报文格式错误：" + e.getMessage());
        }
    }

    /** The field's text, or null when it is missing or null. */
    private static String text(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    private static LocalDate day(JsonObject in, String name) throws Refusal {
        try {
            return LocalDate.parse(String.valueOf(text(in, name)), DAY);
        } catch (DateTimeParseException e) {
            throw new Refusal(name + "日期格式错误，应为yyyyMMdd");
        }
    }

    private static int number(JsonObject in, String name) throws Refusal {
        try {
            return Integer.parseInt(String.valueOf(text(in, name)));
        } catch (NumberFormatException e) {
            throw new Refusal(name + "应为数字");
        }
    }
}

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
 * <p>Deposits between a company's current account curAcctNo and its deposit account fixedAcctNo (same holder,
 * ledger type 定期存款账户 for transType 1/2, 通知存款账户 for 3/4), keyed by transId: IESI109011 transType 1
 * moves amount to the fixed account for depositTerm 01..06 (3, 6, 12, 24, 36, 60 months: endDate), 2 draws it
 * back, 3 moves it to the notice account; 4 without notifyId enters a withdrawal notice of amount (no money
 * moves; its notice number is this transId), 4 with notifyId draws that open notice's amount to the current
 * account. IESI109012 cancels the open notice notifyId. IESI109013 answers in list the results of those transIds
 * that were of transType. A result: transId, transStatus, bankSerialNo, fixedAcctNo, amount, openDate and endDate
 * (yyyyMMdd) of a deposit, errCode, errMsg.
 *
 * <p>Codes: respCode 00000 done comes from the bank's code; the others are this stand-in's own: E0001 refused
 * (account unknown or not this bank's, not the holder's deposit account, transId empty or used, no such
 * transaction or open notice, bad field), E0002 bad message (not JSON, signature missing or not matching, custId
 * empty), E0003 transaction not supported. Transfer and deposit states (from the bank's code): transStatus 0 success, 1 failed (errCode E0101 and the reason in errMsg), 2 processing.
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

    private static final String FIXED = "定期存款账户";
    private static final String NOTICE = "通知存款账户";
    private static final int[] TERM_MONTHS = {3, 6, 12, 24, 36, 60};

    /** One deposit movement, withdrawal notice or notice cancellation. */
    private static final class Deposit {
        final String transType;
        final String accNo;
        final BigDecimal amount;
        final String openDate;
        final String endDate;
        final String serial;

        Deposit(String transType, String accNo, BigDecimal amount, String openDate, String endDate, String serial) {
            this.transType = transType;
            this.accNo = accNo;
            this.amount = amount;
            this.openDate = openDate;
            this.endDate = endDate;
            this.serial = serial;
        }
    }

    /** The deposits by transId, and the open withdrawal notices by notice number. */
    private final Map<String, Deposit> deposits = new HashMap<>();
    private final Map<String, Deposit> notices = new HashMap<>();

    private XibDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
        trades.put("IESI109001", this::balance);
        trades.put("IESI109002", (in, out) -> detail(in, out, ledger.now().toLocalDate(), ledger.now().toLocalDate(), 1, Integer.MAX_VALUE));
        trades.put("IESI109003", (in, out) -> detail(in, out, day(in, "beginDate"), day(in, "endDate"), number(in, "pageNo"), number(in, "pageSize")));
        trades.put("IESI109006", (in, out) -> transfer(in, out, true));
        trades.put("IESI109007", (in, out) -> transfer(in, out, "1".equals(text(in, "sameBankFlag"))));
        trades.put("IESI109008", this::status);
        trades.put("IESI109011", this::deposit);
        trades.put("IESI109012", this::cancelNotice);
        trades.put("IESI109013", this::depositResults);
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
        String state = state(p);
        out.addProperty("transId", transId);
        out.addProperty("transStatus", state);
        out.addProperty("bankSerialNo", p.getBankSerial());
        out.addProperty("amount", amount(p.getAmount()));
        out.addProperty("errCode", p.getStatus() == Payment.Status.FAILED ? "E0101" : "");
        out.addProperty("errMsg", p.getReason());
        return transId + " transStatus " + state + " " + p.getReason();
    }

    // ------------------------------------------------------------------ IESI109011, IESI109012, IESI109013

    /** IESI109011: one deposit movement or withdrawal notice of transType. */
    private synchronized String deposit(JsonObject in, JsonObject out) throws Refusal {
        String transId = newDeposit(in);
        String type = String.valueOf(text(in, "transType"));
        if (!type.matches("[1-4]")) {
            throw new Refusal("交易类型应为1~4：" + type);
        }
        Account current = account(text(in, "curAcctNo"));
        Account deposit = depositAccount(current, text(in, "fixedAcctNo"), type.compareTo("3") < 0 ? FIXED : NOTICE);
        BigDecimal amount = decimal(text(in, "amount"));
        String notifyId = text(in, "notifyId");
        String today = ledger.now().format(DAY);
        String term = String.valueOf(text(in, "depositTerm"));
        String endDate = "";
        if ("1".equals(type)) {
            if (!term.matches("0[1-6]")) {
                throw new Refusal("存期错误，应为01~06：" + term);
            }
            endDate = ledger.now().plusMonths(TERM_MONTHS[term.charAt(1) - '1']).format(DAY);
        } else if ("4".equals(type) && (notifyId == null || notifyId.isEmpty())) {
            if (amount == null || amount.signum() <= 0 || amount.compareTo(deposit.getAvailableBalance()) > 0) {
                throw new Refusal("支取通知金额应大于0且不超过通知存款余额" + amount(deposit.getAvailableBalance()));
            }
            Deposit notice = new Deposit(type, deposit.getAccNo(), amount, "", "", ledger.nextSerial());
            deposits.put(transId, notice);
            notices.put(transId, notice);
            result(transId, notice, out);
            return transId + " notice of " + amount(amount) + " on " + deposit.getAccNo();
        } else if ("4".equals(type) && notice(notifyId, deposit).amount.compareTo(amount == null ? BigDecimal.ZERO : amount) != 0) {
            throw new Refusal("支取金额与支取通知金额不符：" + notifyId);
        }
        boolean in2deposit = "1".equals(type) || "3".equals(type);
        Payment p = ledger.transfer(new TransferOrder(BANK_CODE, true, transId)
                .payer((in2deposit ? current : deposit).getAccNo(), null)
                .payee((in2deposit ? deposit : current).getAccNo(), null, null)
                .amount(amount, text(in, "currency"))
                .text(new String[]{"活期转定期", "定期转活期", "活期转通知存款", "通知存款支取"}[type.charAt(0) - '1'], transId));
        if (notifyId != null && p.getStatus() != Payment.Status.FAILED) {
            notices.remove(notifyId);
        }
        Deposit d = new Deposit(type, deposit.getAccNo(), amount, in2deposit ? today : "", endDate, p.getBankSerial());
        deposits.put(transId, d);
        result(transId, d, out);
        return p.toString();
    }

    /** IESI109012: cancels the open withdrawal notice notifyId. */
    private synchronized String cancelNotice(JsonObject in, JsonObject out) throws Refusal {
        String transId = newDeposit(in);
        Account deposit = depositAccount(account(text(in, "curAcctNo")), text(in, "fixedAcctNo"), NOTICE);
        String notifyId = text(in, "notifyId");
        Deposit d = new Deposit("4", deposit.getAccNo(), notice(notifyId, deposit).amount, "", "", ledger.nextSerial());
        notices.remove(notifyId);
        deposits.put(transId, d);
        result(transId, d, out);
        return transId + " cancelled notice " + notifyId;
    }

    /** IESI109013: the results of the transIds that were of transType. */
    private synchronized String depositResults(JsonObject in, JsonObject out) throws Refusal {
        JsonElement ids = in.get("transIds");
        if (ids == null || !ids.isJsonArray()) {
            throw new Refusal("缺少交易流水号transIds");
        }
        JsonArray list = new JsonArray();
        for (JsonElement id : ids.getAsJsonArray()) {
            Deposit d = id.isJsonNull() ? null : deposits.get(id.getAsString());
            if (d != null && d.transType.equals(text(in, "transType"))) {
                JsonObject r = new JsonObject();
                result(id.getAsString(), d, r);
                list.add(r);
            }
        }
        out.add("list", list);
        return list.size() + " of " + ids.getAsJsonArray().size() + " found";
    }

    /** The transId of a new deposit; an empty or used one refuses the request. */
    private String newDeposit(JsonObject in) throws Refusal {
        String transId = text(in, "transId");
        if (transId == null || transId.isEmpty() || deposits.containsKey(transId) || ledger.payment(transId) != null) {
            throw new Refusal("交易流水号为空或重复：" + transId);
        }
        return transId;
    }

    /** The current account holder's deposit account of the type; any other refuses the request. */
    private Account depositAccount(Account current, String accNo, String type) throws Refusal {
        Account a = account(accNo);
        if (!type.equals(a.getType()) || !a.getName().equals(current.getName())) {
            throw new Refusal("不是同一客户的活期账户和" + type + "：" + current.getAccNo() + "，" + accNo);
        }
        return a;
    }

    /** The open withdrawal notice notifyId of the notice account; any other refuses the request. */
    private Deposit notice(String notifyId, Account deposit) throws Refusal {
        Deposit n = notifyId == null ? null : notices.get(notifyId);
        if (n == null || !n.accNo.equals(deposit.getAccNo())) {
            throw new Refusal("没有该通知存款账户未支取的支取通知：" + notifyId);
        }
        return n;
    }

    /** The deposit's result; a movement's state is its ledger payment's. */
    private void result(String transId, Deposit d, JsonObject out) {
        Payment p = ledger.payment(transId);
        out.addProperty("transId", transId);
        out.addProperty("transStatus", p == null ? "0" : state(p));
        out.addProperty("bankSerialNo", d.serial);
        out.addProperty("fixedAcctNo", d.accNo);
        out.addProperty("amount", amount(d.amount));
        out.addProperty("openDate", d.openDate);
        out.addProperty("endDate", d.endDate);
        out.addProperty("errCode", p != null && p.getStatus() == Payment.Status.FAILED ? "E0101" : "");
        out.addProperty("errMsg", p == null ? "" : p.getReason());
    }

    // ------------------------------------------------------------------ helpers

    /** transStatus of a payment: 0 success, 1 failed, 2 processing. */
    private static String state(Payment p) {
        return p.getStatus() == Payment.Status.SUCCESS ? "0" : p.getStatus() == Payment.Status.FAILED ? "1" : "2";
    }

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

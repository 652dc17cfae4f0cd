// Stand-in for China Zheshang Bank's open platform (049_opa, "ZSB_OPA"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays China Zheshang Bank's open platform as 049_opa reaches it through the platform SDK: an HTTP POST of
 * UTF-8 JSON {"header":{appid, openid, msgtype, traceno, timestamp}, "body":{..}} to {@code .../<msgtype>},
 * signed in the HTTP header "sign" (hex HMAC-SHA256 under the application key, which the stand-in does not
 * hold: it checks there is one), answered with {"resultcode", "resultdesc", "traceno", "body"}.
 * Interfaces: yqwfw_qryAccBalance (bal, availableBal, yestodayBal), yqwfw_qryAccountingDetails (a
 * statement file announced as detailFileName, fetched by a POST of {fileid} to {@code .../download}: one
 * summary line, then one line per transaction of 15 quoted comma-separated fields: account, name, balance,
 * other account, other name, other bank code, other bank, 1 debit/2 credit, currency, amount, serial,
 * yyyyMMdd, HHmmss, reference, remark), yqwfw_transfer (refused at once when the payer side fails, else
 * accepted without a status), yqwfw_qryTransferResult (status S, F with errMsg, or P processing).
 *
 * <p>Codes: 000000 success and 10011 no statement records come from 049's parser; the others are this
 * stand-in's choice: 10001 bad request or missing signature, 10002 unknown interface, 10003 unknown
 * account, 10004 bad field, 10005 no such transfer, 10006 duplicate clientSerialNo, 10007 transfer refused.
 */
public final class ZsbOpaFront extends HttpFront {

    public static final String NAME = "ZSB_OPA";
    static final String BANK_CODE = "ZSB";

    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    /** Failures the bank sees before it accepts a transfer; the others show in the result query. */
    private static final Set<Payment.Failure> REFUSED = EnumSet.of(Payment.Failure.UNKNOWN_PAYER,
            Payment.Failure.PAYER_NAME_MISMATCH, Payment.Failure.INVALID_AMOUNT, Payment.Failure.CURRENCY_MISMATCH,
            Payment.Failure.INSUFFICIENT_FUNDS);

    /** Statement files by file id, until downloaded. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private ZsbOpaFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static ZsbOpaFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        ZsbOpaFront front = new ZsbOpaFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        JsonObject in;
        try {
            in = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.text(400, "request is not a JSON object");
        }
        if ("download".equals(name)) {
            byte[] file = files.remove(text(in, "fileid"));
            return file == null ? Reply.text(404, "no file " + text(in, "fileid"))
                    : new Reply(200, "application/octet-stream", file, "download " + file.length + " bytes");
        }
        JsonObject header = in.has("header") && in.get("header").isJsonObject() ? in.getAsJsonObject("header") : null;
        JsonObject body = in.has("body") && in.get("body").isJsonObject() ? in.getAsJsonObject("body") : new JsonObject();
        String sign = request.headers.getFirst("sign");
        JsonObject answer;
        if (header == null || text(header, "appid").isEmpty() || text(header, "openid").isEmpty()
                || !name.equals(text(header, "msgtype")) || sign == null || !sign.matches("[0-9a-f]{64}")) {
            answer = answer("10001", "请求报文头或签名不正确", null);
        } else if ("yqwfw_qryAccBalance".equals(name)) {
            answer = balance(body);
        } else if ("yqwfw_qryAccountingDetails".equals(name)) {
            answer = details(body);
        } else if ("yqwfw_transfer".equals(name)) {
            answer = transfer(body);
        } else if ("yqwfw_qryTransferResult".equals(name)) {
            answer = result(body);
        } else {
            answer = answer("10002", "不支持的接口：" + name, null);
        }
        answer.addProperty("traceno", header == null ? "" : text(header, "traceno"));
        String json = answer.toString();
        return new Reply(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8),
                name + " " + json);
    }

    private JsonObject balance(JsonObject body) {
        Account a = Refusal.own(ledger, BANK_CODE, text(body, "accNo"));
        if (a == null) {
            return answer("10003", "账户不存在或非本行账户：" + text(body, "accNo"), null);
        }
        JsonObject out = new JsonObject();
        out.addProperty("accNo", a.getAccNo());
        out.addProperty("currency", a.getCurrency());
        out.addProperty("bal", amount(a.getBalance()));
        out.addProperty("availableBal", amount(a.getAvailableBalance()));
        out.addProperty("yestodayBal", amount(ledger.balanceAt(a.getAccNo(), ledger.now().toLocalDate().minusDays(1))));
        return answer("000000", "交易成功", out);
    }

    private JsonObject details(JsonObject body) {
        Account a = Refusal.own(ledger, BANK_CODE, text(body, "accNo"));
        LocalDate start = Ledger.date(text(body, "startDate"), DATE);
        LocalDate end = Ledger.date(text(body, "endDate"), DATE);
        if (a == null) {
            return answer("10003", "账户不存在或非本行账户：" + text(body, "accNo"), null);
        }
        if (start == null || end == null || start.isAfter(end)) {
            return answer("10004", "起止日期应为yyyyMMdd且开始日期不晚于结束日期", null);
        }
        List<Transaction> found = ledger.transactions(a.getAccNo(), start, end);
        if (found.isEmpty()) {
            return answer("10011", "查询无记录", null);
        }
        StringBuilder file = new StringBuilder(csv(a.getAccNo(), start.format(DATE), end.format(DATE),
                String.valueOf(found.size()))).append('\n');
        for (Transaction t : found) {
            Account opp = ledger.account(t.getOppAccNo());
            file.append(csv(a.getAccNo(), a.getName(), amount(t.getBalanceAfter()), t.getOppAccNo(), t.getOppAccName(),
                    opp == null ? "" : opp.getCnaps(), t.getOppBankName(), t.isDebit() ? "1" : "2", t.getCurrency(),
                    amount(t.getAmount()), t.getSerialNo(), t.getDateTime().format(DATE), t.getDateTime().format(TIME),
                    t.getReference(), t.getExplanation())).append('\n');
        }
        String fileId = "DTL" + ledger.nextSerial();
        files.put(fileId, file.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject out = new JsonObject();
        out.addProperty("detailFileName", fileId);
        out.addProperty("count", found.size());
        return answer("000000", "交易成功", out);
    }

    private JsonObject transfer(JsonObject body) {
        String serial = text(body, "clientSerialNo");
        if (serial.isEmpty()) {
            return answer("10004", "clientSerialNo不能为空", null);
        }
        boolean sameBank = "1".equals(text(body, "sameBankFlag"));
        Payment p;
        try {
            p = ledger.transfer(new TransferOrder(BANK_CODE, sameBank, serial)
                    .payer(text(body, "payAccNo"), text(body, "payAccName"))
                    .payee(text(body, "rcvAccNo"), text(body, "rcvAccName"), sameBank ? null : text(body, "rcvBankNo"))
                    .amount(decimal(text(body, "amount")), text(body, "currency"))
                    .text(text(body, "remark"), text(body, "use")));
        } catch (Ledger.DuplicateSerialException e) {
            return answer("10006", "客户端流水号重复：" + serial, null);
        }
        if (p.getStatus() == Payment.Status.FAILED && REFUSED.contains(p.getFailure())) {
            return answer("10007", p.getReason(), null);
        }
        return answer("000000", "受理成功", order(p));
    }

    private JsonObject result(JsonObject body) {
        String serial = text(body, "clientSerialNo");
        Payment p = ledger.payment(serial);
        if (p == null || !p.getPayerAccNo().equals(text(body, "payAccNo"))) {
            return answer("10005", "交易不存在：" + serial, null);
        }
        JsonObject out = order(p);
        out.addProperty("status", p.getStatus() == Payment.Status.SUCCESS ? "S"
                : p.getStatus() == Payment.Status.FAILED ? "F" : "P");
        out.addProperty("errMsg", p.getReason());
        return answer("000000", "交易成功", out);
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject order(Payment p) {
        JsonObject out = new JsonObject();
        out.addProperty("clientSerialNo", p.getClientSerial());
        out.addProperty("bankSerialNo", p.getBankSerial());
        return out;
    }

    private static JsonObject answer(String code, String desc, JsonObject body) {
        JsonObject out = new JsonObject();
        out.addProperty("resultcode", code);
        out.addProperty("resultdesc", desc);
        if (body != null) {
            out.add("body", body);
        }
        return out;
    }

    /** Quoted fields joined by commas; a comma inside a field becomes a full-width one. */
    private static String csv(String... fields) {
        StringBuilder line = new StringBuilder();
        for (String f : fields) {
            line.append(line.length() == 0 ? "" : ",").append('"')
                    .append(f == null ? "" : f.replace(',', '，').replace("\"", "")).append('"');
        }
        return line.toString();
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }
}

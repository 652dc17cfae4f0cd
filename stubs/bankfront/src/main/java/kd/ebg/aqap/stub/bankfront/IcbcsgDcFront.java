// Stand-in for the ICBC open platform gateway that ICBC (Singapore) is reached through (029_dc, "ICBCSG_DC"),
// written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the ICBC open platform gateway as 029_dc's client ({@code com.icbc.api.DefaultIcbcClient}) talks to it:
 * a form POST (charset from the Content-Type) to the API's path with app_id, msg_id, format, charset,
 * sign_type, timestamp, biz_content (JSON), ca (CA signing) and sign. The gateway checks the sign the way the
 * client makes it: over the path, "?" and the other parameters sorted by name as name=value joined by "&amp;",
 * SHA1withRSA for sign_type RSA, SHA256withRSA for RSA2 and CA, with the public key registered for the app.
 * The answer is JSON {@code {"response_biz_content":{..},"sign":".."}}, signed with the gateway's key by the
 * same algorithm; response_biz_content carries return_code (0 = done) and return_msg.
 *
 * <p>APIs: {@value #BALANCE} (account, currency: balance, available_balance), {@value #DETAIL} (account,
 * currency, begin_date, end_date yyyyMMdd, next_tag: details of {@value #PAGE} lines a page, next_tag = position
 * of the next), {@value #PAY} (serial_no, payer/payee account and name, same_bank 1/0, currency, amount: one
 * ledger transfer, answered 0 once taken) and {@value #PAY_RESULT} (serial_no: status SUCCESS, FAIL or
 * PROCESSING, status_msg).
 *
 * <p>Codes: 400016 unknown app, 400017 signature wrong, 400011 timestamp more than 10 minutes off, 500018 no
 * such API and 10660001 bad field come from 029's code table; this stand-in's own: 10660002 unknown account
 * or not this bank's, 10660003 serial_no already used, 10660004 no such payment. The example app
 * {@value #APP_ID} and both key pairs were made for this project.
 */
public final class IcbcsgDcFront extends HttpFront {

    public static final String NAME = "ICBCSG_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "ICBCSG";
    static final String APP_ID = "10000000000000029001";
    static final String BALANCE = "/api/mybank/enterprise/account/qaccbal/V1";
    static final String DETAIL = "/api/mybank/enterprise/account/qhisdetail/V1";
    static final String PAY = "/api/mybank/enterprise/pay/overseapay/V1";
    static final String PAY_RESULT = "/api/mybank/enterprise/pay/qoverseapay/V1";
    static final int PAGE = 5;

    /** The public key registered for {@link #APP_ID}. */
    private static final String APP_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtcrPYrqcYRRSE2JhGHtoEhL/csrqFnWn"
            + "LgrM5x7YYjDs0XHSZrEqe/a20cX6fd9FeIq4v8/NFnWoNBPyyb7XUQWxaAdRZZb2OGQXy/lU+tv7Hcr0QGApVFqaf4VgCBJiPmQCy0QPqjD"
            + "qn11S/7Ti/eMiKSbGz33b4ym9zKcg1zXG9ZVdC/k2QNDqfBO6qRcVnv/NUc40d5/bEMRogONELcG95hocMeSltnaNNu2HvYlIIoSEQktkib4"
            + "6Q3K+oUDRnUXtvxA3oZ/e4dGHEqOo0vKuNU18iFM2M9GFV1Jd1fM2nXu7wlwgNd6hlecqsN0BI+9vmhRCL0Cu35CfF+abaQIDAQAB";
    /** The gateway's own key that signs the answers. */
    private static final String GATEWAY_PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDjWj78ssA4WuBgC0zJ8h1dDELJp+oC8pDrHP1kvcWR2xf/g0W9"
            + "9mGcO9RJiKBLAZlCNKBYqoGj9QcNQ5bTbPN9ShuNVxuhkxASIdvdw2b5EyQcN4hKMzUC2xcmy4TyXHeWU4C+SqJIG+Hoz01lPC+m"
            + "z8/s2x/VDbahMOV/lbbPUtg+qaAPBeSO+HYY3WQj5iNgJmdQKBqVjuTXykhW4SlWP2DHl6zAyWGRhMeWCIMerF5kq2p3EduAJwY0"
            + "D2fU4SxGGYbC3/pKJk1dakjLeYyA+i6ln7BQ6SYMLrrHbO0sVFhY6xpQbRmTyA3oe+EFjm3CJTYmQtnIg1b+rGaG5VTbAgMBAAEC"
            + "gf9yHlp/fTn/D56Qlxt0QpN6oSzlC+PqltcnLOYEKz2AePkSyFG5iHJ2eZGVV38eJy9GjCPwXaW1JsjjX4nVllqiCRDLYW39LFRk"
            + "xZoXNn35iCIYB8fhdtKlHFQCpSWWgdOFIWT+H3hVuakrsuKmbg99K9KykUrpJnkFcAXChOO+LGTft9Bc/Xd0FnZEMBvM+vti1EtT"
            + "VY6/JrexPa731h/kMUbHEucNeTgSuRsR2iE7JIR4draAtLQ7ZsWV17s1aunRh+bgD4mN3Z1zJU2G6B1Rws7uWcvPQO6KYMI+XZLu"
            + "mzoxyukLhTxw40oHF8w9yeBQnCDV8ITE2vnJ8gDlMIECgYEA/aNDv+dWqA/Q7YE/0QEXrp7PX3iax7MbVvPQc1rBFC5m2YD9m0Hw"
            + "Ms9KYjfIy0AARTr6jtRlPY8RrW4ybam9EbI1DaKRJUVjTR+eeYOTUMC0rgvCn7U56gmMNYEr0jPDtRAUtR4eIhSKYdgBV6TWdDd9"
            + "iHiPDlOktZRTa9QR8VsCgYEA5XhPlkfzT4kB2ZFXGaIhkOmPcx0GFfX1HqNPvqdqmy0w2QQpJiluDspP9Dl6F1Sqm212t9ehP29h"
            + "CxpN5yPfIRSAbF0lK3OF5rXOS3NPif5HPXqqzoulyd4oZicgmOJKl7paqz9lUTlEL7gPTfD7edVkDmjV8+GyUHF6Q7toAoECgYEA"
            + "wpROtFkgRLwldx8xuwCQj3jr8/0NGOjRr4pKP0S/XOEgK/pmFIaoZAJcuS68jxihXHsbnxlYNbqdQCSK8VBHaN0DEFvH6ATsYk1A"
            + "gU4sZMYBlogVHfqk3GPIuX9IA/GMUUpt6Gibi1+greFNXlRp5Sxw1JJQhRgsAtUwjkdaIIMCgYEAgepLpNm3dyAqW/NdTLXuKw0Q"
            + "miukdmp6DI6JZ3eBc7lyHmusoF50YQtJmQuxg+P7c2PWAt+h+zgjyRVrZaF5glEJJFDX6nHNLYFg+naeYZIE41m/upB1nISaertM"
            + "SUJU2PI4wxtxUTsKz7l1cLsupRubOk1AVINDYSfeANrpWAECgYBIrG6+jv+Y1SAcKVETrbByMwXMQsuyBdsKjSC+IYqbn25oTTT2"
            + "4YWYuLx2QdpaM1joDwzr3wi/zZg2Okbxp6ejAuuUZD4+s5oisJaiQ8uBbFH2wKb8fSv89LoXoqeUWKble36kan2A+oGEZC+eODXH"
            + "mpqEXRA0efO+AB15hKcJbg==";

    private static final Pattern HEADER_CHARSET = Pattern.compile("charset\\s*=\\s*\"?([A-Za-z0-9._:-]+)");
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    private final PublicKey appKey;
    private final PrivateKey gatewayKey;

    private IcbcsgDcFront(Ledger ledger, PrintStream log) throws GeneralSecurityException {
        super(NAME, ledger, log);
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        appKey = rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(APP_PUBLIC_KEY)));
        gatewayKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(GATEWAY_PRIVATE_KEY)));
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static IcbcsgDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        IcbcsgDcFront front;
        try {
            front = new IcbcsgDcFront(ledger, log);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load the gateway keys", e);
        }
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        Charset charset = StandardCharsets.UTF_8;
        Matcher m = HEADER_CHARSET.matcher(request.contentType == null ? "" : request.contentType);
        if (m.find() && Charset.isSupported(m.group(1))) {
            charset = Charset.forName(m.group(1));
        }
        Map<String, String> params = new TreeMap<>();
        for (String pair : new String(request.body, charset).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset.name()));
            }
        }
        String algorithm = "RSA".equalsIgnoreCase(params.get("sign_type")) ? "SHA1withRSA" : "SHA256withRSA";
        String sign = params.remove("sign");
        JsonObject biz = new JsonObject();
        String summary;
        if (!APP_ID.equals(params.get("app_id"))) {
            summary = error(biz, 400016, "app not registered: " + params.get("app_id"));
        } else if (sign == null || !verify(request.path, params, sign, algorithm, charset)) {
            summary = error(biz, 400017, "signature does not match");
        } else if (!recent(params.get("timestamp"))) {
            summary = error(biz, 400011, "timestamp out of range: " + params.get("timestamp"));
        } else {
            JsonObject in;
            try {
                in = JsonParser.parseString(params.getOrDefault("biz_content", "")).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                in = null;
            }
            summary = in == null ? error(biz, 10660001, "biz_content is not a JSON object") : api(request.path, in, biz);
        }
        String bizText = biz.toString();
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(gatewayKey);
        signer.update(bizText.getBytes(charset));
        String answer = "{\"response_biz_content\":" + bizText + ",\"sign\":\""
                + Base64.getEncoder().encodeToString(signer.sign()) + "\"}";
        return new Reply(200, "application/json; charset=" + charset.name(), answer.getBytes(charset), summary);
    }

    private String api(String path, JsonObject in, JsonObject out) {
        switch (path) {
            case BALANCE:
                return balance(in, out);
            case DETAIL:
                return detail(in, out);
            case PAY:
                return pay(in, out);
            case PAY_RESULT:
                return result(in, out);
            default:
                return error(out, 500018, "no such API: " + path);
        }
    }

    private String balance(JsonObject in, JsonObject out) {
        Account a = account(in);
        if (a == null) {
            return error(out, 10660002, "account not found at this bank: " + text(in, "account"));
        }
        ok(out);
        out.addProperty("account", a.getAccNo());
        out.addProperty("currency", a.getCurrency());
        out.addProperty("balance", amount(a.getBalance()));
        out.addProperty("available_balance", amount(a.getAvailableBalance()));
        return a.getAccNo() + " " + amount(a.getBalance());
    }

    private String detail(JsonObject in, JsonObject out) {
        Account a = account(in);
        if (a == null) {
            return error(out, 10660002, "account not found at this bank: " + text(in, "account"));
        }
        LocalDate begin;
        LocalDate end;
        int from;
        try {
            begin = LocalDate.parse(text(in, "begin_date"), DAY);
            end = LocalDate.parse(text(in, "end_date"), DAY);
            from = text(in, "next_tag").isEmpty() ? 0 : Integer.parseInt(text(in, "next_tag"));
        } catch (DateTimeParseException | NumberFormatException e) {
            return error(out, 10660001, "begin_date/end_date must be yyyyMMdd, next_tag a position");
        }
        if (begin.isAfter(end)) {
            return error(out, 10660001, "begin_date after end_date");
        }
        List<Transaction> lines = ledger.transactions(a.getAccNo(), begin, end);
        int to = Math.min(from + PAGE, lines.size());
        ok(out);
        out.addProperty("next_tag", to < lines.size() ? String.valueOf(to) : "");
        JsonArray details = new JsonArray();
        for (Transaction t : lines.subList(Math.min(from, to), to)) {
            JsonObject d = new JsonObject();
            d.addProperty("date", t.getDateTime().format(DAY));
            d.addProperty("time", t.getDateTime().format(DateTimeFormatter.ofPattern("HHmmss")));
            d.addProperty("only_sequence", t.getSerialNo() + (t.isDebit() ? "D" : "C"));
            d.addProperty("currency", t.getCurrency());
            d.addProperty("debit_amount", t.isDebit() ? amount(t.getAmount()) : "0.00");
            d.addProperty("credit_amount", t.isDebit() ? "0.00" : amount(t.getAmount()));
            d.addProperty("balance", amount(t.getBalanceAfter()));
            d.addProperty("opp_account", t.getOppAccNo());
            d.addProperty("opp_name", t.getOppAccName());
            d.addProperty("opp_bank", t.getOppBankName());
            d.addProperty("summary", t.getExplanation());
            details.add(d);
        }
        out.add("details", details);
        return a.getAccNo() + " lines " + from + "-" + to + " of " + lines.size();
    }

    private String pay(JsonObject in, JsonObject out) {
        String serial = text(in, "serial_no");
        BigDecimal amount = Ledger.decimal(text(in, "amount"));
        if (serial.isEmpty() || amount == null) {
            return error(out, 10660001, "serial_no and amount are required");
        }
        boolean sameBank = "1".equals(text(in, "same_bank"));
        Payment p;
        try {
            p = ledger.transfer(new TransferOrder(BANK_CODE, sameBank, serial)
                    .payer(text(in, "payer_account"), text(in, "payer_name"))
                    .payee(text(in, "payee_account"), text(in, "payee_name"), null)
                    .amount(amount, text(in, "currency"))
                    .text(text(in, "purpose"), serial));
        } catch (Ledger.DuplicateSerialException e) {
            return error(out, 10660003, "serial_no already used: " + serial);
        }
        ok(out);
        out.addProperty("serial_no", serial);
        return serial + " taken (" + p.getStatus() + (p.getReason().isEmpty() ? "" : " " + p.getReason()) + ")";
    }

    private String result(JsonObject in, JsonObject out) {
        String serial = text(in, "serial_no");
        Payment p = ledger.payment(serial);
        if (p == null) {
            return error(out, 10660004, "no payment with serial_no " + serial);
        }
        ok(out);
        out.addProperty("serial_no", serial);
        out.addProperty("status", p.getStatus() == Payment.Status.SUCCESS ? "SUCCESS"
                : p.getStatus() == Payment.Status.FAILED ? "FAIL" : "PROCESSING");
        out.addProperty("status_msg", p.getStatus() == Payment.Status.FAILED ? p.getReason() : "");
        return serial + " " + p.getStatus() + (p.getReason().isEmpty() ? "" : " " + p.getReason());
    }

    // ------------------------------------------------------------------ helpers

    private boolean verify(String path, Map<String, String> params, String sign, String algorithm, Charset charset)
            throws GeneralSecurityException {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            content.append(content.length() == 0 ? path + "?" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(appKey);
        verifier.update(content.toString().getBytes(charset));
        try {
            return verifier.verify(Base64.getMimeDecoder().decode(sign));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return false;
        }
    }

    private boolean recent(String timestamp) {
        try {
            LocalDateTime t = LocalDateTime.parse(String.valueOf(timestamp), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            return Duration.between(t, ledger.now()).abs().toMinutes() <= 10;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /** This bank's account named in the request, in its currency (an empty currency is any); null if not. */
    private Account account(JsonObject in) {
        Account a = Refusal.own(ledger, BANK_CODE, text(in, "account"));
        boolean currency = text(in, "currency").isEmpty() || a != null && Ledger.sameCurrency(text(in, "currency"), a.getCurrency());
        return a != null && currency ? a : null;
    }

    private static void ok(JsonObject out) {
        out.addProperty("return_code", 0);
        out.addProperty("return_msg", "success");
    }

    private static String error(JsonObject out, int code, String msg) {
        out.addProperty("return_code", code);
        out.addProperty("return_msg", msg);
        return code + " " + msg;
    }

    private static String text(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString().trim() : "";
    }
}

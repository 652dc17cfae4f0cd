// Stand-in for Ping An Bank's open-platform front-end server (038_opa, "PAB_OPA"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays Ping An Bank's open platform as 038_opa's packers and parsers expect it: an HTTP POST to any path
 * whose body is one {@link PabCodec} message followed by its signature (6-digit byte length, then the
 * Base64 SHA1withRSA signature of head and body), answered with a {@link PabCodec} message. The stand-in
 * does not hold the enterprise's certificate: it checks that the signature is there and is Base64 of the
 * stated length, not what it signs. Trade codes: 4001 balance and 4013 statement (shared with 037, see
 * PabCodec), 400410 account sign-up (OpFlag A) or cancellation (D) for a group (ZuID), 400411 its result.
 *
 * <p>An application is decided when it arrives (this stand-in has no online bank to authorize it in):
 * Stt 0 when the account is this bank's, its name matches and (for D) it was signed up in that group,
 * else Stt 3 (information does not match); the Stt values are 038's ApplyStatus codes.
 */
public final class PabOpaFront extends HttpFront {

    public static final String NAME = "PAB_OPA";

    private final PabCodec codec;
    /** Application ThirdVoucher to {ZuID, AccountNo, Stt, BsnStr}. */
    private final Map<String, String[]> applications = new ConcurrentHashMap<>();
    /** "ZuID/AccountNo" of the accounts signed up. */
    private final Set<String> signed = ConcurrentHashMap.newKeySet();

    private PabOpaFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
        this.codec = new PabCodec(ledger);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static PabOpaFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        PabOpaFront front = new PabOpaFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        if (!"POST".equalsIgnoreCase(request.method)) {
            return Reply.text(405, "POST a signed message to this server");
        }
        PabCodec.Message m = null;
        PabCodec.Answer a;
        try {
            m = PabCodec.read(request.body);
            a = signed(m.rest) ? answer(m) : PabCodec.error(PabCodec.E_SIGNATURE, "报文签名缺失或格式错误");
        } catch (IllegalArgumentException | org.jdom.JDOMException e) {
            a = PabCodec.error(PabCodec.E_MESSAGE, "报文格式错误：" + e.getMessage());
        }
        return new Reply(200, "text/plain; charset=" + PabCodec.CHARSET, PabCodec.encode(m == null ? null : m.head, a),
                (m == null ? "" : m.tradeCode + " ") + a.summary);
    }

    /** The bytes after the body: 6-digit length, then that many bytes of Base64. */
    private static boolean signed(byte[] rest) {
        String text = new String(rest, StandardCharsets.ISO_8859_1).trim();
        if (!text.matches("\\d{6}.+") || Integer.parseInt(text.substring(0, 6)) != text.length() - 6) {
            return false;
        }
        try {
            // Only the Base64 is decoded here. Unlike the bank's open platform, this stub never
            // checks the SHA1withRSA signature against the enterprise's certificate, so a message
            // signed with the wrong key is still answered.
            return Base64.getDecoder().decode(text.substring(6)).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private PabCodec.Answer answer(PabCodec.Message m) {
        if (Ledger.isBlank(m.enterpriseCode)) {
            return PabCodec.error(PabCodec.E_MESSAGE, "企业银企直联标准代码为空");
        }
        switch (m.tradeCode) {
            case "4001":
                return codec.balance(m.body);
            case "4013":
                return codec.detail(m.body);
            case "400410":
                return apply(m.body);
            case "400411":
                return queryApply(m.body);
            default:
                return PabCodec.error(PabCodec.E_TRADE, "不支持的交易码：" + m.tradeCode);
        }
    }

    private PabCodec.Answer apply(Element r) {
        String voucher = XmlCodec.text(r, "ThirdVoucher");
        String zuID = XmlCodec.text(r, "ZuID");
        String accNo = XmlCodec.text(r, "AccountNo");
        String op = XmlCodec.text(r, "OpFlag");
        if (Ledger.isBlank(voucher) || Ledger.isBlank(zuID) || !("A".equals(op) || "D".equals(op))) {
            return PabCodec.error(PabCodec.E_FIELD, "ThirdVoucher、ZuID不能为空，OpFlag应为A或D");
        }
        if (applications.containsKey(voucher)) {
            return PabCodec.error(PabCodec.E_DUPLICATE, "ThirdVoucher重复：" + voucher);
        }
        Account a = codec.account(accNo);
        boolean done = a != null && a.getName().equals(XmlCodec.text(r, "AccountName"));
        String key = zuID + "/" + accNo;
        if (done && "A".equals(op)) {
            signed.add(key);
        } else if (done) {
            done = signed.remove(key);
        }
        String stt = done ? "0" : "3";
        applications.put(voucher, new String[]{zuID, accNo, stt, XmlCodec.text(r, "BsnStr")});
        Element out = new Element("Result");
        XmlCodec.add(out, "ThirdVoucher", voucher);
        return PabCodec.ok(out, voucher + " " + op + " " + key + " Stt=" + stt);
    }

    private PabCodec.Answer queryApply(Element r) {
        String voucher = XmlCodec.text(r, "ThirdVoucher");
        String[] app = voucher == null ? null : applications.get(voucher);
        if (app == null || !app[1].equals(XmlCodec.text(r, "AccountNo"))) {
            return PabCodec.error(PabCodec.E_NOT_FOUND, "签约申请不存在：" + voucher);
        }
        Element out = new Element("Result");
        XmlCodec.add(out, "ThirdVoucher", voucher);
        XmlCodec.add(out, "ZuID", app[0]);
        XmlCodec.add(out, "AccountNo", app[1]);
        XmlCodec.add(out, "Stt", app[2]);
        XmlCodec.add(out, "BsnStr", app[3]);
        return PabCodec.ok(out, voucher + " Stt=" + app[2]);
    }
}

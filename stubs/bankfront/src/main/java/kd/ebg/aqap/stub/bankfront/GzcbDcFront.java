// Stand-in for Guangzhou Bank's direct-link front-end server (022_dc, "GZCB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.add;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDate;

/**
 * Plays Guangzhou Bank's direct-link server as 022_dc's packers and parsers expect it: HTTP POST (any path;
 * the client uses its login's "uri") of {@code code|session|length|} + {@code GZCBEBankData(opReq(serialNo,
 * reqTime, ReqParam), signInfo/signed_data)} in the Content-Type's charset, length = the XML's bytes; the
 * answer has the same head over {@code GZCBEBankData/opRep(retCode, errMsg, opResult)}. signed_data is the
 * signing service's signature (msg_id 1005, answered on the same port) of {@code serialNo|reqTime|} and each
 * ReqParam value followed by "|". srv001_signOn (userID +
 * lower-case MD5 of the password, session "-1") hands out the session the other services need.
 *
 * <p>Services (the code's): srv004_accountBalanceQuery (ZHHA, BIZH: balance, available, yesterday's closing
 * balance); srv009_transferResultInfoQuery by JYXH, the client's serial of the transfer: the ledger's
 * payment of that serial, else the payer's statement line whose reference is JYXH (a debit is done; a later
 * credit with the same reference means the transfer came back, failed with that line's text). JYZT: 90
 * success, 91 failed (reason in errMsg), 60 processing.
 *
 * <p>Codes: 0000 success (the code's); the stand-in's choice: E1001 unreadable message or length, E1002 bad
 * field or unknown service, E1003 bad signature, E1004 sign-on refused or invalid session, E2001 not an
 * account of this bank, E3002 no such transaction.
 */
public final class GzcbDcFront extends OpReqFront {

    public static final String NAME = "GZCB_DC";
    public static final String BANK_CODE = "GZCB";

    static final String OK = "0000";

    private GzcbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static GzcbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new GzcbDcFront(ledger, log), port);
    }

    @Override
    protected HttpFront.Reply answer(HttpFront.Request request) throws Exception {
        String charset = charset(request);
        String text = text(request);
        String[] head = text.split("\\|", 4);
        String code = head[0].trim();
        String session = head.length > 1 ? head[1].trim() : "-1";
        Element data = null;
        try {
            data = head.length == 4 && String.valueOf(head[3].getBytes(charset).length).equals(head[2].trim())
                    ? XmlCodec.parse(head[3]) : null;
        } catch (Exception e) {
            data = null;
        }
        Element opReq = data == null ? null : data.getChild("opReq");
        Element param = opReq == null ? null : opReq.getChild("ReqParam");
        Element opRep;
        if (param == null) {
            opRep = opRep("E1001", "报文格式错误：应为 交易码|会话号|报文体字节长度|GZCBEBankData");
        } else if (!FrontSign.sign(signedText(opReq, param)).equals(text(data.getChild("signInfo"), "signed_data"))) {
            opRep = opRep("E1003", "验签失败");
        } else if ("srv001_signOn".equals(code)) {
            opRep = signOn(param);
        } else if (!knows(session)) {
            opRep = opRep("E1004", "会话无效，请重新签到");
        } else if ("srv004_accountBalanceQuery".equals(code)) {
            opRep = balance(param);
        } else if ("srv009_transferResultInfoQuery".equals(code)) {
            opRep = transferResult(text(param, "JYXH"));
        } else {
            opRep = opRep("E1002", "不支持的交易码：" + code);
        }
        Element root = new Element("GZCBEBankData").addContent(opRep);
        String xml = new String(XmlCodec.encode(root, charset), charset).trim();
        String answer = code + "|" + session + "|" + xml.getBytes(charset).length + "|" + xml;
        return reply(answer, charset, code + " " + XmlCodec.text(opRep, "retCode") + " " + XmlCodec.text(opRep, "errMsg"));
    }

    /** serialNo|reqTime|, then each ReqParam value and "|". */
    private static String signedText(Element opReq, Element param) {
        StringBuilder s = new StringBuilder(text(opReq, "serialNo")).append('|').append(text(opReq, "reqTime")).append('|');
        for (Object o : param.getChildren()) {
            Element e = (Element) o;
            s.append(e.getText()).append('|');
        }
        return s.toString();
    }

    private Element signOn(Element param) {
        if (text(param, "userID").isEmpty() || !text(param, "userPWD").matches("[0-9a-f]{32}")) {
            return opRep("E1004", "签到失败：用户ID为空或密码摘要格式错误");
        }
        Element opRep = opRep(OK, "");
        add(XmlCodec.child(opRep, "opResult"), "sessionId", newSession());
        return opRep;
    }

    private Element balance(Element param) {
        Account a = own(text(param, "ZHHA"));
        if (a == null) {
            return opRep("E2001", "账号不存在或非本行账号：" + text(param, "ZHHA"));
        }
        if (!Ledger.sameCurrency(text(param, "BIZH"), a.getCurrency())) {
            return opRep("E1002", "币种与账户币种不符：" + text(param, "BIZH"));
        }
        Element opRep = opRep(OK, "");
        add(XmlCodec.child(opRep, "opResult"), "ZHHA", a.getAccNo(), "ZHYE", amount(a.getBalance()),
                "KYYE", amount(a.getAvailableBalance()), "SRYE", amount(ledger.balanceAt(a.getAccNo(), LocalDate.now().minusDays(1))),
                "BIZH", text(param, "BIZH"));
        return opRep;
    }

    private Element transferResult(String jyxh) {
        Payment p = ledger.payment(jyxh);
        String state = p == null ? null : state(p, "90", "91", "60");
        String reason = p == null ? "" : p.getReason();
        for (Account a : ledger.accounts()) {
            if (p != null || jyxh.isEmpty() || !BANK_CODE.equals(a.getBankCode())) {
                continue;
            }
            for (Transaction t : ledger.transactions(a.getAccNo())) {
                if (jyxh.equals(t.getReference())) {
                    state = t.isDebit() ? "90" : "91";
                    reason = t.isDebit() ? "" : t.getExplanation();
                }
            }
        }
        if (state == null) {
            return opRep("E3002", "无此交易：" + jyxh);
        }
        Element opRep = opRep(OK, reason);
        add(XmlCodec.child(opRep, "opResult"), "JYXH", jyxh, "JYZT", state);
        return opRep;
    }

    private static Element opRep(String code, String msg) {
        return add(new Element("opRep"), "retCode", code, "errMsg", msg);
    }
}

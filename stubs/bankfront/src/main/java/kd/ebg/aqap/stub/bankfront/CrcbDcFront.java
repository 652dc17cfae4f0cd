// Stand-in for Chongqing Rural Commercial Bank's direct-link front-end server (015_dc, "CRCB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.add;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.children;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Chongqing Rural Commercial Bank's direct-link server as 015_dc's packers and parsers expect it:
 * HTTP POST (any path) of {@code sessionId|transCode|serialNo|time|#} + signature + {@code |#} +
 * {@code <ReqParam>..</ReqParam>} (UTF-8); the signature is the signing service's signature of the ReqParam
 * text (the signing service, msg_id 1005 over TCP, answers on the same port). The answer is
 * {@code CQRCBBankData/opRep(retCode, errorMsg, [sessionId, serialNo,] opResult*)}; an opResult's LIST/RECORD
 * rows are what the parser calls resDatas. CL0001 (userID + SHA-1 of customer number and password) hands out
 * the session that every other message's header must carry.
 *
 * <p>Transactions (the code's): CL0003 balance, CL0013 balance at the end of I1EDDT, CL0004 statement
 * (records Num.. Num+QryNum-1), CL0005 same-bank / CL0006 cross-bank transfer keyed by I1QYLS, CL0007 its
 * result (O1STT), CL0008 wage batch (one same-bank transfer per RECORD, keyed I1QYLS-1, -2, ..), CL0009 its
 * records. Accepted transfers are answered state 50 (accepted, O2JYJG 2 per wage record); the result
 * queries give 90 success, 91 failed with the reason in errorMsg, 50 processing; a wage record gives O2JYJG
 * 0 done, 1 failed, 2 processing; a batch it does not know is answered EBCBE017 with an opResult echoing
 * I1QYLS. O2AMCD (statement debit/credit code): the parser takes a credit when it
 * equals the i18n text "IMPORT", which this program has no value for, so a credit carries an empty O2AMCD
 * and a debit "D". Currency code 01 = CNY.
 *
 * <p>Codes: 00000000 success and EBCBE017 no such transaction (the code's); the stand-in's choice: EBCBE001
 * invalid session or sign-on refused, EBCBE002 unreadable message or unknown transaction code, EBCBE003 bad
 * signature, EBCBE004 bad field, EBCBE011 not an account of this bank, EBCBE018 serial number used before.
 */
public final class CrcbDcFront extends OpReqFront {

    public static final String NAME = "CRCB_DC";
    public static final String BANK_CODE = "CRCB";

    static final String OK = "00000000";
    static final String E_SESSION = "EBCBE001";
    static final String E_MESSAGE = "EBCBE002";
    static final String E_SIGN = "EBCBE003";
    static final String E_FIELD = "EBCBE004";
    static final String E_ACCOUNT = "EBCBE011";
    static final String E_NO_TRANSACTION = "EBCBE017";
    static final String E_DUPLICATE = "EBCBE018";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private CrcbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static CrcbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new CrcbDcFront(ledger, log), port);
    }

    @Override
    protected HttpFront.Reply answer(HttpFront.Request request) throws Exception {
        String text = text(request);
        int headEnd = text.indexOf("|#");
        int signEnd = headEnd < 0 ? -1 : text.indexOf("|#", headEnd + 2);
        String[] head = headEnd < 0 ? new String[0] : text.substring(0, headEnd).split("\\|");
        String code = head.length > 1 ? head[1].trim() : "";
        Element answer;
        Element param = null;
        if (signEnd < 0 || head.length < 4) {
            answer = error(E_MESSAGE, "报文格式错误：应为 报文头|# 签名|# 报文体");
        } else {
            String body = text.substring(signEnd + 2);
            try {
                param = XmlCodec.parse(body);
            } catch (Exception e) {
                param = null;
            }
            if (param == null || !"ReqParam".equals(param.getName())) {
                answer = error(E_MESSAGE, "报文体应为ReqParam");
            } else if (!FrontSign.sign(body).equals(text.substring(headEnd + 2, signEnd))) {
                answer = error(E_SIGN, "验签失败");
            } else if ("CL0001".equals(code)) {
                answer = signOn(param);
            } else if (!knows(head[0])) {
                answer = error(E_SESSION, "会话无效，请重新登录");
            } else {
                answer = business(code, param);
            }
        }
        Element root = new Element("CQRCBBankData");
        root.addContent(answer);
        return new HttpFront.Reply(200, "text/xml; charset=UTF-8", XmlCodec.encode(root, "UTF-8"),
                code + " " + XmlCodec.text(answer, "retCode") + " " + XmlCodec.text(answer, "errorMsg"));
    }

    private Element business(String code, Element param) {
        switch (code) {
            case "CL0003":
                return balance(param);
            case "CL0013":
                return closingBalance(param);
            case "CL0004":
                return statement(param);
            case "CL0005":
                return transfer(true, param);
            case "CL0006":
                return transfer(false, param);
            case "CL0007":
                return transferResult(param);
            case "CL0008":
                return wages(param);
            case "CL0009":
                return wageResult(param);
            default:
                return error(E_MESSAGE, "不支持的交易码：" + code);
        }
    }

    private Element signOn(Element param) {
        if (text(param, "userID").isEmpty() || !text(param, "userPWD").matches("[0-9A-F]{40}")) {
            return error(E_SESSION, "登录失败：客户号为空或密码摘要格式错误");
        }
        return add(ok(), "sessionId", newSession(), "serialNo", ledger.nextSerial());
    }

    private Element balance(Element param) {
        Account a = own(text(param, "I1ACNO"));
        if (a == null) {
            return error(E_ACCOUNT, "账号不存在或非本行账号：" + text(param, "I1ACNO"));
        }
        Element answer = ok();
        add(XmlCodec.child(answer, "opResult"), "O1ACNO", a.getAccNo(), "O1CUNM", a.getName(), "O1OPPL", a.getBankName(),
                "O1CRTP", "01", "O1ACBL", amount(a.getBalance()), "O1KYYE", amount(a.getAvailableBalance()));
        return answer;
    }

    private Element closingBalance(Element param) {
        Account a = own(text(param, "I1ACNO"));
        LocalDate start = ymd(text(param, "I1STDT"));
        LocalDate end = ymd(text(param, "I1EDDT"));
        if (a == null) {
            return error(E_ACCOUNT, "账号不存在或非本行账号：" + text(param, "I1ACNO"));
        }
        if (start == null || end == null || start.isAfter(end) || end.isAfter(LocalDate.now())) {
            return error(E_FIELD, "日期错误：应为yyyyMMdd，起始不晚于结束，结束不晚于今天");
        }
        Element answer = ok();
        add(XmlCodec.child(answer, "opResult"), "accName", a.getName(), "balance", amount(ledger.balanceAt(a.getAccNo(), end)), "O1CRTP", "01");
        return answer;
    }

    private Element statement(Element param) {
        Account a = own(text(param, "I1ACNO"));
        LocalDate start = ymd(text(param, "I1STDT"));
        LocalDate end = ymd(text(param, "I1EDDT"));
        int from = number(text(param, "Num"));
        int size = number(text(param, "QryNum"));
        if (a == null) {
            return error(E_ACCOUNT, "账号不存在或非本行账号：" + text(param, "I1ACNO"));
        }
        if (start == null || end == null || start.isAfter(end) || from < 1 || size < 1) {
            return error(E_FIELD, "查询条件错误：日期应为yyyyMMdd且起始不晚于结束，起始记录号与条数须大于0");
        }
        List<Transaction> found = ledger.transactions(a.getAccNo(), start, end);
        Element answer = ok();
        Element result = add(XmlCodec.child(answer, "opResult"), "O1TOTN", String.valueOf(found.size()));
        Element list = XmlCodec.child(result, "LIST");
        for (Transaction t : found.subList(Math.min(from - 1, found.size()), Math.min(from - 1 + size, found.size()))) {
            add(XmlCodec.child(list, "RECORD"), "O2TRDT", t.getDateTime().format(YMD), "O2TRTM", t.getDateTime().format(TIME),
                    "O2AMCD", t.isDebit() ? "D" : "", "O2NGAM", amount(t.getAmount()), "O2ACBL", amount(t.getBalanceAfter()),
                    "O2REAC", t.getOppAccNo(), "O2RENM", t.getOppAccName(), "O2REKH", t.getOppBankName(),
                    "O2TLSQ", t.getSerialNo(), "UnionSeqNo", t.getSerialNo(), "O2CYTP", "01",
                    "O2DESC", t.getExplanation(), "O2YOTU", t.getReference(), "O2SMCD", "");
        }
        return answer;
    }

    private Element transfer(boolean sameBank, Element param) {
        String serial = text(param, "I1QYLS");
        String payer = text(param, sameBank ? "I1FKAC" : "FKZH");
        if (serial.isEmpty()) {
            return error(E_FIELD, "企业流水号I1QYLS为空");
        }
        if (own(payer) == null) {
            return error(E_ACCOUNT, "付款账号不存在或非本行账号：" + payer);
        }
        TransferOrder order = new TransferOrder(BANK_CODE, sameBank, serial);
        if (sameBank) {
            order.payer(payer, text(param, "I1FKNM")).payee(text(param, "I1SKAC"), text(param, "I1CUNM"), null)
                    .amount(decimal(text(param, "I1TRAM")), text(param, "I1TRCY")).text(text(param, "I1REM"), text(param, "I1PUPS"));
        } else {
            order.payer(payer, text(param, "FKRM")).payee(text(param, "SKZH"), text(param, "SKRM"), text(param, "SKKH"))
                    .amount(decimal(text(param, "HBJE")), text(param, "CYNO")).text(text(param, "FKBZ"), text(param, "FYAN"));
        }
        Payment p = transfer(order);
        if (p == null) {
            return error(E_DUPLICATE, "企业流水号重复：" + serial);
        }
        Element answer = ok();
        add(XmlCodec.child(answer, "opResult"), "O1ZHYE", amount(own(payer).getAvailableBalance()), "O1JYYD", "",
                "O1TLSQ", p.getBankSerial(), "O1JYZT", "50", "O1ZTMS", "已受理", "O1SBYY", "");
        return answer;
    }

    private Element transferResult(Element param) {
        Payment p = ledger.payment(text(param, "I1QYLS"));
        if (p == null) {
            return error(E_NO_TRANSACTION, "交易序列号不存在");
        }
        Element answer = error(OK, p.getReason());
        add(XmlCodec.child(answer, "opResult"), "O1STT", state(p, "90", "91", "50"), "O1HTCD", state(p, "0", "1", "2"),
                "O1HTMG", p.getReason());
        return answer;
    }

    private Element wages(Element param) {
        String serial = text(param, "I1QYLS");
        String payer = text(param, "O1FKAC");
        List<?> records = children(param.getChild("LIST"), "RECORD");
        BigDecimal total = BigDecimal.ZERO;
        for (Object o : records) {
            BigDecimal one = decimal(text((Element) o, "O2JYJE"));
            total = one == null ? total : total.add(one);
        }
        BigDecimal declared = decimal(text(param, "O1TRAM"));
        if (serial.isEmpty() || records.isEmpty() || !String.valueOf(records.size()).equals(text(param, "O1TRCT"))
                || declared == null || declared.compareTo(total) != 0) {
            return error(E_FIELD, "批次要素错误：流水号、总笔数或总金额与明细不符");
        }
        if (own(payer) == null) {
            return error(E_ACCOUNT, "付款账号不存在或非本行账号：" + payer);
        }
        if (ledger.payment(serial + "-1") != null) {
            return error(E_DUPLICATE, "企业流水号重复：" + serial);
        }
        Element answer = ok();
        Element result = add(XmlCodec.child(answer, "opResult"), "O1JYYD", "", "O1TLSQ", serial, "O1JYZT", "50",
                "O1ZTMS", "已受理", "O1SBYY", "");
        Element list = XmlCodec.child(result, "LIST");
        for (int i = 0; i < records.size(); i++) {
            Element r = (Element) records.get(i);
            transfer(new TransferOrder(BANK_CODE, true, serial + "-" + (i + 1)).payer(payer, null)
                    .payee(text(r, "O2SKZH"), text(r, "O2SKXM"), null).amount(decimal(text(r, "O2JYJE")), null)
                    .text(text(r, "O2JYBZ"), ""));
            add(XmlCodec.child(list, "RECORD"), "O2SKZH", text(r, "O2SKZH"), "O2JYJE", text(r, "O2JYJE"),
                    "O2JYBZ", text(r, "O2JYBZ"), "O2JYJG", "2", "msg", "已受理");
        }
        return answer;
    }

    private Element wageResult(Element param) {
        String serial = text(param, "I1QYLS");
        List<Payment> rows = new ArrayList<>();
        for (Payment p = ledger.payment(serial + "-1"); p != null; p = ledger.payment(serial + "-" + (rows.size() + 1))) {
            rows.add(p);
        }
        if (rows.isEmpty()) {
            Element unknown = error(E_NO_TRANSACTION, "交易序列号不存在");
            add(XmlCodec.child(unknown, "opResult"), "I1QYLS", serial);
            return unknown;
        }
        int done = 0;
        int failed = 0;
        Element answer = ok();
        Element result = XmlCodec.child(answer, "opResult");
        Element list = XmlCodec.child(result, "LIST");
        for (Payment p : rows) {
            done += p.getStatus() == Payment.Status.SUCCESS ? 1 : 0;
            failed += p.getStatus() == Payment.Status.FAILED ? 1 : 0;
            add(XmlCodec.child(list, "RECORD"), "O2SKZH", p.getPayeeAccNo(), "O2JYJE", amount(p.getAmount()),
                    "O2JYBZ", p.getExplanation(), "O2JYJG", state(p, "0", "1", "2"), "msg", p.getReason());
        }
        String batch = done == rows.size() ? "90" : failed == rows.size() ? "91" : "50";
        add(result, "O1BKRM", "", "O2TLSQ", serial, "O2JYZT", batch, "O2STT", done + "/" + rows.size());
        return answer;
    }

    private static Element ok() {
        return error(OK, "");
    }

    private static Element error(String code, String msg) {
        return add(new Element("opRep"), "retCode", code, "errorMsg", msg);
    }
}

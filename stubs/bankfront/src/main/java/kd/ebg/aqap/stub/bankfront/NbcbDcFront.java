// Stand-in for Bank of Ningbo's direct-link front-end server (033_dc, "NBCB_DC"), written for this project.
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
 * Plays Bank of Ningbo's direct-link server as 033_dc's packers and parsers expect it: HTTP POST (any path;
 * the client uses /directlink/httpAccess) of {@code NBCBEBankData(opName, customerId, sessionId,
 * opReq(serialNo, reqTime, ReqParam), signData)} in the Content-Type's charset; the answer is
 * {@code NBCBEBankData(retCode, errorMsg, sessionId, opRep)}. The signing service (msg_id 1005, TCP or
 * HTTP) answers on the same port. srv001_signOn hands out a session; the other services need it, else
 * the answer is sessionId -1 with errorCode 20000 ("session invalid"), as ResponseCheck reads it.
 * Payments (srv006 inner, srv007 outer, srv011 wage batch) must carry the signature of their opReq text.
 *
 * <p>Services: srv004 balances (list/row ZHHA); srv005 statement (one page of XSTS rows, page XSYH from 1,
 * amounts ZXJE..ZDJE); srv006/srv007 a single transfer keyed by opReq/serialNo; srv008 its result by
 * ReqParam/serialNo + FKZH; srv011 a wage batch (one same-bank transfer per row, keyed serialNo-1, -2, ..);
 * srv043 the batch's rows. Every accepted transfer is answered JYZT/orderState 99 (processing); its outcome
 * comes from srv008/srv043: 90 success, 91 failed (SBYY/remark = reason), 99 processing.
 *
 * <p>Codes: retCode 0000 success (the code's); errorCode 20000 + sessionId -1 invalid session (the code's);
 * the stand-in's choice: E1001 unreadable message or unknown opName, E1002 bad field, E1003 bad signature,
 * E1004 sign-on refused, E2001 not an account of this bank, E3001 serial number used before, E3002 no such
 * transaction.
 */
public final class NbcbDcFront extends OpReqFront {

    public static final String NAME = "NBCB_DC";
    public static final String BANK_CODE = "NBCB";

    static final String OK = "0000";
    static final String E_MESSAGE = "E1001";
    static final String E_FIELD = "E1002";
    static final String E_SIGN = "E1003";
    static final String E_LOGIN = "E1004";
    static final String E_ACCOUNT = "E2001";
    static final String E_DUPLICATE = "E3001";
    static final String E_NO_TRANSACTION = "E3002";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private NbcbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static NbcbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new NbcbDcFront(ledger, log), port);
    }

    @Override
    protected HttpFront.Reply answer(HttpFront.Request request) throws Exception {
        String charset = charset(request);
        String text = text(request);
        Element data;
        try {
            data = XmlCodec.parse(text);
        } catch (Exception e) {
            return reply(error(E_MESSAGE, "报文格式错误：" + e.getMessage(), ""), charset, "unreadable XML");
        }
        String op = text(data, "opName");
        Element opReq = data.getChild("opReq");
        Element param = opReq == null ? null : opReq.getChild("ReqParam");
        String session = text(data, "sessionId");
        Element answer;
        if (!"NBCBEBankData".equals(data.getName()) || param == null) {
            answer = error(E_MESSAGE, "报文格式错误：缺少NBCBEBankData/opReq/ReqParam", session);
        } else if ("srv001_signOn".equals(op)) {
            answer = signOn(data, param);
        } else if (!knows(session)) {
            answer = error("20000", "session invalid, please sign on again", "-1");
            XmlCodec.add(answer, "errorCode", "20000");
        } else if (op.equals("srv006_singleInnerTransfer") || op.equals("srv007_singleOuterTransfer")
                || op.equals("srv011_wageAgencyDeal")) {
            String opReqText = raw(text, "opReq");
            answer = opReqText == null || !FrontSign.sign(opReqText).equals(text(data, "signData"))
                    ? error(E_SIGN, "验签失败", session)
                    : op.equals("srv011_wageAgencyDeal") ? wages(text(opReq, "serialNo"), param, session)
                    : single(op.equals("srv006_singleInnerTransfer"), text(opReq, "serialNo"), param, session);
        } else if (op.equals("srv004_batchAccountInfoQuery")) {
            answer = balances(param, session);
        } else if (op.equals("srv005_accountTradeInfoQuery")) {
            answer = statement(param, session);
        } else if (op.equals("srv008_transferResultInfoQuery")) {
            answer = transferResult(param, session);
        } else if (op.equals("srv043_agencyResultQuery")) {
            answer = wageResult(param, session);
        } else {
            answer = error(E_MESSAGE, "不支持的服务：" + op, session);
        }
        return reply(answer, charset, op + " " + XmlCodec.text(answer, "retCode") + " " + XmlCodec.text(answer, "errorMsg"));
    }

    private static HttpFront.Reply reply(Element answer, String charset, String summary) throws IOException {
        return new HttpFront.Reply(200, "text/xml; charset=" + charset, XmlCodec.encode(answer, charset), summary);
    }

    private Element signOn(Element data, Element param) {
        // Any sign-on whose customerId, userID and userPWD are all non-empty gets a new session in
        // this stub; the bank's own server checks these credentials before handing one out.
        if (text(data, "customerId").isEmpty() || text(param, "userID").isEmpty() || text(param, "userPWD").isEmpty()) {
            return error(E_LOGIN, "签到失败：网银客户号、用户ID或密码为空", "-1");
        }
        return ok(newSession());
    }

    private Element balances(Element param, String session) {
        Element answer = ok(session);
        Element list = XmlCodec.child(XmlCodec.child(answer, "opRep"), "list");
        for (Object o : children(param.getChild("list"), "row")) {
            String accNo = text((Element) o, "ZHHA");
            Account a = own(accNo);
            if (a == null) {
                return error(E_ACCOUNT, "账号不存在或非本行账号：" + accNo, session);
            }
            add(XmlCodec.child(list, "row"), "ZHHA", accNo, "HUMI", a.getName(), "YUER", amount(a.getBalance()),
                    "KYER", amount(a.getAvailableBalance()), "BIZH", a.getCurrency());
        }
        return answer;
    }

    private Element statement(Element param, String session) {
        String accNo = text(param, "ZHHA");
        Account a = own(accNo);
        LocalDate begin = ymd(text(param, "QSRQ"));
        LocalDate end = ymd(text(param, "ZZRQ"));
        BigDecimal min = decimal(text(param, "ZXJE"));
        BigDecimal max = decimal(text(param, "ZDJE"));
        int page = number(text(param, "XSYH"));
        int size = number(text(param, "XSTS"));
        if (a == null) {
            return error(E_ACCOUNT, "账号不存在或非本行账号：" + accNo, session);
        }
        if (begin == null || end == null || begin.isAfter(end) || min == null || max == null || page < 1 || size < 1) {
            return error(E_FIELD, "查询条件错误：日期应为yyyyMMdd且起始不晚于结束，金额与页码须有效", session);
        }
        List<Transaction> found = new ArrayList<>();
        for (Transaction t : ledger.transactions(accNo, begin, end)) {
            if (t.getAmount().compareTo(min) >= 0 && t.getAmount().compareTo(max) <= 0) {
                found.add(t);
            }
        }
        List<Transaction> rows = found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size()));
        Element answer = ok(session);
        Element opRep = XmlCodec.child(answer, "opRep");
        add(XmlCodec.child(opRep, "opResult"), "ZHHA", accNo, "HUMI", a.getName(), "BIZH", a.getCurrency(),
                "SHMU", String.valueOf(rows.size()));
        Element list = XmlCodec.child(opRep, "list");
        for (Transaction t : rows) {
            add(XmlCodec.child(list, "row"), "JDBZ", t.isDebit() ? "D" : "C", "JYJE", amount(t.getAmount()),
                    "JYRQ", t.getDateTime().format(YMD), "JYSJ", t.getDateTime().format(TIME), "DFZH", t.getOppAccNo(),
                    "DFHM", t.getOppAccName(), "YUER", amount(t.getBalanceAfter()), "DZHD", t.getSerialNo(),
                    "PATI", t.getExplanation());
        }
        return answer;
    }

    private Element single(boolean inner, String serialNo, Element param, String session) {
        if (serialNo.isEmpty()) {
            return error(E_FIELD, "请求流水号serialNo为空", session);
        }
        Payment p = transfer(new TransferOrder(BANK_CODE, inner, serialNo)
                .payer(text(param, "FKZH"), null)
                .payee(text(param, "SKZH"), text(param, "SKHM"), inner ? null : text(param, "SKHH"))
                .amount(decimal(text(param, "JYJE")), text(param, "BIZH"))
                .text(text(param, "YOTU"), ""));
        if (p == null) {
            return error(E_DUPLICATE, "请求流水号重复：" + serialNo, session);
        }
        Account payer = own(p.getPayerAccNo());
        Element answer = ok(session);
        add(XmlCodec.child(XmlCodec.child(answer, "opRep"), "opResult"), "JYXH", p.getBankSerial(), "JYZT", "99",
                "YDDM", OK, "SBYY", "", "FKYE", payer == null ? "" : amount(payer.getAvailableBalance()), "DZHD", "");
        return answer;
    }

    private Element transferResult(Element param, String session) {
        String serialNo = text(param, "serialNo");
        Payment p = ledger.payment(serialNo);
        if (p == null || !p.getPayerAccNo().equals(text(param, "FKZH"))) {
            return error(E_NO_TRANSACTION, "原交易不存在：" + serialNo, session);
        }
        Element answer = ok(session);
        add(XmlCodec.child(XmlCodec.child(answer, "opRep"), "opResult"), "JYZT", state(p, "90", "91", "99"),
                "YDDM", OK, "SBYY", p.getReason(), "DZHD", p.getStatus() == Payment.Status.SUCCESS ? p.getBankSerial() : "");
        return answer;
    }

    private Element wages(String serialNo, Element param, String session) {
        String payer = text(param, "payAccount");
        List<?> rows = children(param.getChild("list"), "row");
        BigDecimal total = BigDecimal.ZERO;
        for (Object o : rows) {
            BigDecimal sum = decimal(text((Element) o, "transferSum"));
            total = sum == null ? total : total.add(sum);
        }
        BigDecimal declared = decimal(text(param, "totalAmt"));
        if (serialNo.isEmpty() || rows.isEmpty() || !String.valueOf(rows.size()).equals(text(param, "totalNumber"))
                || declared == null || declared.compareTo(total) != 0) {
            return error(E_FIELD, "批次要素错误：流水号、总笔数或总金额与明细不符", session);
        }
        if (own(payer) == null) {
            return error(E_ACCOUNT, "付款账号不存在或非本行账号：" + payer, session);
        }
        if (ledger.payment(serialNo + "-1") != null) {
            return error(E_DUPLICATE, "请求流水号重复：" + serialNo, session);
        }
        for (int i = 0; i < rows.size(); i++) {
            Element row = (Element) rows.get(i);
            transfer(new TransferOrder(BANK_CODE, true, serialNo + "-" + (i + 1)).payer(payer, null)
                    .payee(text(row, "recAccount"), text(row, "userName"), null)
                    .amount(decimal(text(row, "transferSum")), null).text(text(row, "remark"), ""));
        }
        Element answer = ok(session);
        add(XmlCodec.child(XmlCodec.child(answer, "opRep"), "opResult"), "orderFlowNo", serialNo, "orderState", "99");
        return answer;
    }

    private Element wageResult(Element param, String session) {
        String serialNo = text(param, "serialNo");
        Payment first = ledger.payment(serialNo + "-1");
        if (first == null || !first.getPayerAccNo().equals(text(param, "payAccount"))) {
            return error(E_NO_TRANSACTION, "原交易不存在：" + serialNo, session);
        }
        Element answer = ok(session);
        Element list = XmlCodec.child(XmlCodec.child(XmlCodec.child(answer, "opRep"), "opResult"), "list");
        Payment p = first;
        for (int i = 2; p != null; i++) {
            add(XmlCodec.child(list, "row"), "userName", p.getPayeeName(), "recAccount", p.getPayeeAccNo(),
                    "transferSum", amount(p.getAmount()), "orderState", state(p, "90", "91", "99"),
                    "remark", p.getStatus() == Payment.Status.FAILED ? p.getReason() : p.getExplanation());
            p = ledger.payment(serialNo + "-" + i);
        }
        return answer;
    }

    private static Element ok(String session) {
        return error(OK, "", session);
    }

    private static Element error(String code, String msg, String session) {
        return add(new Element("NBCBEBankData"), "retCode", code, "errorMsg", msg, "sessionId", session);
    }
}

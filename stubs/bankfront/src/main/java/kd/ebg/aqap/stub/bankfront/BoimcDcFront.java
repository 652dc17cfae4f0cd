// Stand-in for Bank of Inner Mongolia's front-end server (007_dc, "BOIMC_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

/**
 * Plays Bank of Inner Mongolia's enterprise front-end ("eweb" B2E) server as 007_dc's packers and
 * parsers expect it: HTTP POST of a GBK XML {@code <Message><Head><TrsCode>..</TrsCode>..</Head><Body>..</Body>}
 * to any path (the client uses {@code eweb/<TrsCode>.do?userPassword=..&SIGDATA=1}); the answer is a GBK
 * {@code <Message>} whose Head carries {@code IBSReturnCode} ("000000" = message accepted) and whose
 * Body/List/Map entries carry a per-item {@code ReturnCode}.
 *
 * <p>Codes: 000000 success; 999999 bad message (head); per item 5K01 unknown account/payer,
 * 5K02 payee unknown or at the wrong bank, 5K03 insufficient balance, 5K04 name mismatch,
 * 5K05 other refusal (amount, currency, same account, clearing number), 5K06 no records (the code
 * 007's detail parser knows), 5K07 no such transaction, 5K08 duplicate ERPJnlNo, 5K09 bad field.
 * Only 000000 and 5K06 come from the bank's code; the others are this stand-in's choice.
 * Transfer result states (TrsStateCode): 0 success, 1 failed, 2 processing.
 */
public final class BoimcDcFront extends HeadBodyFront {

    public static final String NAME = "BOIMC_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "BOIMC";
    static final String CHARSET = "GBK";

    static final String TRS_BALANCE = "B2EActBalQry";
    static final String TRS_DETAIL = "B2EActTrsQryEASId";
    static final String TRS_INNER = "B2EBankInnerTransfer";
    static final String TRS_CROSS = "B2ECrossBankTransfer";
    static final String TRS_RESULT = "B2ETrsResultQry";

    static final String OK = "000000";
    static final String E_MESSAGE = "999999";
    static final String E_ACCOUNT = "5K01";
    static final String E_PAYEE = "5K02";
    static final String E_FUNDS = "5K03";
    static final String E_NAME = "5K04";
    static final String E_REFUSED = "5K05";
    static final String E_NO_RECORD = "5K06";
    static final String E_NO_TRANSACTION = "5K07";
    static final String E_DUPLICATE = "5K08";
    static final String E_FIELD = "5K09";

    static final String STATE_SUCCESS = "0";
    static final String STATE_FAILED = "1";
    static final String STATE_PROCESSING = "2";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private BoimcDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log, CHARSET, BANK_CODE, "Message", "TrsCode", E_MESSAGE,
                TRS_BALANCE, TRS_DETAIL, TRS_INNER, TRS_CROSS, TRS_RESULT, "B2EActVostroTrsQry");
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static BoimcDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        BoimcDcFront front = new BoimcDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply answer(String trsCode, Element head, Element body, Request request) throws Exception {
        String erpJnlNo = XmlCodec.text(head, "ERPJnlNo");
        switch (trsCode) {
            case TRS_BALANCE:
                return balance(body);
            case TRS_DETAIL:
                return detail(body);
            case TRS_INNER:
                return transfer(true, erpJnlNo, body);
            case TRS_CROSS:
                return transfer(false, erpJnlNo, body);
            case TRS_RESULT:
                return result(body);
            default:
                return reply(headError(trsCode, erpJnlNo, "不支持的交易码：" + trsCode), "unsupported " + trsCode);
        }
    }

    // ------------------------------------------------------------------ B2EActBalQry

    private Reply balance(Element body) throws IOException {
        List<Element> maps = maps(body);
        if (maps.isEmpty()) {
            return reply(headError(TRS_BALANCE, null, "报文格式错误：缺少Body/List/Map"), "balance: no Map");
        }
        Element answer = answer(TRS_BALANCE, null, ledger.nextSerial(), OK, "交易成功");
        Element list = XmlCodec.child(answer.getChild("Body"), "List");
        StringBuilder summary = new StringBuilder("balance");
        for (Element m : maps) {
            String acNo = rawText(m, "AcNo");
            Account a = own(acNo);
            Element out = XmlCodec.child(list, "Map");
            XmlCodec.add(out, "AcNo", acNo);
            if (a == null) {
                XmlCodec.add(out, "ReturnCode", E_ACCOUNT);
                XmlCodec.add(out, "ReturnMsg", "账户不存在或非本行账户：" + acNo);
                summary.append(' ').append(acNo).append(' ').append(E_ACCOUNT);
            } else {
                XmlCodec.add(out, "ReturnCode", OK);
                XmlCodec.add(out, "ReturnMsg", "交易成功");
                XmlCodec.add(out, "AcName", a.getName());
                XmlCodec.add(out, "Currency", a.getCurrency());
                XmlCodec.add(out, "Balance", Ledger.amount(a.getBalance()));
                XmlCodec.add(out, "AvailBal", Ledger.amount(a.getAvailableBalance()));
                XmlCodec.add(out, "BankAcType", a.getType());
                summary.append(' ').append(acNo).append(' ').append(Ledger.amount(a.getBalance()));
            }
        }
        return reply(answer, summary.toString());
    }

    // ------------------------------------------------------------------ B2EActTrsQryEASId

    private Reply detail(Element body) throws IOException {
        List<Element> maps = maps(body);
        if (maps.isEmpty()) {
            return reply(headError(TRS_DETAIL, null, "报文格式错误：缺少Body/List/Map"), "detail: no Map");
        }
        Element answer = answer(TRS_DETAIL, null, ledger.nextSerial(), OK, "交易成功");
        Element list = XmlCodec.child(answer.getChild("Body"), "List");
        StringBuilder summary = new StringBuilder("detail");
        for (Element m : maps) {
            String acNo = rawText(m, "AcNo");
            Element out = XmlCodec.child(list, "Map");
            XmlCodec.add(out, "AcNo", acNo);
            String code;
            String msg;
            List<Transaction> found = null;
            Account a = own(acNo);
            // yyyy-MM-dd strictly, as 007's detail pack writes BeginDate/EndDate; null if not.
            LocalDate begin = Ledger.date(XmlCodec.text(m, "BeginDate"), DATE);
            LocalDate end = Ledger.date(XmlCodec.text(m, "EndDate"), DATE);
            if (a == null) {
                code = E_ACCOUNT;
                msg = "账户不存在或非本行账户：" + acNo;
            } else if (begin == null || end == null) {
                code = E_FIELD;
                msg = "起止日期格式错误，应为yyyy-MM-dd";
            } else if (begin.isAfter(end)) {
                code = E_FIELD;
                msg = "起始日期不能晚于结束日期";
            } else {
                found = ledger.transactions(a.getAccNo(), begin, end);
                code = found.isEmpty() ? E_NO_RECORD : OK;
                msg = found.isEmpty() ? "没有符合条件的记录" : "交易成功";
            }
            XmlCodec.add(out, "ReturnCode", code);
            XmlCodec.add(out, "ReturnMsg", msg);
            Element records = XmlCodec.child(out, "List");
            if (found != null) {
                for (Transaction t : found) {
                    records.addContent(record(a, t));
                }
            }
            summary.append(' ').append(acNo).append(' ').append(code)
                    .append(found == null ? "" : " " + found.size() + " records");
        }
        return reply(answer, summary.toString());
    }

    /** One statement line; Payer/Payee are the real payer and payee (the parser picks the other side). */
    private static Element record(Account own, Transaction t) {
        Element r = new Element("Map");
        XmlCodec.add(r, "TransDate", t.getDateTime().format(DATE));
        XmlCodec.add(r, "TransTime", t.getDateTime().format(TIME));
        XmlCodec.add(r, "DCFlag", t.isDebit() ? "D" : "C");
        XmlCodec.add(r, "Amount", Ledger.amount(t.getAmount()));
        XmlCodec.add(r, "Currency", t.getCurrency());
        XmlCodec.add(r, "Balance", Ledger.amount(t.getBalanceAfter()));
        XmlCodec.add(r, "HostJnlNo", t.getSerialNo());
        if (t.isDebit()) {
            XmlCodec.add(r, "PayerAcNo", own.getAccNo());
            XmlCodec.add(r, "PayerAcName", own.getName());
            XmlCodec.add(r, "PayerBankName", own.getBankName());
            XmlCodec.add(r, "PayeeAcNo", t.getOppAccNo());
            XmlCodec.add(r, "PayeeAcName", t.getOppAccName());
            XmlCodec.add(r, "PayeeBankName", t.getOppBankName());
        } else {
            XmlCodec.add(r, "PayerAcNo", t.getOppAccNo());
            XmlCodec.add(r, "PayerAcName", t.getOppAccName());
            XmlCodec.add(r, "PayerBankName", t.getOppBankName());
            XmlCodec.add(r, "PayeeAcNo", own.getAccNo());
            XmlCodec.add(r, "PayeeAcName", own.getName());
            XmlCodec.add(r, "PayeeBankName", own.getBankName());
        }
        XmlCodec.add(r, "Remark", t.getExplanation());
        // EASId is the transfer's reference, left out when it has none.
        if (!t.getReference().isEmpty()) {
            XmlCodec.add(r, "EASId", t.getReference());
        }
        return r;
    }

    // ------------------------------------------------------------------ B2EBankInnerTransfer / B2ECrossBankTransfer

    private Reply transfer(boolean sameBank, String erpJnlNo, Element body) throws IOException {
        String trsCode = sameBank ? TRS_INNER : TRS_CROSS;
        if (erpJnlNo == null || erpJnlNo.isEmpty()) {
            return reply(headError(trsCode, erpJnlNo, "报文格式错误：缺少企业流水号ERPJnlNo"), "transfer: no ERPJnlNo");
        }
        List<Element> maps = maps(body);
        if (maps.size() != 1) {
            return reply(headError(trsCode, erpJnlNo, maps.isEmpty() ? "报文格式错误：缺少Body/List/Map"
                    : "不支持批量转账，每笔报文只能有一个Map"), "transfer: " + maps.size() + " Maps");
        }
        Element m = maps.get(0);
        TransferOrder order = new TransferOrder(BANK_CODE, sameBank, erpJnlNo)
                .payer(XmlCodec.text(m, "PayerAcNo"), sameBank ? null : XmlCodec.text(m, "PayerAcName"))
                .payee(XmlCodec.text(m, "PayeeAcNo"), XmlCodec.text(m, "PayeeAcName"),
                        sameBank ? null : XmlCodec.text(m, "UnionDeptId"))
                .amount(Ledger.decimal(XmlCodec.text(m, "Amount")), sameBank ? null : XmlCodec.text(m, "Currency"))
                .text(XmlCodec.text(m, "Remark"), XmlCodec.text(m, "EASId"));
        Payment p;
        try {
            p = ledger.transfer(order);
        } catch (Ledger.DuplicateSerialException e) {
            Element answer = answer(trsCode, erpJnlNo, ledger.nextSerial(), OK, "交易成功");
            Element out = XmlCodec.child(XmlCodec.child(answer.getChild("Body"), "List"), "Map");
            XmlCodec.add(out, "ReturnCode", E_DUPLICATE);
            XmlCodec.add(out, "ReturnMsg", "企业流水号重复：" + erpJnlNo);
            return reply(answer, trsCode + " " + erpJnlNo + " " + E_DUPLICATE + " duplicate");
        }
        String code = p.getStatus() == Payment.Status.FAILED ? failureCode(p.getFailure()) : OK;
        String msg = p.getStatus() == Payment.Status.FAILED ? p.getReason()
                : p.getStatus() == Payment.Status.PROCESSING ? "交易已受理，处理中" : "交易成功";
        Element answer = answer(trsCode, erpJnlNo, p.getBankSerial(), OK, "交易成功");
        Element out = XmlCodec.child(XmlCodec.child(answer.getChild("Body"), "List"), "Map");
        XmlCodec.add(out, "ReturnCode", code);
        XmlCodec.add(out, "ReturnMsg", msg);
        XmlCodec.add(out, "HostJnlNo", p.getBankSerial());
        XmlCodec.add(out, "PayerAcNo", p.getPayerAccNo());
        XmlCodec.add(out, "PayeeAcNo", p.getPayeeAccNo());
        XmlCodec.add(out, "Amount", Ledger.amount(p.getAmount()));
        XmlCodec.add(out, "TransDate", p.getDateTime().format(DATE));
        return reply(answer, trsCode + " " + erpJnlNo + " " + code + " " + p.getStatus() + " " + p.getReason());
    }

    static String failureCode(Payment.Failure f) {
        switch (f) {
            case UNKNOWN_PAYER:
                return E_ACCOUNT;
            case UNKNOWN_PAYEE:
            case PAYEE_NOT_SAME_BANK:
            case PAYEE_IS_SAME_BANK:
                return E_PAYEE;
            case INSUFFICIENT_FUNDS:
                return E_FUNDS;
            case PAYER_NAME_MISMATCH:
            case PAYEE_NAME_MISMATCH:
                return E_NAME;
            default:
                return E_REFUSED;
        }
    }

    // ------------------------------------------------------------------ B2ETrsResultQry

    private Reply result(Element body) throws IOException {
        // 007 writes HistoryERPJnlNo and TransDate straight under Body (no List/Map).
        String jnlNo = XmlCodec.text(body, "HistoryERPJnlNo");
        if (jnlNo == null || jnlNo.isEmpty()) {
            return reply(headError(TRS_RESULT, null, "报文格式错误：缺少Body/HistoryERPJnlNo"), "result: no jnl");
        }
        String transDate = XmlCodec.text(body, "TransDate");
        Element answer = answer(TRS_RESULT, null, ledger.nextSerial(), OK, "交易成功");
        Element out = XmlCodec.child(XmlCodec.child(answer.getChild("Body"), "List"), "Map");
        XmlCodec.add(out, "HistoryERPJnlNo", jnlNo);
        if (transDate != null && !transDate.isEmpty() && looseDate(transDate) == null) {
            XmlCodec.add(out, "ReturnCode", E_FIELD);
            XmlCodec.add(out, "ReturnMsg", "交易日期格式错误：" + transDate);
            return reply(answer, "result " + jnlNo + " " + E_FIELD + " bad TransDate " + transDate);
        }
        Payment p = ledger.payment(jnlNo);
        if (p == null) {
            XmlCodec.add(out, "ReturnCode", E_NO_TRANSACTION);
            XmlCodec.add(out, "ReturnMsg", "交易不存在：" + jnlNo);
            return reply(answer, "result " + jnlNo + " " + E_NO_TRANSACTION + " not found");
        }
        String state;
        String msg;
        switch (p.getStatus()) {
            case SUCCESS:
                state = STATE_SUCCESS;
                msg = "交易成功";
                break;
            case FAILED:
                state = STATE_FAILED;
                msg = p.getReason();
                break;
            default:
                state = STATE_PROCESSING;
                msg = "交易处理中";
                break;
        }
        XmlCodec.add(out, "ReturnCode", OK);
        XmlCodec.add(out, "ReturnMsg", msg);
        XmlCodec.add(out, "TrsStateCode", state);
        XmlCodec.add(out, "HostJnlNo", p.getBankSerial());
        XmlCodec.add(out, "PayerAcNo", p.getPayerAccNo());
        XmlCodec.add(out, "PayeeAcNo", p.getPayeeAccNo());
        XmlCodec.add(out, "Amount", Ledger.amount(p.getAmount()));
        XmlCodec.add(out, "TransDate", p.getDateTime().format(DATE));
        return reply(answer, "result " + jnlNo + " TrsStateCode=" + state + " " + msg);
    }

    // ------------------------------------------------------------------ helpers

    /** Message/Head(TrsCode, ERPJnlNo?, IBSJnlNo, IBSReturnCode, IBSReturnMsg)/Body. */
    private static Element answer(String trsCode, String erpJnlNo, String ibsJnlNo, String code, String msg) {
        Element message = new Element("Message");
        Element head = XmlCodec.child(message, "Head");
        XmlCodec.add(head, "TrsCode", trsCode);
        if (erpJnlNo != null) {
            XmlCodec.add(head, "ERPJnlNo", erpJnlNo);
        }
        XmlCodec.add(head, "IBSJnlNo", ibsJnlNo);
        XmlCodec.add(head, "IBSReturnCode", code);
        XmlCodec.add(head, "IBSReturnMsg", msg);
        XmlCodec.child(message, "Body");
        return message;
    }

    @Override
    protected Element message(String trsCode, Element requestHead, String code, String msg) {
        return answer(trsCode, XmlCodec.text(requestHead, "ERPJnlNo"), ledger.nextSerial(), code, msg);
    }

    private Element headError(String trsCode, String erpJnlNo, String msg) {
        return answer(trsCode, erpJnlNo, ledger.nextSerial(), E_MESSAGE, msg);
    }

    /** The untrimmed text, echoed back as sent (007 compares the echoed AcNo with equals). */
    private static String rawText(Element e, String child) {
        return Ledger.nz(e.getChildText(child));
    }

    /** TransDate of a result query: yyyy-MM-dd (or yyyyMMdd, yyyy/MM/dd; a time after it is ignored). */
    private static LocalDate looseDate(String s) {
        String[] patterns = {"yyyy-MM-dd", "yyyyMMdd", "yyyy/MM/dd"};
        for (String pattern : patterns) {
            int len = pattern.length();
            if (s.length() >= len) {
                try {
                    return LocalDate.parse(s.substring(0, len), DateTimeFormatter.ofPattern(pattern));
                } catch (DateTimeParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }
}

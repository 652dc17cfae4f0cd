// Stand-in for Bank of Cangzhou's direct-link front-end server (016_dc, "CZCCB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.add;

import org.jdom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/**
 * Plays Bank of Cangzhou's direct-link server as 016_dc's packers and parsers expect it: over TCP, one GBK
 * message per connection, a 5-digit byte length, then {@code tranCode|customerId|userId|certType|certNo|serial|time#}
 * + {@code BankData/opReq/ReqParam} XML + {@code <sign>..</sign>}, the INFOSEC signing service's signature
 * ({@link InfosecSign}, answered as HTTP on this same port) of the UTF-8 bytes of head and XML. The answer is a
 * 5-digit length, {@code code|message#}, then {@code BankData/opRep/opResult} (retCode, retMessage, ...); for a
 * code other than 000000 and CCCCCC the client reads retCode/retMessage of opResult.
 *
 * <p>Transactions (the code's): CBE010101 balance (Balance = available, CurrentBalance, FreeBalance = available),
 * CBE010102 history statement (beginDate..endDate, yyyyMMdd), CBE010103 today's statement, both paged by
 * turnPageBeginPosTemp (1-based) and turnPageShowNum with turnPageTotalNum; CBE020102 same-bank and CBE020103
 * cross-bank transfer keyed by orderFlowNo; CBE020104 its result by payAccount + orderFlowNo. orderState: S done,
 * F failed, L processing. A booked transfer is answered 000000, one held back CCCCCC (accepted, processing),
 * a refused one the refusal's code with orderState F.
 *
 * <p>Codes: 000000 success and CCCCCC processing (the code's); the stand-in's choice: CZ0001 unreadable message or
 * unknown transaction, CZ0002 bad signature, CZ0003 customer or user number missing, CZ0004 bad field, CZ0011 not
 * an account of this bank, CZ0012 payee unknown or at the wrong bank, CZ0013 insufficient balance, CZ0014 name
 * mismatch, CZ0015 other refusal (amount, currency, same account), CZ0016 order number used before, CZ0017 no
 * such order.
 */
public final class CzccbDcFront extends OpReqFront {

    public static final String NAME = "CZCCB_DC";
    public static final String BANK_CODE = "CZCCB";
    static final String CHARSET = "GBK";

    static final String OK = "000000";
    static final String PROCESSING = "CCCCCC";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private CzccbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static CzccbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new CzccbDcFront(ledger, log), port);
    }

    /** HTTP on this port is the signing service only. */
    @Override
    protected HttpFront.Reply answer(HttpFront.Request request) {
        return InfosecSign.isSignRequest(request) ? InfosecSign.sign(request)
                : HttpFront.Reply.text(404, "bank messages go over TCP, length-framed");
    }

    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        String text = new String(readFrame(in, 5), CHARSET);
        int headEnd = text.indexOf('#');
        int signAt = text.indexOf("<sign>");
        int signEnd = text.indexOf("</sign>");
        String[] head = headEnd < 0 ? new String[0] : text.substring(0, headEnd).split("\\|", -1);
        String code = head.length > 0 ? head[0].trim() : "";
        Element param = null;
        if (headEnd >= 0 && signAt > headEnd) {
            try {
                Element opReq = XmlCodec.parse(text.substring(headEnd + 1, signAt)).getChild("opReq");
                param = opReq == null ? null : opReq.getChild("ReqParam");
            } catch (Exception e) {
                param = null;
            }
        }
        Element result;
        if (head.length != 7 || param == null || signEnd < signAt) {
            result = result("CZ0001", "报文格式错误：应为 长度+报文头#BankData/opReq/ReqParam<sign>签名</sign>");
        } else if (!Arrays.equals(text.substring(0, signAt).getBytes(StandardCharsets.UTF_8),
                InfosecSign.open(text.substring(signAt + 6, signEnd)))) {
            result = result("CZ0002", "验签失败");
        } else if (head[1].trim().isEmpty() || head[2].trim().isEmpty()) {
            result = result("CZ0003", "企业客户号或企业用户编号为空");
        } else {
            result = business(code, param);
        }
        // A result query that found its order is answered 000000 whatever the order's retCode; a transfer still
        // processing CCCCCC.
        String headCode = "CBE020104".equals(code) && result.getChild("orderState") != null ? OK
                : OK.equals(text(result, "retCode")) && "L".equals(text(result, "orderState")) ? PROCESSING : text(result, "retCode");
        String xml = new String(XmlCodec.encode(new Element("BankData").addContent(new Element("opRep").addContent(result)),
                "UTF-8"), StandardCharsets.UTF_8).trim();
        out.write(frame((headCode + "|" + text(result, "retMessage") + "#" + xml).getBytes(CHARSET), 5));
        return code + " " + headCode + " " + text(result, "retMessage");
    }

    private Element business(String code, Element param) {
        switch (code) {
            case "CBE010101":
                return balance(param);
            case "CBE010102":
                return statement(param, ymd(text(param, "beginDate")), ymd(text(param, "endDate")));
            case "CBE010103":
                return statement(param, LocalDate.now(), LocalDate.now());
            case "CBE020102":
                return transfer(true, param);
            case "CBE020103":
                return transfer(false, param);
            case "CBE020104":
                return transferResult(param);
            default:
                return result("CZ0001", "不支持的交易码：" + code);
        }
    }

    private Element balance(Element param) {
        Account a = own(text(param, "accountNo"));
        if (a == null) {
            return result("CZ0011", "账号不存在或非本行账号：" + text(param, "accountNo"));
        }
        return add(ok(), "accountNo", a.getAccNo(), "accountName", a.getName(), "Balance", amount(a.getAvailableBalance()),
                "CurrentBalance", amount(a.getBalance()), "FreeBalance", amount(a.getAvailableBalance()));
    }

    /** The account's statement lines from..to, the page from turnPageBeginPosTemp; seqNo is the line's place in the whole statement. */
    private Element statement(Element param, LocalDate from, LocalDate to) {
        Account a = own(text(param, "accountNo"));
        int begin = number(text(param, "turnPageBeginPosTemp"));
        int size = number(text(param, "turnPageShowNum"));
        if (a == null) {
            return result("CZ0011", "账号不存在或非本行账号：" + text(param, "accountNo"));
        }
        if (from == null || to == null || from.isAfter(to) || begin < 1 || size < 1) {
            return result("CZ0004", "查询条件错误：日期应为yyyyMMdd且起始不晚于结束，起始位置与每页笔数须大于0");
        }
        List<Transaction> all = ledger.transactions(a.getAccNo());
        List<Transaction> found = ledger.transactions(a.getAccNo(), from, to);
        Element result = add(ok(), "turnPageTotalNum", String.valueOf(found.size()));
        Element list = XmlCodec.child(result, "list");
        for (Transaction t : found.subList(Math.min(begin - 1, found.size()), Math.min(begin - 1 + size, found.size()))) {
            add(XmlCodec.child(list, "row"), "transferDate", t.getDateTime().format(YMD), "transferTime", t.getDateTime().format(TIME),
                    "vouchersNo", "", "recAccount", t.getOppAccNo(), "recAccountName", t.getOppAccName(),
                    "recAccountOpenNode", t.getOppBankName(), "balance", amount(t.getBalanceAfter()), "loanFlag", t.isDebit() ? "D" : "C",
                    "transferSum", amount(t.getAmount()), "transferNode", a.getBankName(), "currencyType", "CNY",
                    "resume", t.getExplanation(), "transferFlowNo", t.getSerialNo(), "tellerNo", "EB0001",
                    "seqNo", String.valueOf(all.indexOf(t) + 1));
        }
        return result;
    }

    private Element transfer(boolean sameBank, Element param) {
        String orderFlowNo = text(param, "orderFlowNo");
        if (orderFlowNo.isEmpty()) {
            return result("CZ0004", "订单流水号orderFlowNo为空");
        }
        Payment p = transfer(new TransferOrder(BANK_CODE, sameBank, orderFlowNo)
                .payer(text(param, "payAccount"), text(param, "payAccountName"))
                .payee(text(param, "recAccount"), text(param, "recAccountName"), sameBank ? null : text(param, "unionBankNo"))
                .amount(decimal(text(param, "payAmount")), sameBank ? null : text(param, "currencyType"))
                .text(text(param, "payUse"), orderFlowNo));
        if (p == null) {
            return result("CZ0016", "订单流水号重复：" + orderFlowNo);
        }
        return order(p);
    }

    private Element transferResult(Element param) {
        Payment p = ledger.payment(text(param, "orderFlowNo"));
        if (p == null || !p.getPayerAccNo().equals(text(param, "payAccount"))) {
            return result("CZ0017", "订单不存在：" + text(param, "orderFlowNo"));
        }
        return order(p);
    }

    /** A transfer's opResult: retCode the refusal's code (000000 unless failed), orderState S, F or L. */
    private static Element order(Payment p) {
        String code = failureCode(p);
        String message = p.getStatus() == Payment.Status.FAILED ? p.getReason()
                : p.getStatus() == Payment.Status.PROCESSING ? "交易已受理，处理中" : "交易成功";
        return add(result(code, message), "orderFlowNo", p.getClientSerial(), "transferFlowNo", p.getBankSerial(),
                "orderState", state(p, "S", "F", "L"));
    }

    private static String failureCode(Payment p) {
        if (p.getStatus() != Payment.Status.FAILED) {
            return OK;
        }
        switch (p.getFailure()) {
            case UNKNOWN_PAYER:
                return "CZ0011";
            case UNKNOWN_PAYEE:
            case PAYEE_NOT_SAME_BANK:
            case PAYEE_IS_SAME_BANK:
            case PAYEE_BANK_MISMATCH:
                return "CZ0012";
            case INSUFFICIENT_FUNDS:
                return "CZ0013";
            case PAYER_NAME_MISMATCH:
            case PAYEE_NAME_MISMATCH:
                return "CZ0014";
            default:
                return "CZ0015";
        }
    }

    private static Element ok() {
        return result(OK, "交易成功");
    }

    private static Element result(String code, String message) {
        return add(new Element("opResult"), "retCode", code, "retMessage", message);
    }
}

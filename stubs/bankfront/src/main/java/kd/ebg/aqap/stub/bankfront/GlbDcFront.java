// Stand-in for Bank of Guilin's direct-link front-end server (019_dc, "GLB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;
import static kd.ebg.aqap.stub.bankfront.OpReqFront.number;
import static kd.ebg.aqap.stub.bankfront.OpReqFront.text;
import static kd.ebg.aqap.stub.bankfront.OpReqFront.ymd;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.add;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.children;

/**
 * Plays Bank of Guilin's direct-link server as 019_dc's packers and parsers expect it: HTTP POST to
 * /corporbank/httpAccess of a UTF-8 {@code <ebank><head>..</head><body>..</body><sign>..</sign></ebank>}; head
 * carries serviceId, customerId, userId, reqTime, serialNo; sign is the INFOSEC signing service's signature
 * ({@link InfosecSign}, answered on this same port) of the head and body text as sent. The answer is
 * {@code <ebank><head>(serviceId, retCode, retMessage[, orderFlowNo])</head><body>..</body></ebank>}.
 *
 * <p>Services (the code's): CBE010101 balance; CBE010201 statement (beginDate..endDate yyyyMMdd, page turnPageNum
 * of turnPageShowNum rows); CBE020100 same-bank / CBE020102 cross-bank transfer, answered with the bank's
 * orderFlowNo in the head; CBE020110 batch number for a batch of totalNumber / totalAmount; CBE020111 that batch,
 * one transfer per row keyed by the row's serialNo, which is also the row's orderFlowNo; CBE020105 orders by
 * orderFlowNo, or by payer, dates, businessCode (020100, 020102, 020104 batch) and batchNo; CBE070710 wages, one
 * transfer per row, answered with status 90 (accepted) and a batchNo; CBE070711 the wage rows of a batchNo.
 * orderState: 90 done, 99 failed (92 for a wage row), 50 processing; a batch whose rows did not all end alike
 * is answered 50.
 *
 * <p>Codes: 000000 success, EBLN9000 bad signature, EBLN9005 a required field missing (the code's); the
 * stand-in's choice: EBLN1001 unknown service, EBLN2001 not an account of this bank, EBLN2002 bad date or page,
 * EBLN3001 no such batch or a batch unlike its application, EBLN3002 serial number used before, EBLN3003 no such
 * order, EBLN4001 a transfer refused (the reason in errorMessage).
 */
public final class GlbDcFront extends HttpFront {

    public static final String NAME = "GLB_DC";
    public static final String BANK_CODE = "GLB";
    static final String PATH = "/corporbank/httpAccess";
    static final String OK = "000000";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss");

    /** Business code and batch number of each transfer order, by orderFlowNo (the ledger's client serial). */
    private final Map<String, String[]> orders = new ConcurrentHashMap<>();
    /** Payer, number and amount of each batch number handed out and not yet used. */
    private final Map<String, String[]> batches = new ConcurrentHashMap<>();

    private GlbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static GlbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        GlbDcFront front = new GlbDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        if (InfosecSign.isSignRequest(request)) {
            return InfosecSign.sign(request);
        }
        if (!"POST".equalsIgnoreCase(request.method) || !PATH.equals(request.path)) {
            return Reply.text(404, "POST a UTF-8 <ebank> message to " + PATH);
        }
        String text = new String(request.body, StandardCharsets.UTF_8);
        int start = text.indexOf("<ebank>");
        int signAt = text.indexOf("<sign>");
        Element ebank;
        try {
            ebank = XmlCodec.parse(text);
        } catch (Exception e) {
            ebank = null;
        }
        Element head = ebank == null ? null : ebank.getChild("head");
        Element body = ebank == null ? null : ebank.getChild("body");
        String service = text(head, "serviceId");
        Element answer;
        if (head == null || body == null || start < 0 || signAt < start || service.isEmpty()
                || text(head, "customerId").isEmpty() || text(head, "userId").isEmpty()) {
            answer = answer(service, "EBLN9005", "必输字段未输入：ebank/head(serviceId, customerId, userId)/body/sign");
        } else if (!Arrays.equals(text.substring(start + 7, signAt).getBytes(StandardCharsets.UTF_8),
                InfosecSign.open(text(ebank, "sign")))) {
            answer = answer(service, "EBLN9000", "伪造交易数据，交易失败");
        } else {
            answer = business(service, body);
        }
        Element answerHead = answer.getChild("head");
        return new Reply(200, "text/xml; charset=UTF-8", XmlCodec.encode(answer, "UTF-8"),
                service + " " + XmlCodec.text(answerHead, "retCode") + " " + XmlCodec.text(answerHead, "retMessage"));
    }

    private Element business(String service, Element body) {
        switch (service) {
            case "CBE010101":
                return balance(body);
            case "CBE010201":
                return statement(body);
            case "CBE020100":
                return transfer(service, true, body);
            case "CBE020102":
                return transfer(service, false, body);
            case "CBE020105":
                return orders(body);
            case "CBE020110":
                return batchNumber(body);
            case "CBE020111":
                return batch(body);
            case "CBE070710":
                return wages(body);
            case "CBE070711":
                return wageRows(body);
            default:
                return answer(service, "EBLN1001", "不支持的交易：" + service);
        }
    }

    private Element balance(Element body) {
        Account a = own(text(body, "accountNo"));
        if (a == null) {
            return notOwn("CBE010101", text(body, "accountNo"));
        }
        Element answer = answer("CBE010101", OK, "交易成功");
        add(answer.getChild("body"), "accountNo", a.getAccNo(), "accountName", a.getName(), "currencyType", "CNY",
                "balance", amount(a.getBalance()), "balanceAvailable", amount(a.getAvailableBalance()));
        return answer;
    }

    private Element statement(Element body) {
        Account a = own(text(body, "accountNo"));
        LocalDate from = ymd(text(body, "beginDate"));
        LocalDate to = ymd(text(body, "endDate"));
        int page = number(text(body, "turnPageNum"));
        int size = number(text(body, "turnPageShowNum"));
        if (a == null) {
            return notOwn("CBE010201", text(body, "accountNo"));
        }
        if (from == null || to == null || from.isAfter(to) || page < 1 || size < 1) {
            return answer("CBE010201", "EBLN2002", "查询条件错误：日期应为yyyyMMdd且起始不晚于结束，页码与每页笔数须大于0");
        }
        List<Transaction> found = ledger.transactions(a.getAccNo(), from, to);
        Element answer = answer("CBE010201", OK, "交易成功");
        Element list = XmlCodec.child(add(answer.getChild("body"), "turnPageTotalNum", String.valueOf(found.size())), "list");
        for (Transaction t : found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size()))) {
            add(XmlCodec.child(list, "row"), "transferTime", t.getDateTime().format(TIME), "hostFlowNo", t.getSerialNo(),
                    "acctNo", t.getOppAccNo(), "accountName", t.getOppAccName(), "accountOpenNode", t.getOppBankName(),
                    "payAmount", amount(t.isDebit() ? t.getAmount() : BigDecimal.ZERO),
                    "recAmount", amount(t.isDebit() ? BigDecimal.ZERO : t.getAmount()),
                    "balance", amount(t.getBalanceAfter()), "currencyType", "CNY", "summary", t.getExplanation());
        }
        return answer;
    }

    private Element transfer(String service, boolean sameBank, Element body) {
        String orderFlowNo = "GL" + ledger.nextSerial();
        Payment p = book(orderFlowNo, sameBank ? "020100" : "020102", "", text(body, "payAccount"),
                text(body, "payAccountName"), body, sameBank);
        Element answer = answer(service, OK, "交易已受理");
        add(answer.getChild("head"), "orderFlowNo", orderFlowNo);
        add(answer.getChild("body"), "orderState", state(p, "99"), "chargeFee", "0.00", "hostFlowNo", p.getBankSerial(),
                "errorCode", failure(p), "errorMessage", p.getReason());
        return answer;
    }

    /** Carries out one transfer row and records it as an order of the business code and batch. */
    private Payment book(String serial, String businessCode, String batchNo, String payer, String payerName, Element row,
                         boolean sameBank) {
        Payment p = ledger.transfer(new TransferOrder(BANK_CODE, sameBank, serial).payer(payer, payerName)
                .payee(text(row, "recAccount"), text(row, "recAccountName"),
                        sameBank ? null : text(row, "unionBankNo"))
                .amount(decimal(text(row, "payAmount")), text(row, "currencyType"))
                .text(text(row, "payUse") + text(row, "payRem"), serial));
        orders.put(serial, new String[]{businessCode, batchNo});
        return p;
    }

    private Element orders(Element body) {
        String payer = text(body, "searchPayAccount");
        String orderFlowNo = text(body, "orderFlowNo");
        LocalDate from = ymd(text(body, "beginDate"));
        LocalDate to = ymd(text(body, "endDate"));
        List<Payment> found = new ArrayList<>();
        if (!orderFlowNo.isEmpty()) {
            Payment p = ledger.payment(orderFlowNo);
            if (p == null || !orders.containsKey(orderFlowNo) || !p.getPayerAccNo().equals(payer)) {
                return answer("CBE020105", "EBLN3003", "交易不存在：" + orderFlowNo);
            }
            found.add(p);
        } else if (from == null || to == null || from.isAfter(to)) {
            return answer("CBE020105", "EBLN2002", "查询条件错误：按日期查询时起止日期应为yyyyMMdd且起始不晚于结束");
        } else {
            for (Payment p : ledger.payments()) {
                String[] order = orders.get(p.getClientSerial());
                LocalDate day = p.getDateTime().toLocalDate();
                if (order != null && p.getPayerAccNo().equals(payer) && !day.isBefore(from) && !day.isAfter(to)
                        && matches(order[0], text(body, "businessCode")) && matches(order[1], text(body, "batchNo"))) {
                    found.add(p);
                }
            }
        }
        Element answer = answer("CBE020105", OK, "交易成功");
        Element list = XmlCodec.child(add(answer.getChild("body"), "turnPageTotalNum", String.valueOf(found.size())), "list");
        for (Payment p : found) {
            String[] order = orders.get(p.getClientSerial());
            add(XmlCodec.child(list, "row"), "orderFlowNo", p.getClientSerial(), "batchNo", order[1],
                    "businessCode", order[0], "payAccount", p.getPayerAccNo(), "recAccount", p.getPayeeAccNo(),
                    "recAccountName", p.getPayeeName(), "payAmount", amount(p.getAmount()),
                    "submitTime", p.getDateTime().format(TIME), "orderState", state(p, "99"), "errorCode", failure(p),
                    "errorMessage", p.getReason());
        }
        return answer;
    }

    private static boolean matches(String value, String wanted) {
        return wanted.isEmpty() || wanted.equals(value);
    }

    private Element batchNumber(Element body) {
        String payer = text(body, "payAccount");
        BigDecimal total = decimal(text(body, "totalAmount"));
        int count = number(text(body, "totalNumber"));
        if (own(payer) == null) {
            return notOwn("CBE020110", payer);
        }
        if (total == null || total.signum() <= 0 || count < 1) {
            return answer("CBE020110", "EBLN9005", "必输字段未输入：totalNumber、totalAmount须大于0");
        }
        String batchNo = "GB" + ledger.nextSerial();
        batches.put(batchNo, new String[]{payer, String.valueOf(count), amount(total)});
        Element answer = answer("CBE020110", OK, "交易成功");
        add(answer.getChild("body"), "batchNo", batchNo);
        return answer;
    }

    private Element batch(Element body) {
        String batchNo = text(body, "batchNo");
        List<?> rows = children(body.getChild("list"), "row");
        String[] applied = batches.get(batchNo);
        BigDecimal total = BigDecimal.ZERO;
        for (Object row : rows) {
            BigDecimal one = decimal(text((Element) row, "payAmount"));
            total = one == null ? total : total.add(one);
            if (ledger.payment(text((Element) row, "serialNo")) != null) {
                return answer("CBE020111", "EBLN3002", "流水号重复：" + text((Element) row, "serialNo"));
            }
        }
        if (applied == null || !applied[1].equals(String.valueOf(rows.size())) || !applied[2].equals(amount(total))) {
            return answer("CBE020111", "EBLN3001", "批次号不存在或笔数、金额与申请不符：" + batchNo);
        }
        batches.remove(batchNo);
        int done = 0;
        int failed = 0;
        String reason = "";
        for (Object o : rows) {
            Element row = (Element) o;
            Payment p = book(text(row, "serialNo"), "020104", batchNo, applied[0], null, row,
                    "0".equals(text(row, "recBankType")));
            done += p.getStatus() == Payment.Status.SUCCESS ? 1 : 0;
            failed += p.getStatus() == Payment.Status.FAILED ? 1 : 0;
            reason = reason.isEmpty() ? p.getReason() : reason;
        }
        Element answer = answer("CBE020111", OK, "交易已受理");
        add(answer.getChild("head"), "orderFlowNo", batchNo);
        add(answer.getChild("body"), "batchNo", batchNo,
                "orderState", done == rows.size() ? "90" : failed == rows.size() ? "99" : "50",
                "errorCode", failed == rows.size() ? "EBLN4001" : "", "errorMessage", failed == rows.size() ? reason : "");
        return answer;
    }

    private Element wages(Element body) {
        String payer = text(body, "payAccount");
        List<?> rows = children(body.getChild("list"), "row");
        BigDecimal total = BigDecimal.ZERO;
        for (Object row : rows) {
            BigDecimal one = decimal(text((Element) row, "payAmount"));
            total = one == null ? total : total.add(one);
        }
        Element answer = answer("CBE070710", OK, "交易成功");
        String errMsg = own(payer) == null ? "付款账号不存在或非本行账号：" + payer
                : rows.isEmpty() || !String.valueOf(rows.size()).equals(text(body, "totalNumber"))
                || !amount(total).equals(text(body, "totalAmount")) ? "总笔数或总金额与明细不符" : "";
        if (!errMsg.isEmpty()) {
            add(answer.getChild("body"), "status", "99", "errMsg", errMsg);
            return answer;
        }
        String batchNo = "GS" + ledger.nextSerial();
        for (int i = 0; i < rows.size(); i++) {
            Element row = (Element) rows.get(i);
            ledger.transfer(new TransferOrder(BANK_CODE, own(text(row, "recAccount")) != null, batchNo + "-" + (i + 1))
                    .payer(payer, null).payee(text(row, "recAccount"), text(row, "recAccountName"), null)
                    .amount(decimal(text(row, "payAmount")), null).text(text(row, "payRem"), ""));
        }
        add(answer.getChild("body"), "status", "90", "batchNo", batchNo, "errMsg", "");
        return answer;
    }

    private Element wageRows(Element body) {
        String batchNo = text(body, "batchNo");
        List<Payment> rows = new ArrayList<>();
        for (Payment p = ledger.payment(batchNo + "-1"); p != null; p = ledger.payment(batchNo + "-" + (rows.size() + 1))) {
            rows.add(p);
        }
        if (batchNo.isEmpty() || rows.isEmpty()) {
            return answer("CBE070711", "EBLN3001", "批次号不存在：" + batchNo);
        }
        Element answer = answer("CBE070711", OK, "交易成功");
        Element list = XmlCodec.child(add(answer.getChild("body"), "batchNo", batchNo,
                "turnPageTotalNum", String.valueOf(rows.size())), "list");
        for (Payment p : rows) {
            add(XmlCodec.child(list, "row"), "recAccount", p.getPayeeAccNo(), "recAccountName", p.getPayeeName(),
                    "payAmount", amount(p.getAmount()), "orderState", state(p, "92"), "errorMessage", p.getReason());
        }
        return answer;
    }

    /** 90 done, {@code failed} failed, 50 processing. */
    private static String state(Payment p, String failed) {
        return OpReqFront.state(p, "90", failed, "50");
    }

    private static String failure(Payment p) {
        return p.getStatus() == Payment.Status.FAILED ? "EBLN4001" : "";
    }

    private Account own(String accNo) {
        return Refusal.own(ledger, BANK_CODE, accNo);
    }

    private static Element notOwn(String service, String accNo) {
        return answer(service, "EBLN2001", "账号不存在或非本行账号：" + accNo);
    }

    /** {@code <ebank><head>(serviceId, retCode, retMessage)</head><body/></ebank>}. */
    private static Element answer(String service, String code, String message) {
        Element ebank = new Element("ebank");
        add(XmlCodec.child(ebank, "head"), "serviceId", service, "retCode", code, "retMessage", message);
        XmlCodec.child(ebank, "body");
        return ebank;
    }
}

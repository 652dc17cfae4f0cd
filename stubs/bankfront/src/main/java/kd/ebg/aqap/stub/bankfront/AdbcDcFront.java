// Stand-in for Agricultural Development Bank of China's front-end server (002_payment, "ADBC_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;
import org.jdom.Namespace;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays ADBC's front-end as 002_payment's packers and parsers expect it: HTTP POST (any path) of UTF-8
 * text, a head line {@code {H:type|id|yyyyMMddHHmmss}} and CRLF, then an XML {@code Document} in the
 * namespace of the message type; the answer has the same form. eb.pay.001.1 (PayInfo) and eb.pay.002.1
 * (TotalRecord + Paydetails) pay each line through the ledger under its ListCode and answer RspnInfo
 * ProcessCode S0121 (accepted); eb.pay.003.1 (QueryInfo: OriginalBatchCode, OriginalListCode...) answers
 * eb.pay.004.1 PayResult: TotalRecord/TotalNumber and one Paydetails per list code (OriginalListCode,
 * BizState VR00 success / VR02 failed / VR01 in process, RspnInfo). A refused message gets eb.com.900.1
 * RspnInfo.
 *
 * <p>Codes (the stand-in's choice; S0121, VR00-02 and eb.com.900.1 come from the bank's code): E0001 bad
 * message, E1001 payer not kept here, E1002 no such batch, E1003 duplicate batch, E1004 totals not
 * matching the details; a line's result RspnInfo is S0000 or F0001 with the ledger's reason.
 */
public final class AdbcDcFront extends HttpFront {

    public static final String NAME = "ADBC_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "ADBC";
    static final String ERROR_TYPE = "eb.com.900.1";

    /** BatchCode to the list codes paid in it. */
    private final Map<String, List<String>> batches = new ConcurrentHashMap<>();

    private AdbcDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static AdbcDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        AdbcDcFront front = new AdbcDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        String text = new String(request.body, StandardCharsets.UTF_8);
        int end = text.indexOf("}\r\n");
        String[] head = text.startsWith("{H:") && end > 0 ? text.substring(3, end).split("\\|") : new String[0];
        Element document;
        try {
            document = XmlCodec.parse(text.substring(end + 3));
        } catch (Exception e) {
            return error("", "E0001", "报文格式错误：" + e.getMessage());
        }
        Namespace ns = document.getNamespace();
        if (head.length < 3 || !head[0].equals(ns.getURI())) {
            return error("", "E0001", "报文头与报文类型不符");
        }
        switch (head[0]) {
            case "eb.pay.001.1":
                Element payInfo = document.getChild("PayInfo", ns);
                return pay(head, ns, payInfo, payInfo == null ? new ArrayList<>() : Collections.singletonList(payInfo));
            case "eb.pay.002.1":
                return pay(head, ns, document.getChild("TotalRecord", ns), children(document, "Paydetails", ns));
            case "eb.pay.003.1":
                return query(head[1], document.getChild("QueryInfo", ns), ns);
            default:
                return error(head[1], "E0001", "不支持的报文类型：" + head[0]);
        }
    }

    /** Pays each line; {@code total} holds BatchCode, PayerAcct, PayerName, Currency, SameBankFlag (and the batch totals). */
    private Reply pay(String[] head, Namespace ns, Element total, List<Element> lines) throws IOException {
        String batchCode = text(total, "BatchCode", ns);
        String payer = text(total, "PayerAcct", ns);
        if (total == null || lines.isEmpty() || batchCode.isEmpty()) {
            return error(head[1], "E0001", "报文格式错误：缺少批次或明细");
        }
        if (Refusal.own(ledger, BANK_CODE, payer) == null) {
            return error(head[1], "E1001", "付款账户不存在或非本行账户：" + payer);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Element line : lines) {
            sum = sum.add(decimal(text(line, "Amount", ns)));
        }
        if ("eb.pay.002.1".equals(head[0]) && (!String.valueOf(lines.size()).equals(text(total, "TotalNumber", ns))
                || sum.compareTo(decimal(text(total, "TotalAmount", ns))) != 0)) {
            return error(head[1], "E1004", "总笔数或总金额与明细不符");
        }
        List<String> codes = new ArrayList<>();
        if (batches.putIfAbsent(batchCode, codes) != null) {
            return error(head[1], "E1003", "批次号重复：" + batchCode);
        }
        StringBuilder summary = new StringBuilder(head[0] + " " + batchCode);
        for (Element line : lines) {
            String listCode = text(line, "ListCode", ns);
            TransferOrder order = new TransferOrder(BANK_CODE, "1".equals(text(total, "SameBankFlag", ns)), listCode).payer(payer, text(total, "PayerName", ns))
                    .payee(text(line, "PayeeAcct", ns), text(line, "PayeeName", ns), text(line, "PayeeBankCode", ns))
                    .amount(decimal(text(line, "Amount", ns)), text(total, "Currency", ns)).text(text(line, "Remark", ns), null);
            try {
                summary.append(' ').append(ledger.transfer(order));
                codes.add(listCode);
            } catch (Ledger.DuplicateSerialException | IllegalArgumentException e) {
                summary.append(' ').append(listCode).append(" duplicate or empty");
            }
        }
        Element answer = document(head[0]);
        rspnInfo(answer, "S0121", "交易已受理");
        return reply(head[0], head[1], answer, summary.toString());
    }

    private Reply query(String id, Element queryInfo, Namespace ns) throws IOException {
        String batchCode = text(queryInfo, "OriginalBatchCode", ns);
        List<String> codes = batches.get(batchCode);
        if (codes == null) {
            return error(id, "E1002", "原批次不存在：" + batchCode);
        }
        Element answer = document("eb.pay.004.1");
        Element result = child(answer, "PayResult");
        Element total = child(result, "TotalRecord");
        add(total, "OriginalBatchCode", batchCode);
        Element number = add(total, "TotalNumber", "0");
        int found = 0;
        StringBuilder summary = new StringBuilder("eb.pay.003.1 " + batchCode);
        for (Element code : children(queryInfo, "OriginalListCode", ns)) {
            Payment p = codes.contains(code.getTextTrim()) ? ledger.payment(code.getTextTrim()) : null;
            if (p != null) {
                found++;
                Element details = child(result, "Paydetails");
                add(details, "OriginalListCode", p.getClientSerial());
                String state = p.getStatus() == Payment.Status.SUCCESS ? "VR00" : p.getStatus() == Payment.Status.FAILED ? "VR02" : "VR01";
                add(details, "BizState", state);
                rspnInfo(details, "VR02".equals(state) ? "F0001" : "S0000", "VR02".equals(state) ? p.getReason() : "交易成功");
                summary.append(' ').append(p.getClientSerial()).append('=').append(state);
            }
        }
        number.setText(String.valueOf(found));
        return reply("eb.pay.004.1", id, answer, summary.toString());
    }

    // ------------------------------------------------------------------ helpers

    private Reply error(String id, String code, String message) throws IOException {
        Element answer = document(ERROR_TYPE);
        rspnInfo(answer, code, message);
        return reply(ERROR_TYPE, id, answer, ERROR_TYPE + " " + code + " " + message);
    }

    private static Element document(String type) {
        return new Element("Document", Namespace.getNamespace(type));
    }

    private static void rspnInfo(Element parent, String code, String message) {
        Element info = child(parent, "RspnInfo");
        add(info, "ProcessCode", code);
        add(info, "ProcessResult", message);
    }

    private static Element child(Element parent, String name) {
        Element e = new Element(name, parent.getNamespace());
        parent.addContent(e);
        return e;
    }

    private static Element add(Element parent, String name, String value) {
        Element e = child(parent, name);
        e.setText(value == null ? "" : value);
        return e;
    }

    @SuppressWarnings("unchecked")
    private static List<Element> children(Element parent, String name, Namespace ns) {
        return parent == null ? new ArrayList<>() : parent.getChildren(name, ns);
    }

    private static String text(Element parent, String name, Namespace ns) {
        return Ledger.nz(parent == null ? null : parent.getChildTextTrim(name, ns));
    }

    private static Reply reply(String type, String id, Element document, String summary) throws IOException {
        String head = "{H:" + type + "|" + id + "|" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "}\r\n";
        String body = head + new String(XmlCodec.encode(document, "UTF-8"), StandardCharsets.UTF_8);
        return new Reply(200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), summary);
    }

    /** The text as a number; zero when it is empty or not a number. */
    private static BigDecimal decimal(String s) {
        BigDecimal v = Ledger.decimal(s);
        return v == null ? BigDecimal.ZERO : v;
    }
}

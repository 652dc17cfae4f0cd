// Stand-in for Bank of Hangzhou's front-end server (027_service, "HZYQ_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;
import static kd.ebg.aqap.stub.bankfront.XmlCodec.add;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays Bank of Hangzhou's enterprise front-end as 027_service's packers and parsers expect it: HTTP POST
 * (any path) of a GBK text: an 8-digit byte length of the rest, the trade code left-aligned in 8 characters,
 * then XML {@code <body><head><erpSysCode/><custNo/><tradeName/></head><map>..</map><loopData><row>..</row>
 * </loopData></body>}. The answer's head echoes the request's and adds retCode and retMsg. The BY0005 answer
 * carries the same length and trade code prefix (027 strips 16 characters); the transfer answers are the
 * bare XML, as 027's parsers read them. A refused request's answer holds the head, an empty map and an
 * empty loopData.
 *
 * <p>Trades: BY0005 today's detail of map/bankAcc; BY0002 batch transfer (a row per payee, keyed by
 * erpReqNo) and BY0003 its status (rows of map/erpBatchNo, else of erpReqNo); BY0008 salary batch (rows
 * keyed by erpBatchNo and row number; same bank unless payeeBankCode is given) and BY0009 its status.
 *
 * <p>Codes (all from 027's code): retCode 0 accepted, 2 refused (unknown account, batch number missing or
 * already used, totals not matching the rows), 9 not used; BY0003 payState 00 success, 03 waiting for the
 * bank, 97 no such payment, 98 failed; BY0009 batchState 00 done, 03 waiting, 97 no such batch, 98 every
 * row failed, row payState 0 success, 1 waiting (stand-in's choice), 2 failed.
 */
public final class HzyqDcFront extends HttpFront {

    public static final String NAME = "HZYQ_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "HZB";
    static final String CHARSET = "GBK";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private HzyqDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static HzyqDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        HzyqDcFront front = new HzyqDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        String text = new String(request.body, CHARSET);
        Element body;
        String trade;
        try {
            int length = Integer.parseInt(text.substring(0, 8));
            if (length != request.body.length - 8) {
                throw new IllegalArgumentException("长度域" + length + "与报文长度" + (request.body.length - 8) + "不符");
            }
            trade = text.substring(8, 16).trim();
            body = XmlCodec.parse(text.substring(16));
        } catch (Exception e) {
            return Reply.text(400, "报文格式错误：" + e);
        }
        Element map = body.getChild("map");
        Element out = new Element("body");
        Element head = (Element) body.getChild("head").clone();
        out.addContent(head);
        String summary;
        try {
            summary = dispatch(trade, map, rows(body), out);
            XmlCodec.add(XmlCodec.add(head, "retCode", "0"), "retMsg", "交易成功");
        } catch (Refusal e) {
            // A refusal keeps an empty map and loopData: 027's transfer parsers read both.
            out.removeContent();
            out.addContent(XmlCodec.add(XmlCodec.add(head, "retCode", "2"), "retMsg", e.getMessage()));
            XmlCodec.child(out, "map");
            XmlCodec.child(out, "loopData");
            summary = "2 " + e.getMessage();
        }
        byte[] xml = XmlCodec.encode(out, CHARSET);
        String prefix = "BY0005".equals(trade) ? String.format("%08d%-8s", xml.length + 8, trade) : "";
        byte[] answer = (prefix + new String(xml, CHARSET)).getBytes(CHARSET);
        return new Reply(200, "text/xml; charset=" + CHARSET, answer, trade + " " + summary);
    }

    private String dispatch(String trade, Element map, List<Element> rows, Element out) throws Refusal {
        switch (trade) {
            case "BY0005":
                return detail(map, out);
            case "BY0002":
                return transfers(map, rows, out);
            case "BY0003":
                return transferStatus(map, out);
            case "BY0008":
                return salary(map, rows, out);
            case "BY0009":
                return salaryStatus(map, out);
            default:
                throw new Refusal("不支持的交易码：" + trade);
        }
    }

    /** BY0005: today's transactions of the account. */
    private String detail(Element map, Element out) throws Refusal {
        Account a = account(XmlCodec.text(map, "bankAcc"));
        Element loop = XmlCodec.child(out, "loopData");
        List<Transaction> found = ledger.transactions(a.getAccNo(), ledger.now().toLocalDate(), ledger.now().toLocalDate());
        for (Transaction t : found) {
            // 027 reads bankName as the account's name and accName as its bank's name.
            add(XmlCodec.child(loop, "row"), "serialId", t.getSerialNo(), "bankAcc", a.getAccNo(), "bankName", a.getName(),
                    "accName", a.getBankName(), "oppAccNo", t.getOppAccNo(), "oppAccName", t.getOppAccName(),
                    "oppAccBank", t.getOppBankName(), "cdSign", t.isDebit() ? "1" : "0", "amt", amount(t.getAmount()),
                    "bal", amount(t.getBalanceAfter()), "voucherNo", t.getReference(),
                    "transDate", t.getDateTime().format(DATE), "transTime", t.getDateTime().format(DATE_TIME),
                    "cur", a.getCurrency());
        }
        return a.getAccNo() + " " + found.size() + " records";
    }

    /** BY0002: one order per row, keyed by erpReqNo, its reference the batch's erpBatchNo. */
    private String transfers(Element map, List<Element> rows, Element out) throws Refusal {
        checkBatch(map, rows.isEmpty() ? "没有明细" : null);
        Element loop = XmlCodec.child(out, "loopData");
        StringBuilder summary = new StringBuilder(XmlCodec.text(map, "erpBatchNo"));
        for (Element r : rows) {
            String erpReqNo = XmlCodec.text(r, "erpReqNo");
            Payment p = transfer(new TransferOrder(BANK_CODE, "0".equals(XmlCodec.text(r, "difSign")), erpReqNo)
                    .payee(XmlCodec.text(r, "payeeAccNo"), XmlCodec.text(r, "payeeAccName"), XmlCodec.text(r, "payeeBankCode"))
                    .amount(decimal(XmlCodec.text(r, "payMoney")), null), map, XmlCodec.text(r, "rmk"));
            add(XmlCodec.child(loop, "row"), "billCode", p == null ? "" : p.getBankSerial(), "erpReqNo", erpReqNo);
            summary.append(' ').append(erpReqNo).append(' ').append(p == null ? "duplicate" : p.getStatus() + " " + p.getReason());
        }
        return summary.toString();
    }

    /** BY0003: the orders of the batch (or the one erpReqNo) with their payState. */
    private String transferStatus(Element map, Element out) {
        List<Payment> found = batch(XmlCodec.text(map, "erpBatchNo"));
        String erpReqNo = XmlCodec.text(map, "erpReqNo");
        if (found.isEmpty() && ledger.payment(erpReqNo) != null) {
            found.add(ledger.payment(erpReqNo));
        }
        Element loop = XmlCodec.child(out, "loopData");
        if (found.isEmpty()) {
            add(XmlCodec.child(loop, "row"), "erpReqNo", erpReqNo, "payState", "97", "payMsg", "付款不存在");
            return erpReqNo + " 97";
        }
        StringBuilder summary = new StringBuilder(XmlCodec.text(map, "erpBatchNo"));
        for (Payment p : found) {
            String state = p.getStatus() == Payment.Status.SUCCESS ? "00" : p.getStatus() == Payment.Status.FAILED ? "98" : "03";
            add(XmlCodec.child(loop, "row"), "erpReqNo", p.getClientSerial(), "erpBatchNo", p.getReference(),
                    "billCode", p.getBankSerial(), "payeeAccNo", p.getPayeeAccNo(), "payMoney", amount(p.getAmount()),
                    "payState", state, "payMsg", p.getReason());
            summary.append(' ').append(p.getClientSerial()).append(' ').append(state);
        }
        return summary.toString();
    }

    /** BY0008: one order per row, keyed by erpBatchNo and row number; totals must match the rows. */
    private String salary(Element map, List<Element> rows, Element out) throws Refusal {
        BigDecimal sum = BigDecimal.ZERO;
        for (Element r : rows) {
            BigDecimal amt = decimal(XmlCodec.text(r, "amt"));
            sum = amt == null ? sum : sum.add(amt);
        }
        BigDecimal total = decimal(XmlCodec.text(map, "totalMoney"));
        checkBatch(map, total == null || total.compareTo(sum) != 0 || rows.isEmpty()
                || !String.valueOf(rows.size()).equals(XmlCodec.text(map, "totalCount")) ? "总金额或总笔数与明细不符" : null);
        String batchNo = XmlCodec.text(map, "erpBatchNo");
        StringBuilder summary = new StringBuilder(batchNo);
        for (int i = 0; i < rows.size(); i++) {
            Element r = rows.get(i);
            String cnaps = XmlCodec.text(r, "payeeBankCode");
            Payment p = transfer(new TransferOrder(BANK_CODE, cnaps == null || cnaps.isEmpty(), batchNo + "-" + (i + 1))
                    .payee(XmlCodec.text(r, "bankAcc"), XmlCodec.text(r, "userName"), cnaps)
                    .amount(decimal(XmlCodec.text(r, "amt")), null), map, XmlCodec.text(r, "rmk"));
            summary.append(' ').append(p == null ? "duplicate" : p.getStatus() + " " + p.getReason());
        }
        XmlCodec.add(XmlCodec.child(out, "map"), "wageNo", batchNo);
        return summary.toString();
    }

    /** BY0009: the salary batch's state and its rows. */
    private String salaryStatus(Element map, Element out) {
        List<Payment> found = batch(XmlCodec.text(map, "erpBatchNo"));
        int success = 0;
        int failed = 0;
        Element loop = new Element("loopData");
        for (Payment p : found) {
            String state = p.getStatus() == Payment.Status.SUCCESS ? "0" : p.getStatus() == Payment.Status.FAILED ? "2" : "1";
            success += "0".equals(state) ? 1 : 0;
            failed += "2".equals(state) ? 1 : 0;
            add(XmlCodec.child(loop, "row"), "userName", p.getPayeeName(), "bankAcc", p.getPayeeAccNo(),
                    "amt", amount(p.getAmount()), "payState", state, "payMsg", p.getReason());
        }
        String batchState = found.isEmpty() ? "97" : failed == found.size() ? "98" : success + failed == found.size() ? "00" : "03";
        add(XmlCodec.child(out, "map"), "recordTotal", String.valueOf(found.size()), "batchState", batchState);
        out.addContent(loop);
        return XmlCodec.text(map, "erpBatchNo") + " batchState " + batchState;
    }

    // ------------------------------------------------------------------ helpers

    /** Refuses a batch whose payer is not this bank's, whose number is empty or used, or whose rows are wrong. */
    private void checkBatch(Element map, String rowProblem) throws Refusal {
        String batchNo = XmlCodec.text(map, "erpBatchNo");
        account(XmlCodec.text(map, "payerAccNo"));
        if (batchNo == null || batchNo.isEmpty() || !batch(batchNo).isEmpty()) {
            throw new Refusal("批次号为空或重复：" + batchNo);
        }
        if (rowProblem != null) {
            throw new Refusal(rowProblem);
        }
    }

    /** Books the order from the map's payer, its reference the map's erpBatchNo; null for a repeated key. */
    private Payment transfer(TransferOrder o, Element map, String remark) {
        try {
            return ledger.transfer(o.payer(XmlCodec.text(map, "payerAccNo"), null).text(remark, XmlCodec.text(map, "erpBatchNo")));
        } catch (Ledger.DuplicateSerialException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The orders whose reference is the batch number, in the order they were made. */
    private List<Payment> batch(String batchNo) {
        List<Payment> found = new ArrayList<>();
        for (Payment p : ledger.payments()) {
            if (batchNo != null && !batchNo.isEmpty() && batchNo.equals(p.getReference()) && own(p.getPayerAccNo()) != null) {
                found.add(p);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static List<Element> rows(Element body) {
        Element loop = body.getChild("loopData");
        return loop == null ? Collections.<Element>emptyList() : loop.getChildren("row");
    }

    private Account own(String accNo) {
        return Refusal.own(ledger, BANK_CODE, accNo);
    }

    private Account account(String accNo) throws Refusal {
        return Refusal.account(ledger, BANK_CODE, accNo);
    }
}

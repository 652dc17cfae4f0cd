// Stand-in for Agricultural Bank of China's front-end server (001_dc, "ABC_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import kd.ebg.aqap.stub.bankfront.HttpFront.Reply;
import org.jdom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays ABC's enterprise front-end as 001_dc's packers and parsers expect it: TCP, one request per
 * connection, a GBK {@code <ap>} message (CCTransCode, ReqSeqNo, ReqDate, ReqTime, then Cmp/Corp/Dtl/Pds...)
 * behind a 7-byte head (encryption flag "0" + 6-digit byte length); the answer has the same head and an
 * {@code <ap>} with RespCode ("0000" = success), RespInfo and RxtInfo. Files that an answer names
 * (Cmp/BatchFileName) are handed out on the same port to the front-end proxy's {@code <simulator>}
 * download request (HTTP, bizType downloadFile): records one a line, fields ended by "|".
 *
 * <p>Payments (CFRT01-04, 21-23 pay out of Cmp/DbAccNo, CFRT31 collects into it) book each Dtl through
 * the ledger under its SeqNo and answer TransSta 3 (sending); CQRT01 answers each SeqNo of the original
 * ReqSeqNo with TransSta 4 (success), 5 (failed, TransInfo = reason) or 3. Financing: CFLC01 buys a
 * product of this stand-in's shelf ({@link #PRODUCTS}) by moving the amount to the bank's financing
 * account {@link #FUND_ACCOUNT} (contract number "HT" + account + 2-digit count of the account's buys),
 * CFLC03 redeems shares of a contract back, CQLC09 lists the account's
 * entrustments newest first in a file (0 date, 1 currency, 2 product name, 3 product code, 4 kind,
 * 5 amount, 6 shares, 7 expected yield, 8 state, 9 account, 10 contract, 11-15 reserved, 16 unit value),
 * CQLC17 lists the shelf in pages of {@link #PAGE} (65 fields, at the positions 001_dc reads).
 *
 * <p>Codes (the stand-in's choice; only 0000 and the TransSta values come from the bank's code):
 * E0001 bad message, E1001 account not kept here or wrong DbProv, E1002 no such original request,
 * E1003 duplicate ReqSeqNo, E2001 no such product, E2002 no such contract, E2003 shares beyond the
 * holding, E2004 money movement refused (RxtInfo = reason), E2005 no records.
 */
public final class AbcDcFront extends SocketFront {

    public static final String NAME = "ABC_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "ABC";
    /** The bank's financing fund account in the ledger: bought amounts go there, redeemed amounts come back. */
    public static final String FUND_ACCOUNT = "11250101049990001";
    static final Charset CHARSET = Charset.forName("GBK");
    static final int PAGE = 2;

    /** The shelf: code, name, currency, risk level, profit type, term, expected yield, unit value, minimum. */
    static final String[][] PRODUCTS = {
            {"AD190001", "农银安心·灵动7天", "CNY", "R1", "非保本浮动收益", "7天", "2.15%", "1.0000", "10000.00"},
            {"AD190002", "农银时时付", "CNY", "R1", "非保本浮动收益", "无固定期限", "1.95%", "1.0000", "1000.00"},
            {"AD190003", "农银进取·季季红", "CNY", "R2", "非保本浮动收益", "90天", "3.10%", "1.0250", "50000.00"}};

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    /** Original ReqSeqNo of a payment request to the SeqNos of its Dtl. */
    private final Map<String, List<String>> requests = new ConcurrentHashMap<>();
    /** Contract number to holding (account, product, shares left). */
    private final Map<String, String[]> holdings = new ConcurrentHashMap<>();
    /** Account to its entrustment records, newest first. */
    private final Map<String, List<String[]>> entrustments = new ConcurrentHashMap<>();
    private final Map<String, String> files = new ConcurrentHashMap<>();

    private AbcDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static AbcDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        AbcDcFront front = new AbcDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    /** One bank message: the encryption flag, the 6-digit length, the XML; answered the same way. */
    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        readFully(in, 1);
        Reply reply = handle(readFrame(in, 6));
        out.write(reply.body);
        return reply.summary;
    }

    /** The front-end proxy's download request, over HTTP on the same port. */
    @Override
    protected Reply handle(HttpFront.Request request) throws Exception {
        return download(XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, CHARSET.name())));
    }

    private Reply handle(byte[] request) throws Exception {
        Element root;
        try {
            root = XmlCodec.parse(new String(request, CHARSET));
        } catch (Exception e) {
            return reply(answer(null, null, "E0001", "报文格式错误：" + e.getMessage()), "unreadable XML");
        }
        String code = XmlCodec.text(root, "CCTransCode");
        String seq = XmlCodec.text(root, "ReqSeqNo");
        if (!"ap".equals(root.getName()) || code == null || seq == null || seq.isEmpty()) {
            return reply(answer(code, seq, "E0001", "报文格式错误：缺少ap/CCTransCode/ReqSeqNo"), "bad head");
        }
        Element cmp = root.getChild("Cmp");
        String accNo = XmlCodec.text(cmp, "DbAccNo");
        if (!"CQLC17".equals(code) && (Refusal.own(ledger, BANK_CODE, accNo) == null || !accNo.startsWith(String.valueOf(XmlCodec.text(cmp, "DbProv"))))) {
            return reply(answer(code, seq, "E1001", "账户不存在或非本行账户，或省市代码不符：" + accNo), code + " " + accNo + " E1001");
        }
        if (code.startsWith("CFRT")) {
            return pay(code, seq, root, accNo);
        }
        switch (code) {
            case "CQRT01":
                return payState(seq, root);
            case "CFLC01":
                return buy(seq, root, accNo);
            case "CFLC03":
                return redeem(seq, root, accNo);
            case "CQLC09":
                return entrustments(seq, accNo);
            case "CQLC17":
                return shelf(seq, root);
            default:
                return reply(answer(code, seq, "E0001", "不支持的交易码：" + code), "unsupported " + code);
        }
    }

    // ------------------------------------------------------------------ payments

    private Reply pay(String code, String seq, Element root, String accNo) throws IOException {
        Element corp = root.getChild("Corp");
        @SuppressWarnings("unchecked")
        List<Element> dtls = root.getChildren("Dtl");
        BigDecimal total = BigDecimal.ZERO;
        for (Element dtl : dtls) {
            total = total.add(decimal(XmlCodec.text(dtl, "Amt")));
        }
        boolean single = code.compareTo("CFRT05") < 0;
        if (dtls.isEmpty() || (single && dtls.size() != 1) || !String.valueOf(dtls.size()).equals(XmlCodec.text(corp, "TotalNum"))
                || total.compareTo(decimal(XmlCodec.text(corp, "TotalAmt"))) != 0) {
            return reply(answer(code, seq, "E0001", "笔数或总金额与明细不符"), code + " " + seq + " E0001 totals");
        }
        if (requests.putIfAbsent(seq, new ArrayList<>()) != null) {
            return reply(answer(code, seq, "E1003", "请求流水号重复：" + seq), code + " " + seq + " E1003");
        }
        boolean collect = "C".equals(XmlCodec.text(corp, "DcFlag"));
        Element cmp = root.getChild("Cmp");
        Element answer = answer(code, seq, "0000", "交易已受理");
        StringBuilder summary = new StringBuilder(code + " " + seq);
        for (Element dtl : dtls) {
            String seqNo = XmlCodec.text(dtl, "SeqNo");
            String opp = XmlCodec.text(dtl, "OppAccNo");
            Account oppAccount = ledger.account(opp);
            TransferOrder order;
            if (collect) {
                String oppBank = oppAccount == null ? BANK_CODE : oppAccount.getBankCode();
                order = new TransferOrder(oppBank, BANK_CODE.equals(oppBank), seqNo)
                        .payer(opp, XmlCodec.text(dtl, "OppAccName")).payee(accNo, XmlCodec.text(cmp, "DbAccName"), null);
            } else {
                order = new TransferOrder(BANK_CODE, "1".equals(XmlCodec.text(dtl, "SameBank")), seqNo)
                        .payer(accNo, XmlCodec.text(cmp, "DbAccName"))
                        .payee(opp, XmlCodec.text(dtl, "OppAccName"), XmlCodec.text(dtl, "OppBankNo"));
            }
            order.amount(decimal(XmlCodec.text(dtl, "Amt")), XmlCodec.text(cmp, "DbCur")).text(XmlCodec.text(dtl, "Postscript"), null);
            Payment p = transfer(order);
            requests.get(seq).add(seqNo);
            Element out = XmlCodec.child(answer, "Dtl");
            XmlCodec.add(out, "SeqNo", seqNo);
            XmlCodec.add(out, "TransSta", "3");
            XmlCodec.add(out, "TransInfo", "正在发送");
            summary.append(' ').append(p);
        }
        return reply(answer, summary.toString());
    }

    private Payment transfer(TransferOrder order) {
        try {
            return ledger.transfer(order);
        } catch (Ledger.DuplicateSerialException e) {
            return e.getExisting();
        }
    }

    private Reply payState(String seq, Element root) throws IOException {
        String original = XmlCodec.text(root.getChild("Corp"), "OReqSeqNo");
        List<String> seqNos = original == null ? null : requests.get(original);
        if (seqNos == null) {
            return reply(answer("CQRT01", seq, "E1002", "原交易不存在：" + original), "CQRT01 " + original + " E1002");
        }
        Element answer = answer("CQRT01", seq, "0000", "交易成功");
        StringBuilder summary = new StringBuilder("CQRT01 " + original);
        for (Object o : root.getChildren("Dtl")) {
            String seqNo = XmlCodec.text((Element) o, "SeqNo");
            Payment p = seqNos.contains(seqNo) ? ledger.payment(seqNo) : null;
            if (p != null) {
                Element out = XmlCodec.child(answer, "Dtl");
                String state = p.getStatus() == Payment.Status.SUCCESS ? "4" : p.getStatus() == Payment.Status.FAILED ? "5" : "3";
                XmlCodec.add(out, "SeqNo", seqNo);
                XmlCodec.add(out, "TransSta", state);
                XmlCodec.add(out, "TransInfo", "5".equals(state) ? p.getReason() : "4".equals(state) ? "成功" : "正在发送");
                summary.append(' ').append(seqNo).append('=').append(state);
            }
        }
        return reply(answer, summary.toString());
    }

    // ------------------------------------------------------------------ financing

    private Reply buy(String seq, Element root, String accNo) throws IOException {
        String[] product = product(XmlCodec.text(root.getChild("Pds"), "ProNo"));
        if (product == null || !Ledger.sameCurrency(product[2], XmlCodec.text(root.getChild("Cmp"), "DbCur"))) {
            return reply(answer("CFLC01", seq, "E2001", "理财产品不存在或币种不符"), "CFLC01 " + seq + " E2001");
        }
        BigDecimal amount = decimal(XmlCodec.text(root, "Amt"));
        if (amount.compareTo(new BigDecimal(product[8])) < 0) {
            return reply(answer("CFLC01", seq, "E2004", "购买金额低于起点金额" + product[8]), "CFLC01 " + seq + " E2004 minimum");
        }
        Payment p = transfer(new TransferOrder(BANK_CODE, true, seq).payer(accNo, null)
                .payee(FUND_ACCOUNT, null, null).amount(amount, product[2]).text("理财购买 " + product[1], null));
        if (p.getStatus() == Payment.Status.FAILED) {
            return reply(answer("CFLC01", seq, "E2004", "理财购买失败", p.getReason()), "CFLC01 " + seq + " E2004 " + p.getReason());
        }
        BigDecimal shares = amount.divide(new BigDecimal(product[7]), 2, RoundingMode.DOWN);
        String contract;
        synchronized (holdings) {
            long held = holdings.values().stream().filter(h -> h[0].equals(accNo)).count();
            contract = String.format("HT%s%02d", accNo, held + 1);
            holdings.put(contract, new String[]{accNo, product[0], shares.toPlainString()});
        }
        entrust(accNo, product, "申购", amount, shares, contract);
        return reply(answer("CFLC01", seq, "0000", "交易成功"), "CFLC01 " + seq + " " + contract + " " + amount);
    }

    private Reply redeem(String seq, Element root, String accNo) throws IOException {
        String contract = XmlCodec.text(root.getChild("Corp"), "ContractNo");
        String[] holding = contract == null ? null : holdings.get(contract);
        Element pds = root.getChild("Pds");
        if (holding == null || !holding[0].equals(accNo) || !holding[1].equals(XmlCodec.text(pds, "PrdNo"))) {
            return reply(answer("CFLC03", seq, "E2002", "合约不存在：" + contract), "CFLC03 " + contract + " E2002");
        }
        String[] product = product(holding[1]);
        BigDecimal shares = decimal(XmlCodec.text(pds, "Share"));
        if (shares.signum() <= 0 || shares.compareTo(new BigDecimal(holding[2])) > 0) {
            return reply(answer("CFLC03", seq, "E2003", "赎回份额超过持有份额" + holding[2]), "CFLC03 " + contract + " E2003");
        }
        BigDecimal amount = shares.multiply(new BigDecimal(product[7])).setScale(2, RoundingMode.DOWN);
        Payment p = transfer(new TransferOrder(BANK_CODE, true, seq).payer(FUND_ACCOUNT, null)
                .payee(accNo, null, null).amount(amount, product[2]).text("理财赎回 " + product[1], null));
        if (p.getStatus() == Payment.Status.FAILED) {
            return reply(answer("CFLC03", seq, "E2004", "理财赎回失败", p.getReason()), "CFLC03 " + seq + " E2004 " + p.getReason());
        }
        holding[2] = new BigDecimal(holding[2]).subtract(shares).toPlainString();
        entrust(accNo, product, "赎回", amount, shares, contract);
        return reply(answer("CFLC03", seq, "0000", "交易成功"), "CFLC03 " + contract + " " + shares + " shares " + amount);
    }

    private void entrust(String accNo, String[] product, String kind, BigDecimal amount, BigDecimal shares, String contract) {
        String[] record = {LocalDate.now().format(DAY), product[2], product[1], product[0], kind, amount.toPlainString(),
                shares.toPlainString(), product[6], "成功", accNo, contract, "", "", "", "", "", product[7]};
        entrustments.computeIfAbsent(accNo, k -> Collections.synchronizedList(new ArrayList<>())).add(0, record);
    }

    private Reply entrustments(String seq, String accNo) throws IOException {
        List<String[]> records = entrustments.get(accNo);
        if (records == null || records.isEmpty()) {
            return reply(answer("CQLC09", seq, "E2005", "没有符合条件的记录"), "CQLC09 " + accNo + " E2005");
        }
        Element answer = answer("CQLC09", seq, "0000", "交易成功");
        XmlCodec.add(answer, "FileFlag", "1");
        XmlCodec.add(XmlCodec.child(answer, "Cmp"), "BatchFileName", file(records));
        return reply(answer, "CQLC09 " + accNo + " " + records.size() + " records");
    }

    private Reply shelf(String seq, Element root) throws IOException {
        String code = XmlCodec.text(root.getChild("Corp"), "PrdNo");
        String last = XmlCodec.text(root.getChild("Cme"), "ContLast");
        List<String[]> records = new ArrayList<>();
        boolean after = last == null || last.isEmpty();
        for (String[] p : PRODUCTS) {
            if (after && (code == null || code.isEmpty() || code.equals(p[0]))) {
                records.add(shelfRecord(p));
            }
            after = after || p[0].equals(last);
        }
        if (records.isEmpty()) {
            return reply(answer("CQLC17", seq, "E2001", "理财产品不存在：" + code), "CQLC17 " + code + " E2001");
        }
        boolean more = records.size() > PAGE;
        records = records.subList(0, Math.min(PAGE, records.size()));
        Element answer = answer("CQLC17", seq, "0000", "交易成功");
        Element cme = XmlCodec.child(answer, "Cme");
        XmlCodec.add(cme, "ContLast", more ? records.get(records.size() - 1)[4] : "");
        XmlCodec.add(cme, "FieldNum", "65");
        XmlCodec.add(cme, "RecordNum", String.valueOf(records.size()));
        Element cmp = XmlCodec.child(answer, "Cmp");
        XmlCodec.add(cmp, "ContFlag", more ? "1" : "0");
        XmlCodec.add(cmp, "BatchFileName", file(records));
        return reply(answer, "CQLC17 after " + last + ": " + records.size() + " products, more=" + more);
    }

    /** One product in the 65 fields of CQLC17 (unused positions empty). */
    private static String[] shelfRecord(String[] p) {
        String[] r = new String[65];
        Arrays.fill(r, "");
        String today = LocalDate.now().format(DAY);
        r[4] = p[0];
        r[5] = p[2];
        r[6] = p[1];
        r[7] = p[3];
        r[8] = p[4];
        r[9] = p[5];
        r[10] = p[6];
        r[11] = today;
        r[14] = "在售";
        r[19] = "农银理财";
        r[20] = "企业网银";
        r[21] = today;
        r[25] = today;
        r[29] = p[7];
        r[30] = p[7];
        r[31] = p[8];
        r[32] = "1000.00";
        r[35] = "1000.00";
        r[36] = "1000.00";
        r[44] = "1";
        r[45] = "1";
        r[46] = "1";
        r[47] = today;
        r[49] = p[7];
        r[50] = p[7];
        r[62] = p[6];
        r[64] = "农银理财有限责任公司";
        return r;
    }

    private static String[] product(String code) {
        for (String[] p : PRODUCTS) {
            if (p[0].equals(code)) {
                return p;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ files through the front-end proxy

    private String file(List<String[]> records) {
        StringBuilder content = new StringBuilder();
        for (String[] record : records) {
            content.append(String.join("|", record)).append("|\n");
        }
        String name = "ABC" + ledger.nextSerial() + ".txt";
        files.put(name, content.toString());
        return name;
    }

    private Reply download(Element simulator) throws IOException {
        Element reqPara = simulator.getChild("body") == null ? null : simulator.getChild("body").getChild("reqPara");
        String name = XmlCodec.text(reqPara, "fileName");
        String content = name == null ? null : files.get(name);
        Element answer = new Element("simulator");
        Element head = XmlCodec.child(answer, "head");
        XmlCodec.add(head, "bizType", XmlCodec.text(simulator.getChild("head"), "bizType"));
        XmlCodec.add(head, "rspcode", "BIZ_SUCCESS");
        XmlCodec.add(head, "rspMsg", "");
        Element rspPara = XmlCodec.child(XmlCodec.child(answer, "body"), "rspPara");
        Element status = XmlCodec.child(rspPara, "status");
        XmlCodec.add(status, "code", content == null ? "FILE_NOT_FOUND" : "BIZ_SUCCESS");
        XmlCodec.add(status, "msg", content == null ? "文件不存在：" + name : "");
        XmlCodec.add(rspPara, "fileContent", content == null ? "" : content);
        return new Reply(200, "text/xml; charset=GBK", XmlCodec.encode(answer, CHARSET.name()),
                "downloadFile " + name + (content == null ? " not found" : ""));
    }

    // ------------------------------------------------------------------ helpers

    private static Element answer(String code, String seq, String respCode, String info) {
        return answer(code, seq, respCode, info, "");
    }

    private static Element answer(String code, String seq, String respCode, String info, String rxtInfo) {
        Element ap = new Element("ap");
        XmlCodec.add(ap, "CCTransCode", code);
        XmlCodec.add(ap, "ReqSeqNo", seq);
        XmlCodec.add(ap, "RespCode", respCode);
        XmlCodec.add(ap, "RespInfo", info);
        XmlCodec.add(ap, "RxtInfo", rxtInfo);
        XmlCodec.add(ap, "RespDate", LocalDate.now().format(DAY));
        XmlCodec.add(ap, "RespTime", LocalTime.now().format(TIME));
        return ap;
    }

    private static Reply reply(Element ap, String summary) throws IOException {
        byte[] framed = frame(XmlCodec.encode(ap, CHARSET.name()), 6);
        byte[] body = new byte[framed.length + 1];
        body[0] = '0';
        System.arraycopy(framed, 0, body, 1, framed.length);
        return new Reply(200, "text/xml; charset=GBK", body, summary);
    }

    /** The text as a number; zero when it is empty or not a number. */
    private static BigDecimal decimal(String s) {
        BigDecimal v = Ledger.decimal(s);
        return v == null ? BigDecimal.ZERO : v;
    }
}

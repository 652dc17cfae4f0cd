// Stand-in for Ping An Bank's direct-connect front-end server (037_dc, "PAB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays Ping An Bank's direct-connect front-end server as 037_dc's packers and parsers expect it: over TCP,
 * one {@link PabCodec} message per connection, the answer written back before the connection closes.
 * Trade codes: 4001 balance and 4013 statement (shared with 038, see PabCodec), 4012 balance at the end of
 * a past day, 4021 fixed-term account (the account itself as its one deposit), 4004 single transfer,
 * 4052 group allocation (guiJiType 1 moves subAccountNo to AcctNo, 2 the other way), 4047 batch
 * (PayType 1 pays SrcAccNo to each record's OppAccNo, OthBankFlag Y = other bank; PayType 0 collects
 * from each record's same-bank OppAccNo into SrcAccNo), 4005 result of a 4004/4052 transfer or a
 * 4047 batch by its ThirdVoucher, 4048 result of each record of a 4047 batch.
 *
 * <p>A transfer the ledger refuses is answered with MA9112 and its reason in the head. 4005 answers the
 * result in Yhcljg (6-digit code + message: 000000 success, MA9111 processing, MA9112 failed, codes from
 * 037's parser) and Stt (this stand-in's choice: 20 success, 30 failed, 10 processing); 4048 answers
 * BStt (N unknown batch, 2 processing, 3 done; 3 is this stand-in's choice) and each record's stt
 * (0000, MA9111, MA9112).
 */
public final class PabDcFront extends SocketFront {

    public static final String NAME = "PAB_DC";

    private final PabCodec codec;
    /** 4047 batch ThirdVoucher to the SThirdVoucher of its records. */
    private final Map<String, List<String>> batches = new ConcurrentHashMap<>();

    private PabDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
        this.codec = new PabCodec(ledger);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static PabDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        PabDcFront front = new PabDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        byte[] head = readFully(in, PabCodec.HEAD);
        int len = PabCodec.bodyLength(head);
        PabCodec.Answer a;
        String trade = PabCodec.field(head, 40, 6);
        try {
            if (len < 0) {
                throw new IllegalArgumentException("报文长度不正确");
            }
            byte[] all = new byte[PabCodec.HEAD + len];
            System.arraycopy(head, 0, all, 0, PabCodec.HEAD);
            System.arraycopy(readFully(in, len), 0, all, PabCodec.HEAD, len);
            a = answer(PabCodec.read(all));
        } catch (IllegalArgumentException | org.jdom.JDOMException e) {
            a = PabCodec.error(PabCodec.E_MESSAGE, "报文格式错误：" + e.getMessage());
        }
        out.write(PabCodec.encode(head, a));
        return trade + " " + a.summary;
    }

    private PabCodec.Answer answer(PabCodec.Message m) {
        if (Ledger.isBlank(m.enterpriseCode)) {
            return PabCodec.error(PabCodec.E_MESSAGE, "企业银企直连标准代码为空");
        }
        Element r = m.body;
        switch (m.tradeCode) {
            case "4001":
                return codec.balance(r);
            case "4013":
                return codec.detail(r);
            case "4012":
                return hisBalance(r);
            case "4021":
                return fixedBalance(r);
            case "4004":
                return transfer(XmlCodec.text(r, "ThirdVoucher"), "1".equals(XmlCodec.text(r, "UnionFlag")),
                        XmlCodec.text(r, "OutAcctNo"), XmlCodec.text(r, "OutAcctName"), XmlCodec.text(r, "InAcctNo"),
                        XmlCodec.text(r, "InAcctName"), XmlCodec.text(r, "InAcctBankNode"),
                        XmlCodec.text(r, "TranAmount"), XmlCodec.text(r, "CcyCode"), XmlCodec.text(r, "UseEx"));
            case "4052":
                boolean up = "1".equals(XmlCodec.text(r, "guiJiType"));
                String main = XmlCodec.text(r, "AcctNo");
                String sub = XmlCodec.text(r, "subAccountNo");
                return transfer(XmlCodec.text(r, "ThirdVoucher"), true, up ? sub : main, null, up ? main : sub, null,
                        null, XmlCodec.text(r, "Amount"), null, up ? "资金上划" : "资金下拨");
            case "4047":
                return batch(r);
            case "4005":
                return result(XmlCodec.text(r, "OrigThirdVoucher"));
            case "4048":
                return batchResult(XmlCodec.text(r, "ThirdVoucher"));
            default:
                return PabCodec.error(PabCodec.E_TRADE, "不支持的交易码：" + m.tradeCode);
        }
    }

    // ------------------------------------------------------------------ 4012 / 4021

    private PabCodec.Answer hisBalance(Element r) {
        String accNo = XmlCodec.text(r, "Account");
        LocalDate day = Ledger.date(XmlCodec.text(r, "RptDate"), PabCodec.DATE);
        Account a = codec.account(accNo);
        if (a == null) {
            return PabCodec.error(PabCodec.E_ACCOUNT, "账户不存在或非本行账户：" + accNo);
        }
        if (day == null || !day.isBefore(ledger.now().toLocalDate())) {
            return PabCodec.error(PabCodec.E_FIELD, "查询日期应为当日之前的yyyyMMdd：" + XmlCodec.text(r, "RptDate"));
        }
        String balance = Ledger.amount(ledger.balanceAt(accNo, day));
        Element out = new Element("Result");
        XmlCodec.add(out, "Account", a.getAccNo());
        XmlCodec.add(out, "CcyCode", PabCodec.currency(a.getCurrency()));
        XmlCodec.add(out, "RptDate", day.format(PabCodec.DATE));
        XmlCodec.add(out, "HisBalance", balance);
        XmlCodec.add(out, "HisBookBalance", balance);
        return PabCodec.ok(out, accNo + " " + day + " " + balance);
    }

    private PabCodec.Answer fixedBalance(Element r) {
        String accNo = XmlCodec.text(r, "AcctNo");
        Account a = codec.account(accNo);
        if (a == null) {
            return PabCodec.error(PabCodec.E_ACCOUNT, "账户不存在或非本行账户：" + accNo);
        }
        Element out = new Element("Result");
        XmlCodec.add(out, "AcctNo", a.getAccNo());
        XmlCodec.add(out, "CurrencyNo", PabCodec.currency(a.getCurrency()));
        XmlCodec.add(out, "IsEnd", "Y");
        XmlCodec.add(out, "Count", "1");
        XmlCodec.add(XmlCodec.child(out, "list"), "Amount", Ledger.amount(a.getBalance()));
        return PabCodec.ok(out, accNo + " " + Ledger.amount(a.getBalance()));
    }

    // ------------------------------------------------------------------ 4004 / 4052 / 4047

    private PabCodec.Answer transfer(String voucher, boolean sameBank, String payer, String payerName, String payee,
                                     String payeeName, String cnaps, String amount, String ccy, String remark) {
        if (Ledger.isBlank(voucher)) {
            return PabCodec.error(PabCodec.E_FIELD, "ThirdVoucher为空");
        }
        Payment p;
        try {
            p = ledger.transfer(new TransferOrder(PabCodec.BANK_CODE, sameBank, voucher).payer(payer, payerName)
                    .payee(payee, payeeName, sameBank ? null : cnaps).amount(Ledger.decimal(amount), ccy)
                    .text(remark, null));
        } catch (Ledger.DuplicateSerialException e) {
            return PabCodec.error(PabCodec.E_DUPLICATE, "ThirdVoucher重复：" + voucher);
        }
        if (p.getStatus() == Payment.Status.FAILED) {
            return PabCodec.error("MA9112", p.getReason());
        }
        Element out = new Element("Result");
        XmlCodec.add(out, "ThirdVoucher", voucher);
        XmlCodec.add(out, "FrontLogNo", p.getBankSerial());
        XmlCodec.add(out, "OutAcctNo", p.getPayerAccNo());
        XmlCodec.add(out, "InAcctNo", p.getPayeeAccNo());
        XmlCodec.add(out, "TranAmount", Ledger.amount(p.getAmount()));
        return PabCodec.ok(out, p.toString());
    }

    @SuppressWarnings("unchecked")
    private PabCodec.Answer batch(Element r) {
        String voucher = XmlCodec.text(r, "ThirdVoucher");
        String src = XmlCodec.text(r, "SrcAccNo");
        boolean collect = "0".equals(XmlCodec.text(r, "PayType"));
        List<Element> records = r.getChildren("HOResultSet4047R");
        BigDecimal total = BigDecimal.ZERO;
        for (Element e : records) {
            BigDecimal amount = Ledger.decimal(XmlCodec.text(e, "Amount"));
            total = amount == null ? total : total.add(amount);
        }
        BigDecimal declared = Ledger.decimal(XmlCodec.text(r, "TotalAmount"));
        if (Ledger.isBlank(voucher) || records.isEmpty()
                || !String.valueOf(records.size()).equals(XmlCodec.text(r, "TotalNum"))
                || declared == null || declared.compareTo(total) != 0) {
            return PabCodec.error(PabCodec.E_FIELD, "批次号为空或总笔数、总金额与明细不符");
        }
        if (codec.account(src) == null) {
            return PabCodec.error(PabCodec.E_ACCOUNT, "账户不存在或非本行账户：" + src);
        }
        if (batches.putIfAbsent(voucher, new ArrayList<>()) != null) {
            return PabCodec.error(PabCodec.E_DUPLICATE, "批次号重复：" + voucher);
        }
        StringBuilder summary = new StringBuilder(voucher);
        for (Element e : records) {
            String serial = XmlCodec.text(e, "SThirdVoucher");
            String opp = XmlCodec.text(e, "OppAccNo");
            boolean sameBank = collect || !"Y".equals(XmlCodec.text(e, "OthBankFlag"));
            TransferOrder order = new TransferOrder(PabCodec.BANK_CODE, sameBank, serial)
                    .amount(Ledger.decimal(XmlCodec.text(e, "Amount")), XmlCodec.text(r, "Currency"))
                    .text(XmlCodec.text(e, "PostScript"), null);
            if (collect) {
                order.payer(opp, XmlCodec.text(e, "OppAccName")).payee(src, null, null);
            } else {
                order.payer(src, null).payee(opp, XmlCodec.text(e, "OppAccName"),
                        sameBank ? null : XmlCodec.text(e, "OppBranchId"));
            }
            try {
                summary.append("; ").append(ledger.transfer(order));
                batches.get(voucher).add(serial);
            } catch (Ledger.DuplicateSerialException | IllegalArgumentException ex) {
                summary.append("; ").append(serial).append(" not booked: ").append(ex.getMessage());
            }
        }
        Element out = new Element("Result");
        XmlCodec.add(out, "ThirdVoucher", voucher);
        return PabCodec.ok(out, summary.toString());
    }

    // ------------------------------------------------------------------ 4005 / 4048

    private PabCodec.Answer result(String voucher) {
        Payment single = ledger.payment(voucher);
        List<Payment> payments = new ArrayList<>();
        if (single != null) {
            payments.add(single);
        } else if (voucher != null && batches.containsKey(voucher)) {
            for (String serial : batches.get(voucher)) {
                payments.add(ledger.payment(serial));
            }
        }
        if (payments.isEmpty()) {
            return PabCodec.error(PabCodec.E_NOT_FOUND, "交易不存在：" + voucher);
        }
        Payment shown = payments.get(0);
        for (Payment p : payments) {
            if (p.getStatus() == Payment.Status.FAILED
                    || p.getStatus() == Payment.Status.PROCESSING && shown.getStatus() == Payment.Status.SUCCESS) {
                shown = p;
            }
        }
        String[] state = state(shown);
        Element out = new Element("Result");
        XmlCodec.add(out, "OrigThirdVoucher", voucher);
        XmlCodec.add(out, "FrontLogNo", shown.getBankSerial());
        XmlCodec.add(out, "Stt", state[1]);
        XmlCodec.add(out, "Yhcljg", state[0] + state[2]);
        return PabCodec.ok(out, voucher + " " + state[0] + state[2]);
    }

    private PabCodec.Answer batchResult(String voucher) {
        Element out = new Element("Result");
        XmlCodec.add(out, "ThirdVoucher", voucher);
        List<String> serials = voucher == null ? null : batches.get(voucher);
        if (serials == null) {
            XmlCodec.add(out, "BStt", "N");
            return PabCodec.ok(out, voucher + " BStt=N");
        }
        XmlCodec.add(out, "BStt", "3");
        StringBuilder summary = new StringBuilder(voucher);
        for (String serial : serials) {
            Payment p = ledger.payment(serial);
            String[] state = state(p);
            if (p.getStatus() == Payment.Status.PROCESSING) {
                out.getChild("BStt").setText("2");
            }
            Element record = XmlCodec.child(out, "list");
            XmlCodec.add(record, "SThirdVoucher", serial);
            XmlCodec.add(record, "stt", state[0].equals(PabCodec.OK) ? "0000" : state[0]);
            XmlCodec.add(record, "sttInfo", state[2]);
            summary.append("; ").append(serial).append(' ').append(state[0]).append(' ').append(state[2]);
        }
        return PabCodec.ok(out, summary.toString());
    }

    /** Result code, Stt and message of a payment. */
    private static String[] state(Payment p) {
        switch (p.getStatus()) {
            case SUCCESS:
                return new String[]{PabCodec.OK, "20", "交易成功"};
            case FAILED:
                return new String[]{"MA9112", "30", p.getReason()};
            default:
                return new String[]{"MA9111", "10", "交易处理中"};
        }
    }
}

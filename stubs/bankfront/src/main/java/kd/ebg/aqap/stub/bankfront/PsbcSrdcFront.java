// Stand-in for Postal Savings Bank of China's direct-link 2.0 front-end server (039_srdc, "PSBC_SRDC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * The PSBC direct-link 2.0 front-end as 039_srdc's packers and parsers use it: over TCP, one message per
 * connection framed as a 5-digit byte length of the XML, a more-messages flag and "0000", then the GBK XML
 * {@code <root><Head>OpName, Outsys_Code, merch_id, OpDate</Head><Param>..</Param></root>}; the answer is
 * framed the same way, its Head carrying OpName, OpRetCode, OpRetMsg. With the login's exchangeProtocol set
 * to HTTP the bare XML is posted (any path) and answered bare.
 *
 * <p>Amounts are in fen except 1009's. 1001: Query_Account gives Balance and Usable_Balance; 1002: the
 * balance at the end of Begin_Date (yyyyMMdd) as Balance and Amt3; 1009 (accounts of type 定期): one
 * RecordSet (Sub_Sequence, Amount in yuan); 1026: the statement of Query_Account from Begin_Date to End_Date,
 * PageNum records a page from page PageNo (0 first), NextPage the next page or -1, each RecordSet with
 * Query_Account, Name, Account, Bank, Amount, Balance, Flag (0 debit, 1 credit), Bank_Serial, Trans_Date,
 * Trans_Time (HHmmss), Usage, Remark (the payer's remark), Reserved2 (the serial) and EnterpriseID (the
 * client's id of its own transfers). C001 and C002 book a transfer (Amount, Same_Bank 0 same bank) under
 * the client's EnterpriseID on the ledger at once (a C002 order's online-banking approval given at once)
 * and answer Result 1 (taken); 1007 (TransDate, EnterpriseID, Account) answers its Result: 1 success,
 * 0 failed, 2 processing, with Bank_Serial and Book_Date.
 *
 * <p>Codes: 000000 success (C002: 00) and 012717 no records come from 039's code; the others are this
 * stand-in's choice: 010001 bad message or unknown OpName, 012701 unknown account or not this bank's,
 * 012702 bad date, 012703 EnterpriseID already used, 012704 no such transfer, 012705 not a fixed-term
 * account.
 */
public final class PsbcSrdcFront extends SocketFront {

    public static final String NAME = "PSBC_SRDC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "PSBC";
    static final String CHARSET = "GBK";
    private static final String FIXED = "定期";
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

    private PsbcSrdcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static PsbcSrdcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new PsbcSrdcFront(ledger, log), port);
    }

    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        String header = new String(readFully(in, 10), StandardCharsets.ISO_8859_1);
        Element answer = answer(new String(readFully(in, Integer.parseInt(header.substring(0, 5).trim())), CHARSET));
        byte[] xml = XmlCodec.encode(answer, CHARSET);
        out.write(String.format("%05d00000", xml.length).getBytes(StandardCharsets.ISO_8859_1));
        out.write(xml);
        return summary(answer);
    }

    @Override
    protected HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        Element answer = answer(XmlCodec.decode(request.body, request.contentType, CHARSET));
        return new HttpFront.Reply(200, "application/xml; charset=" + CHARSET, XmlCodec.encode(answer, CHARSET), summary(answer));
    }

    private Element answer(String xml) {
        String op = null;
        try {
            Element root = XmlCodec.parse(xml);
            op = XmlCodec.text(root.getChild("Head"), "OpName");
            Element param = root.getChild("Param");
            if (op == null || param == null) {
                return answer(op, "010001", "报文格式错误：缺少Head/OpName或Param");
            }
            switch (op) {
                case "1001":
                case "1002":
                case "1009":
                    return balance(op, param);
                case "1026":
                    return statement(param);
                case "C001":
                case "C002":
                    return transfer(op, param);
                case "1007":
                    return result(param);
                default:
                    return answer(op, "010001", "不支持的交易：" + op);
            }
        } catch (Refusal r) {
            return answer(op, r.code, r.getMessage());
        } catch (Exception e) {
            return answer(op, "010001", "报文格式错误：" + e);
        }
    }

    private Element balance(String op, Element param) throws Refusal {
        Account a = own(XmlCodec.text(param, "Query_Account"));
        Element answer = answer(op, "000000", "交易成功");
        Element out = XmlCodec.child(answer, "Param");
        if ("1009".equals(op)) {
            if (!FIXED.equals(a.getType())) {
                throw new Refusal("012705", "非定期账户：" + a.getAccNo());
            }
            Element record = XmlCodec.child(out, "RecordSet");
            XmlCodec.add(record, "Sub_Sequence", "1");
            XmlCodec.add(record, "Amount", a.getBalance().toPlainString());
        } else if ("1002".equals(op)) {
            LocalDate day = day(XmlCodec.text(param, "Begin_Date"));
            String balance = Ledger.fen(ledger.balanceAt(a.getAccNo(), day));
            XmlCodec.add(XmlCodec.add(out, "Balance", balance), "Amt3", balance);
        } else {
            XmlCodec.add(XmlCodec.add(out, "Balance", Ledger.fen(a.getBalance())), "Usable_Balance", Ledger.fen(a.getAvailableBalance()));
        }
        return answer;
    }

    private Element statement(Element param) throws Refusal {
        Account a = own(XmlCodec.text(param, "Query_Account"));
        LocalDate begin = day(XmlCodec.text(param, "Begin_Date"));
        LocalDate end = day(XmlCodec.text(param, "End_Date"));
        if (begin.isAfter(end)) {
            throw new Refusal("012702", "起始日期不能晚于结束日期");
        }
        List<Transaction> found = ledger.transactions(a.getAccNo(), begin, end);
        int size = Integer.parseInt(XmlCodec.text(param, "PageNum"));
        int page = Integer.parseInt(XmlCodec.text(param, "PageNo"));
        if (found.isEmpty()) {
            return answer("1026", "012717", "无交易明细");
        }
        Element answer = answer("1026", "000000", "交易成功");
        Element out = XmlCodec.child(answer, "Param");
        XmlCodec.add(out, "NextPage", found.size() > (page + 1) * size ? String.valueOf(page + 1) : "-1");
        for (Transaction t : found.subList(Math.min(page * size, found.size()), Math.min((page + 1) * size, found.size()))) {
            Element r = XmlCodec.child(out, "RecordSet");
            XmlCodec.add(r, "Query_Account", a.getAccNo());
            XmlCodec.add(r, "Name", t.getOppAccName());
            XmlCodec.add(r, "Account", t.getOppAccNo());
            XmlCodec.add(r, "Bank", t.getOppBankName());
            XmlCodec.add(r, "Amount", Ledger.fen(t.getAmount()));
            XmlCodec.add(r, "Balance", Ledger.fen(t.getBalanceAfter()));
            XmlCodec.add(r, "Flag", t.isDebit() ? "0" : "1");
            XmlCodec.add(r, "Bank_Serial", t.getSerialNo());
            XmlCodec.add(r, "Trans_Date", t.getDateTime().format(YMD));
            XmlCodec.add(r, "Trans_Time", t.getDateTime().format(DateTimeFormatter.ofPattern("HHmmss")));
            XmlCodec.add(r, "Usage", "");
            XmlCodec.add(r, "Remark", t.getExplanation());
            XmlCodec.add(r, "Reserved2", t.getSerialNo());
            XmlCodec.add(r, "EnterpriseID", t.getReference());
        }
        return answer;
    }

    private Element transfer(String op, Element param) throws Refusal {
        String id = XmlCodec.text(param, "EnterpriseID");
        if (id == null || id.isEmpty()) {
            throw new Refusal("010001", "报文格式错误：缺少EnterpriseID");
        }
        Payment p;
        try {
            String amount = XmlCodec.text(param, "Amount");
            // In this stub a C002 order is booked at once, without waiting for the online-banking
            // approval the bank requires before it pays. A 1007 query therefore never finds an
            // order still waiting for that approval.
            p = ledger.transfer(new TransferOrder(BANK_CODE, "0".equals(XmlCodec.text(param, "Same_Bank")), id)
                    .payer(XmlCodec.text(param, "Pay_Account"), XmlCodec.text(param, "Pay_Name"))
                    .payee(XmlCodec.text(param, "Rec_Account"), XmlCodec.text(param, "Rec_Name"), XmlCodec.text(param, "Rec_Bank_Id"))
                    .amount(amount.matches("\\d+") ? new BigDecimal(amount).movePointLeft(2) : null, XmlCodec.text(param, "Currency"))
                    .text(XmlCodec.text(param, "Remark"), id));
        } catch (Ledger.DuplicateSerialException e) {
            throw new Refusal("012703", "企业编号重复：" + id);
        }
        Element answer = answer(op, "C002".equals(op) ? "00" : "000000", "交易已受理");
        Element out = XmlCodec.child(answer, "Param");
        XmlCodec.add(XmlCodec.add(XmlCodec.add(out, "Result", "1"), "Bank_Serial", p.getBankSerial()),
                "Trans_Date", p.getDateTime().format(YMD));
        return answer;
    }

    private Element result(Element param) throws Refusal {
        Payment p = ledger.payment(XmlCodec.text(param, "EnterpriseID"));
        if (p == null || !p.getPayerAccNo().equals(XmlCodec.text(param, "Account"))
                || !p.getDateTime().toLocalDate().equals(day(XmlCodec.text(param, "TransDate")))) {
            throw new Refusal("012704", "交易不存在：" + XmlCodec.text(param, "EnterpriseID"));
        }
        Element answer = answer("1007", "000000", p.getStatus() == Payment.Status.FAILED ? p.getReason() : "交易成功");
        Element out = XmlCodec.child(answer, "Param");
        XmlCodec.add(out, "Result", p.getStatus() == Payment.Status.SUCCESS ? "1" : p.getStatus() == Payment.Status.FAILED ? "0" : "2");
        XmlCodec.add(XmlCodec.add(out, "Bank_Serial", p.getBankSerial()), "Book_Date", p.getDateTime().format(YMD));
        return answer;
    }

    /** root/Head with the operation, its code and text. */
    private Element answer(String op, String code, String msg) {
        Element root = new Element("root");
        Element head = XmlCodec.child(root, "Head");
        XmlCodec.add(XmlCodec.add(XmlCodec.add(head, "OpName", op), "OpRetCode", code), "OpRetMsg", msg);
        XmlCodec.add(head, "OpDate", ledger.now().format(YMD));
        return root;
    }

    private static String summary(Element answer) {
        Element head = answer.getChild("Head");
        Element param = answer.getChild("Param");
        return XmlCodec.text(head, "OpName") + " " + XmlCodec.text(head, "OpRetCode") + " " + XmlCodec.text(head, "OpRetMsg")
                + (param == null || param.getChild("Result") == null ? "" : " Result=" + XmlCodec.text(param, "Result"));
    }

    private Account own(String accNo) throws Refusal {
        Account a = Refusal.own(ledger, BANK_CODE, accNo);
        if (a == null) {
            throw new Refusal("012701", "账号不存在或非本行账号：" + accNo);
        }
        return a;
    }

    private static LocalDate day(String s) throws Refusal {
        try {
            return LocalDate.parse(s, YMD);
        } catch (RuntimeException e) {
            throw new Refusal("012702", "日期格式应为yyyyMMdd：" + s);
        }
    }
}

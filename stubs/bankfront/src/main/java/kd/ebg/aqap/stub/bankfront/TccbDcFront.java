// Stand-in for the TCCB bank's B2e front-end server (044_dc, "TCCB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDate;
import java.util.List;

/**
 * The TCCB B2e front-end as 044_dc's packers and parsers use it: HTTP POST (any path; 044 posts to its
 * HttpUri setting) of an XML {@code <RequestMessage><RequestHeader>trCode, userID, userPassword,
 * operatorID, reqNo..</RequestHeader><RequestBody><RequestRecord>..} in the Content-Type's charset
 * (GBK unless named); the answer, in the same charset, is {@code <RespondMessage><RespondHeader>respondCode,
 * respondInfo, respondTime</RespondHeader><RespondBody><RespondRecord>returnCode, returnInfo..}.
 * B2eQueryAccountDetail gives the statement of AcctNo from BeginDate to EndDate (yyyyMMdd; CheckType 2 =
 * today only) as itemsSet/item (TranFlag D/C, TxAmount, AcctBalance, TransDate, SeqNo, Note, Opp*);
 * B2eInnerTransfer and B2eOuterTransfer book one transfer (serial transID) on the ledger at once.
 *
 * <p>Codes: 0000 success and AC49 no records come from 044's code; the others are this stand-in's choice:
 * E001 bad message, E002 no customer number or password, E003 unknown trCode, AC01 unknown account or not
 * this bank's, AC02 bad dates, TR01 payer unknown, TR02 payee unknown or at the wrong bank, TR03
 * insufficient balance, TR04 name mismatch, TR05 other refusal, TR06 duplicate transID.
 */
public final class TccbDcFront extends HttpFront {

    public static final String NAME = "TCCB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "TCCB";
    static final String CHARSET = "GBK";

    private TccbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static TccbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        TccbDcFront front = new TccbDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        String charset = CHARSET;
        if (request.contentType != null && request.contentType.contains("charset=")) {
            charset = request.contentType.substring(request.contentType.indexOf("charset=") + 8).trim();
        }
        Element root;
        try {
            root = XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, charset));
        } catch (Exception e) {
            return reply(answer(null, "E001", "报文无法解析：" + e.getMessage()), charset);
        }
        Element header = root.getChild("RequestHeader");
        String trCode = XmlCodec.text(header, "trCode");
        Element record = root.getChild("RequestBody") == null ? null : root.getChild("RequestBody").getChild("RequestRecord");
        Element answer;
        if (!"RequestMessage".equals(root.getName()) || trCode == null || record == null) {
            answer = answer(trCode, "E001", "报文格式错误：缺少RequestHeader/trCode或RequestBody/RequestRecord");
        } else if (CcipFront.empty(XmlCodec.text(header, "userID")) || CcipFront.empty(XmlCodec.text(header, "userPassword"))) {
            answer = answer(trCode, "E002", "客户号或密码为空");
        } else if ("B2eQueryAccountDetail".equals(trCode)) {
            answer = detail(trCode, record);
        } else if ("B2eInnerTransfer".equals(trCode) || "B2eOuterTransfer".equals(trCode)) {
            answer = transfer(trCode, record);
        } else {
            answer = answer(trCode, "E003", "不支持的交易码：" + trCode);
        }
        return reply(answer, charset);
    }

    private Element detail(String trCode, Element record) {
        String accNo = XmlCodec.text(record, "AcctNo");
        Account a = Refusal.own(ledger, BANK_CODE, accNo);
        LocalDate begin = CcipFront.day(XmlCodec.text(record, "BeginDate"));
        LocalDate end = CcipFront.day(XmlCodec.text(record, "EndDate"));
        LocalDate today = ledger.now().toLocalDate();
        if (a == null) {
            return answer(trCode, "AC01", "账户不存在或非本行账户：" + accNo);
        }
        if (begin == null || end == null || begin.isAfter(end)
                || "2".equals(XmlCodec.text(record, "CheckType")) && !(begin.equals(today) && end.equals(today))) {
            return answer(trCode, "AC02", "起止日期错误：应为yyyyMMdd，起始日期不晚于结束日期，当日查询只查当日");
        }
        List<Transaction> found = ledger.transactions(accNo, begin, end);
        if (found.isEmpty()) {
            return answer(trCode, "AC49", "无交易记录");
        }
        Element answer = answer(trCode, "0000", "交易成功");
        Element items = XmlCodec.child(answer.getChild("RespondBody").getChild("RespondRecord"), "itemsSet");
        for (Transaction t : found) {
            Element item = XmlCodec.child(items, "item");
            XmlCodec.add(item, "SeqNo", t.getSerialNo());
            XmlCodec.add(item, "TransDate", t.getDateTime().toString());
            XmlCodec.add(item, "TranFlag", t.isDebit() ? "D" : "C");
            XmlCodec.add(item, "TxAmount", Ledger.amount(t.getAmount()));
            XmlCodec.add(item, "AcctBalance", Ledger.amount(t.getBalanceAfter()));
            XmlCodec.add(item, "OppAcctNo", t.getOppAccNo());
            XmlCodec.add(item, "OppAcctName", t.getOppAccName());
            XmlCodec.add(item, "OppBankName", t.getOppBankName());
            XmlCodec.add(item, "Note", t.getExplanation());
        }
        return answer;
    }

    private Element transfer(String trCode, Element record) {
        String serial = XmlCodec.text(record, "transID");
        if (CcipFront.empty(serial)) {
            return answer(trCode, "E001", "报文格式错误：缺少交易流水号transID");
        }
        Payment p;
        try {
            p = ledger.transfer(new TransferOrder(BANK_CODE, "B2eInnerTransfer".equals(trCode), serial)
                    .payer(XmlCodec.text(record, "PayAcctNo"), XmlCodec.text(record, "PayAcctName"))
                    .payee(XmlCodec.text(record, "RecvAcctNo"), XmlCodec.text(record, "RecvAcctName"),
                            XmlCodec.text(record, "RecvBankNo"))
                    .amount(Ledger.decimal(XmlCodec.text(record, "TxAmount")), XmlCodec.text(record, "CurrType"))
                    .text(XmlCodec.text(record, "Note"), serial));
        } catch (Ledger.DuplicateSerialException e) {
            return answer(trCode, "TR06", "交易流水号重复：" + serial);
        }
        Element answer = p.getStatus() == Payment.Status.FAILED ? answer(trCode, "TR0" + CcipFront.failureKind(p.getFailure()), p.getReason())
                : answer(trCode, "0000", p.getStatus() == Payment.Status.SUCCESS ? "交易成功" : "交易已受理");
        Element out = answer.getChild("RespondBody").getChild("RespondRecord");
        XmlCodec.add(out, "transID", serial);
        XmlCodec.add(out, "bankSeqNo", p.getBankSerial());
        return answer;
    }

    /** RespondMessage whose header and record both carry the code and text. */
    private Element answer(String trCode, String code, String info) {
        Element root = new Element("RespondMessage");
        Element header = XmlCodec.child(root, "RespondHeader");
        XmlCodec.add(header, "trCode", trCode);
        XmlCodec.add(header, "respondCode", code);
        XmlCodec.add(header, "respondInfo", info);
        XmlCodec.add(header, "respondTime", ledger.now().toString());
        Element record = XmlCodec.child(XmlCodec.child(root, "RespondBody"), "RespondRecord");
        XmlCodec.add(record, "returnCode", code);
        XmlCodec.add(record, "returnInfo", info);
        return root;
    }

    private static Reply reply(Element answer, String charset) throws IOException {
        Element header = answer.getChild("RespondHeader");
        return new Reply(200, "text/xml; charset=" + charset, XmlCodec.encode(answer, charset),
                XmlCodec.text(header, "trCode") + " " + XmlCodec.text(header, "respondCode") + " "
                        + XmlCodec.text(header, "respondInfo"));
    }

}

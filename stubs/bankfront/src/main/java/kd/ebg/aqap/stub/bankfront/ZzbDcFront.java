// Stand-in for Bank of Zhengzhou's front-end server (050_dc, "ZZB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Bank of Zhengzhou's enterprise front-end as 050_dc's packers and parsers expect it: a B2E {@link HeadBodyFront}
 * with UTF-8 messages posted to {@code /eb2e/<TransCode>.do?userPassword=..&SIGDATA=..&_locale=zh_CN}; the
 * request Head carries TransCode, CifNo, UserID, OperatorID, ReqSeqNo, TransDate, TransTime, the answer Head
 * TransCode, ReqSeqNo, McJnlno (the bank's journal number), ReturnCode and ReturnMsg.
 *
 * <p>Trades: B2EAcBalQry balance of Body/AcNo; B2EAcDetailQry statement of AcNo from BeginDate to EndDate
 * (yyyyMMdd), PageSize rows of page PageIndex (from 1); B2EInnerTransfer, B2EOuterTransfer one transfer keyed
 * by the Head's ReqSeqNo, and B2EInnerTransferQry, B2EOuterTransferQry its state by OrigReqSeqNo;
 * B2EAgentPayeeSalary a salary batch (a Map per payee keyed by DetailSeqNo, same bank when the payee is this
 * bank's account) and B2EAgentPayeeSalaryQry its rows by BatchNo; B2EFundcollect an allocation from BusAcNo
 * (BusType 0 up, 1 down; a Map per payee, keyed by ReqSeqNo and SeqNo) and B2EFundcollectRecordDetailQry its
 * rows by BatchNo. Payment trades must come with SIGDATA=1. A payment or batch order that the front-end takes
 * is answered ProcessState BH and booked in the ledger; the state queries tell what became of it.
 *
 * <p>Codes: ReturnCode 000000 success and 999999 unreadable message (050's BankBusinessConfig), ZZ0001 unknown
 * account, ZZ0002 bad field, ZZ0003 no such order or batch, ZZ0004 request serial already used (the stand-in's
 * choice); ProcessState OK success, FL failed (ErrMsg says why; a batch whose totals do not match its rows is
 * refused so), BH being handled (050's parser).
 */
public final class ZzbDcFront extends HeadBodyFront {

    public static final String NAME = "ZZB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "ZZB";

    static final String OK = "000000";
    static final String E_MESSAGE = "999999";
    static final String E_ACCOUNT = "ZZ0001";
    static final String E_FIELD = "ZZ0002";
    static final String E_NOT_FOUND = "ZZ0003";
    static final String E_DUPLICATE = "ZZ0004";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private ZzbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log, "UTF-8", BANK_CODE, "Message", "TransCode", E_MESSAGE, "B2EAcBalQry", "B2EAcDetailQry", "B2EInnerTransfer",
                "B2EOuterTransfer", "B2EInnerTransferQry", "B2EOuterTransferQry", "B2EAgentPayeeSalary",
                "B2EAgentPayeeSalaryQry", "B2EFundcollect", "B2EFundcollectRecordDetailQry");
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static ZzbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        ZzbDcFront front = new ZzbDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply answer(String code, Element head, Element body, Request request) throws Exception {
        boolean payment = code.equals("B2EInnerTransfer") || code.equals("B2EOuterTransfer")
                || code.equals("B2EAgentPayeeSalary") || code.equals("B2EFundcollect");
        String reqSeqNo = XmlCodec.text(head, "ReqSeqNo");
        if (body == null || reqSeqNo == null || reqSeqNo.isEmpty()) {
            return outcome(code, head, null, OK, E_MESSAGE + " 报文格式错误：缺少Head/ReqSeqNo或Body");
        }
        if (payment && (request.query == null || !("&" + request.query + "&").contains("&SIGDATA=1&"))) {
            return outcome(code, head, null, OK, E_MESSAGE + " 付款类交易须由前置机签名(SIGDATA=1)");
        }
        Element answer = message(code, head, OK, "交易成功");
        Element out = answer.getChild("Body");
        String summary;
        switch (code) {
            case "B2EAcBalQry":
                summary = balance(body, out);
                break;
            case "B2EAcDetailQry":
                summary = detail(body, out);
                break;
            case "B2EInnerTransfer":
            case "B2EOuterTransfer":
                summary = transfer(code.startsWith("B2EInner"), reqSeqNo, body, answer);
                break;
            case "B2EInnerTransferQry":
            case "B2EOuterTransferQry":
                summary = transferState(code.startsWith("B2EInner"), body, out);
                break;
            case "B2EAgentPayeeSalary":
            case "B2EFundcollect":
                summary = batch(code.equals("B2EFundcollect"), reqSeqNo, body, out);
                break;
            case "B2EAgentPayeeSalaryQry":
            case "B2EFundcollectRecordDetailQry":
                summary = batchState(body, out);
                break;
            default:
                summary = E_MESSAGE + " 不支持的交易码：" + code;
        }
        return outcome(code, head, answer, OK, summary);
    }

    /** B2EAcBalQry: the account's balance, available balance and yesterday's closing balance. */
    private String balance(Element body, Element out) {
        Account a = own(XmlCodec.text(body, "AcNo"));
        if (a == null) {
            return E_ACCOUNT + " 账号不存在或非本行账号：" + XmlCodec.text(body, "AcNo");
        }
        XmlCodec.add(out, "AcNo", a.getAccNo(), "Currency", a.getCurrency(), "Balance", Ledger.amount(a.getBalance()),
                "AvailBal", Ledger.amount(a.getAvailableBalance()),
                "LastDayBal", Ledger.amount(ledger.balanceAt(a.getAccNo(), ledger.now().toLocalDate().minusDays(1))));
        return OK + " " + a.getAccNo() + " " + Ledger.amount(a.getBalance());
    }

    /** B2EAcDetailQry: one page of the account's transactions in the date range. */
    private String detail(Element body, Element out) {
        Account a = own(XmlCodec.text(body, "AcNo"));
        if (a == null) {
            return E_ACCOUNT + " 账号不存在或非本行账号：" + XmlCodec.text(body, "AcNo");
        }
        LocalDate begin = Ledger.date(XmlCodec.text(body, "BeginDate"), DAY);
        LocalDate end = Ledger.date(XmlCodec.text(body, "EndDate"), DAY);
        if (begin == null || end == null || begin.isAfter(end)) {
            return E_FIELD + " 起止日期应为yyyyMMdd且起始日期不晚于结束日期";
        }
        List<Transaction> all = ledger.transactions(a.getAccNo(), begin, end);
        List<Transaction> page = page(all, body);
        if (page == null) {
            return E_FIELD + " 分页参数PageSize、PageIndex应为正整数";
        }
        XmlCodec.add(out, "TotalNum", String.valueOf(all.size()));
        Element list = XmlCodec.child(out, "List");
        for (Transaction t : page) {
            XmlCodec.add(XmlCodec.child(list, "Map"), "TransDate", t.getDateTime().format(DAY), "TransTime", t.getDateTime().format(TIME),
                    "JnlNo", t.getSerialNo(), "DCFlag", t.isDebit() ? "D" : "C", "Amount", Ledger.amount(t.getAmount()),
                    "Balance", Ledger.amount(t.getBalanceAfter()), "Currency", t.getCurrency(), "OppAcNo", t.getOppAccNo(),
                    "OppAcName", t.getOppAccName(), "OppBankName", t.getOppBankName(), "Remark", t.getExplanation());
        }
        return OK + " " + a.getAccNo() + " " + page.size() + " of " + all.size() + " records";
    }

    /** B2EInnerTransfer / B2EOuterTransfer: one order keyed by the Head's ReqSeqNo. */
    private String transfer(boolean inner, String reqSeqNo, Element body, Element answer) {
        TransferOrder order = new TransferOrder(BANK_CODE, inner, reqSeqNo)
                .payer(XmlCodec.text(body, "PayAcNo"), XmlCodec.text(body, "PayAcName"))
                .payee(XmlCodec.text(body, "RcvAcNo"), XmlCodec.text(body, "RcvAcName"), inner ? null : XmlCodec.text(body, "RcvBankNo"))
                .amount(Ledger.decimal(XmlCodec.text(body, "Amount")), XmlCodec.text(body, "Currency"))
                .text(XmlCodec.text(body, "Remark"), null);
        Payment p;
        try {
            p = ledger.transfer(order);
        } catch (Ledger.DuplicateSerialException e) {
            return E_DUPLICATE + " 请求流水号重复：" + reqSeqNo;
        }
        answer.getChild("Head").getChild("McJnlno").setText(p.getBankSerial());
        XmlCodec.add(answer.getChild("Body"), "ProcessState", "BH", "ErrMsg", "");
        return OK + " " + reqSeqNo + " " + p.getStatus() + " " + p.getReason();
    }

    /** B2EInnerTransferQry / B2EOuterTransferQry: the state of the order of that kind. */
    private String transferState(boolean inner, Element body, Element out) {
        String reqSeqNo = XmlCodec.text(body, "OrigReqSeqNo");
        Payment p = ledger.payment(reqSeqNo);
        if (p == null || p.isSameBank() != inner) {
            return E_NOT_FOUND + " 交易不存在：" + reqSeqNo;
        }
        XmlCodec.add(out, "OrigReqSeqNo", reqSeqNo, "McJnlno", p.getBankSerial(), "ProcessState", state(p), "ErrMsg", p.getReason());
        return OK + " " + reqSeqNo + " " + state(p) + " " + p.getReason();
    }

    /**
     * B2EAgentPayeeSalary / B2EFundcollect: a batch of orders from one payer, a Map each, under a new batch
     * number (the orders' reference). Totals that do not match the rows refuse the batch (FL).
     */
    private String batch(boolean allocation, String reqSeqNo, Element body, Element out) {
        List<Element> rows = maps(body);
        String payer = XmlCodec.text(body, allocation ? "BusAcNo" : "PayAcNo");
        String refusal = allocation && !"0".equals(XmlCodec.text(body, "BusType")) && !"1".equals(XmlCodec.text(body, "BusType"))
                ? "业务类型BusType应为0(上划)或1(下拨)" : !allocation && isEmpty(XmlCodec.text(body, "ContractNo")) ? "代发合同号不能为空" : null;
        BigDecimal sum = BigDecimal.ZERO;
        for (Element r : rows) {
            BigDecimal amt = Ledger.decimal(XmlCodec.text(r, "Amount"));
            sum = amt == null ? sum : sum.add(amt);
            String key = serial(allocation, reqSeqNo, r);
            if (refusal == null && (isEmpty(key) || ledger.payment(key) != null)) {
                refusal = "明细流水号为空或重复：" + key;
            }
        }
        BigDecimal total = Ledger.decimal(XmlCodec.text(body, "TotalAmt"));
        if (refusal == null && (rows.isEmpty() || total == null || total.compareTo(sum) != 0
                || !String.valueOf(rows.size()).equals(XmlCodec.text(body, "TotalNum")))) {
            refusal = "总笔数或总金额与明细不符";
        }
        if (refusal != null) {
            XmlCodec.add(out, "ProcessState", "FL", "ErrMsg", refusal);
            return OK + " FL " + refusal;
        }
        String batchNo = ledger.nextSerial();
        StringBuilder summary = new StringBuilder(OK + " " + batchNo);
        for (Element r : rows) {
            String payee = XmlCodec.text(r, "AcNo");
            Payment p = ledger.transfer(new TransferOrder(BANK_CODE, allocation || own(payee) != null, serial(allocation, reqSeqNo, r))
                    .payer(payer, allocation ? null : XmlCodec.text(body, "PayAcName"))
                    .payee(payee, XmlCodec.text(r, "AcName"), null)
                    .amount(Ledger.decimal(XmlCodec.text(r, "Amount")), null)
                    .text(XmlCodec.text(r, "Remark"), batchNo));
            summary.append(' ').append(p.getStatus()).append(' ').append(p.getReason());
        }
        XmlCodec.add(out, "BatchNo", batchNo, "ProcessState", "BH", "ErrMsg", "");
        return summary.toString();
    }

    /** B2EAgentPayeeSalaryQry / B2EFundcollectRecordDetailQry: the rows of the batch, each with its state. */
    private String batchState(Element body, Element out) {
        String batchNo = XmlCodec.text(body, "BatchNo");
        List<Payment> found = new ArrayList<>();
        for (Payment p : ledger.payments()) {
            if (!isEmpty(batchNo) && batchNo.equals(p.getReference())) {
                found.add(p);
            }
        }
        List<Payment> page = body.getChild("PageSize") == null ? found : page(found, body);
        if (found.isEmpty() || page == null) {
            return E_NOT_FOUND + " 批次不存在：" + batchNo;
        }
        XmlCodec.add(out, "BatchNo", batchNo, "TotalNum", String.valueOf(found.size()));
        Element list = XmlCodec.child(out, "List");
        StringBuilder summary = new StringBuilder(OK + " " + batchNo);
        for (Payment p : page) {
            XmlCodec.add(XmlCodec.child(list, "Map"), "DetailSeqNo", p.getClientSerial(), "AcNo", p.getPayeeAccNo(),
                    "AcName", p.getPayeeName(), "Amount", Ledger.amount(p.getAmount()),
                    "ProcessState", state(p), "ErrMsg", p.getReason());
            summary.append(' ').append(state(p));
        }
        return summary.toString();
    }

    // ------------------------------------------------------------------ helpers

    @Override
    protected Element message(String code, Element requestHead, String returnCode, String returnMsg) {
        Element message = new Element("Message");
        XmlCodec.add(XmlCodec.child(message, "Head"), "TransCode", code, "ReqSeqNo", XmlCodec.text(requestHead, "ReqSeqNo"),
                "McJnlno", "", "ReturnCode", returnCode, "ReturnMsg", returnMsg);
        XmlCodec.child(message, "Body");
        return message;
    }

    /** A salary row is keyed by its DetailSeqNo, an allocation row by the request's ReqSeqNo and its SeqNo. */
    private static String serial(boolean allocation, String reqSeqNo, Element row) {
        return allocation ? reqSeqNo + "-" + XmlCodec.text(row, "SeqNo") : XmlCodec.text(row, "DetailSeqNo");
    }

    private static String state(Payment p) {
        return p.getStatus() == Payment.Status.SUCCESS ? "OK" : p.getStatus() == Payment.Status.FAILED ? "FL" : "BH";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

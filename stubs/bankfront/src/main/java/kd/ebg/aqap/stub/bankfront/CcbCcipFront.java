// Stand-in for China Construction Bank's cash-management front-end server (008_ccip, "CCB_CCIP"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * China Construction Bank's CCIP front-end as 008_ccip uses it, on the codec of {@link CcipFront}
 * (bankMsg = Base64 of the UTF-8 Transaction). Besides the shared jobs it takes P1CMSETB0 (transfer
 * for approval, answered and queried like P1CMSET35), P1CMSETA9 (its results, like P1CMSET36), and the
 * payroll batch: the front-end proxy's {@code <frontProxyRequst>} of type upload stores the batch file
 * (answer bankMsg = Base64 of {@code SUCCESS|0000|msg|storedName}, or ERROR), P1CLP1051 pays its rows
 * (Msg_Smy = MD5 of the file's GBK bytes, TDnum and TAmt must agree with the rows; answer Vchr_St 400,
 * taken) and P1CLP1055 tells the batch's state by Txn_SN: Vchr_St 400 in process, 700 done, 800 all
 * refused, with one INST_GRP a row (SCSP_Txn_StCd 2 booked, 3 refused, 1 in process; Err_Rsn).
 *
 * <p>Deposits between a company's current account (Cash_Cst_Crn_AccNo) and its fixed or notice deposit
 * account (Cash_Cst_Trm_AccNo, same holder, ledger type 定期存款账户 / 通知存款账户), each under its
 * Entp_Py_Jrnl_No as a ledger transfer: P1CMSDP13 with FxDmTfr_Txn_TpCd 2 deposits FxDmTfr_Dep_Amt for the
 * term Dep_Trm_Cd, with 3 draws Drw_Amt back; P1CMSDP17 with FxDmTfr_Txn_TpCd 4 deposits into the notice
 * account, without it enters a withdrawal notice of Drw_Amt (AdvDep_Set_ID, no money moves); P1CMSDP19 draws
 * the account's oldest undrawn notice to the current account. Done: Txn_St_IndCd 01 (Dep_DepSeqNo = the
 * bank serial); refused: the transfer's ZZ100x code, ZZ0501 no such deposit account, ZZ0502 no undrawn notice.
 * P1CMSDP09 tells the movement of Entp_Py_Jrnl_No dated Enqr_StDt..Enqr_CODt (any FxDmTfr_Txn_TpCd): one
 * LIST1 with Txn_St_IndCd 01 done, 02 refused, 00 in process, ValDt, Trm_ExDat (value date + term: 0101..0106
 * 3, 6, 12, 24, 36, 60 months, 0201 one day, 0202 seven days); none: Rvl_Rcrd_Num 0.
 * Codes not shown by 008's code are this stand-in's choice (see {@link CcipFront}).
 */
public final class CcbCcipFront extends CcipFront {

    public static final String NAME = "CCB_CCIP";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "CCB";
    private static final Charset GBK = Charset.forName("GBK");
    private static final int[] TERM_MONTHS = {3, 6, 12, 24, 36, 60};

    /** A withdrawal notice entered on a notice deposit account. */
    private static final class Notice {
        final String id;
        final String accNo;
        final BigDecimal amount;
        final LocalDate day;
        boolean drawn;

        Notice(String id, String accNo, BigDecimal amount, LocalDate day) {
            this.id = id;
            this.accNo = accNo;
            this.amount = amount;
            this.day = day;
        }
    }

    /** Uploaded batch files by stored name. */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /** Dep_Trm_Cd of each deposit, and the withdrawal notices, by Entp_Py_Jrnl_No. */
    private final Map<String, String> terms = new ConcurrentHashMap<>();
    private final Map<String, Notice> notices = new LinkedHashMap<>();

    private CcbCcipFront(Ledger ledger, PrintStream log) {
        super(NAME, BANK_CODE, ledger, log);
        on("P1CMSETB0", this::transfer);
        on("P1CMSETA9", this::transferResults);
        on("P1CLP1051", this::payBatch);
        on("P1CLP1055", this::batchResult);
        on("P1CMSDP13", this::fixedDeposit);
        on("P1CMSDP17", this::noticeDeposit);
        on("P1CMSDP19", this::drawNotice);
        on("P1CMSDP09", this::depositResult);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static CcbCcipFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        CcbCcipFront front = new CcbCcipFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    String bankMsg(String sysTxCode, byte[] transaction) {
        return base64(transaction);
    }

    /** The front-end proxy's file upload. */
    @Override
    Reply other(Element root) throws IOException {
        Element body = root.getChild("body");
        String type = XmlCodec.text(root.getChild("header"), "type");
        String name = XmlCodec.text(body, "fileName");
        String content = body == null || body.getChild("bankFile") == null ? null : body.getChild("bankFile").getText();
        if (!"frontProxyRequst".equals(root.getName()) || !"upload".equals(type)) {
            return super.other(root);
        }
        if (name == null || name.isEmpty() || content == null || content.isEmpty()) {
            return envelope("0000", "成功", base64(utf8("ERROR|" + E_FILE + "|缺少文件名或文件内容|")), "upload refused");
        }
        String stored = ledger.nextSerial() + "_" + name;
        files.put(stored, content);
        return envelope("0000", "成功", base64(utf8("SUCCESS|0000|上传成功|" + stored)), "upload " + stored);
    }

    // ------------------------------------------------------------------ P1CLP1051

    private Element payBatch(Element header, Element request) throws Exception {
        Element info = request.getChild("FILE_LIST_PACK") == null ? null
                : request.getChild("FILE_LIST_PACK").getChild("FILE_INFO");
        String content = files.get(String.valueOf(XmlCodec.text(info, "FILE_NAME")));
        if (content == null || !md5(content).equalsIgnoreCase(String.valueOf(XmlCodec.text(info, "Msg_Smy")))) {
            return refused(E_FILE, "文件不存在或文件摘要不符");
        }
        String batch = XmlCodec.text(request, "Txn_SN");
        String payer = XmlCodec.text(request, "EtrUnt_AccNo");
        String project = XmlCodec.text(request, "Entrst_Prj_ID");
        if (batch == null || batch.isEmpty() || project == null || project.isEmpty()) {
            return refused(E_FIELD, "缺少批次号Txn_SN或委托项目编号Entrst_Prj_ID");
        }
        if (own(payer) == null) {
            return refused(E_ACCOUNT, "委托单位账户不存在或非本行账户：" + payer);
        }
        if (ledger.payment(batch + "-1") != null) {
            return refused(E_DUPLICATE, "批次号重复：" + batch);
        }
        // Lines: a column heading, then 序号|账号|户名|金额|跨行标志(0本行,1他行)|联行号|多方协议号|摘要|备注|
        String[] lines = content.split("\n");
        List<String[]> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 1; i < lines.length; i++) {
            String[] row = lines[i].split("\\|", -1);
            BigDecimal amount = row.length < 9 ? null : decimal(row[3]);
            if (amount == null) {
                return refused(E_FILE, "文件第" + (i + 1) + "行格式错误");
            }
            rows.add(row);
            total = total.add(amount);
        }
        BigDecimal sum = decimal(XmlCodec.text(request, "TAmt"));
        if (!String.valueOf(rows.size()).equals(XmlCodec.text(request, "TDnum")) || sum == null || sum.compareTo(total) != 0) {
            return refused(E_FIELD, "总笔数TDnum或总金额TAmt与文件不符");
        }
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            ledger.transfer(new TransferOrder(BANK_CODE, "0".equals(row[4]), batch + "-" + (i + 1))
                    .payer(payer, null).payee(row[1], row[2], row[5])
                    .amount(decimal(row[3]), XmlCodec.text(request, "CCY_ID")).text(row[7], batch));
        }
        Element response = new Element("response");
        XmlCodec.add(response, "Txn_SN", batch);
        XmlCodec.add(response, "Vchr_St", "400");
        Element answer = answer(response);
        XmlCodec.add(answer.getChild("Transaction_Body"), "RDsc", "已受理，共" + rows.size() + "笔");
        return answer;
    }

    private static String md5(String content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(GBK))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ------------------------------------------------------------------ P1CLP1055

    private Element batchResult(Element header, Element request) {
        String batch = XmlCodec.text(request, "Txn_SN");
        Element response = new Element("response");
        int done = 0;
        int refused = 0;
        int n = 0;
        for (Payment p; (p = ledger.payment(batch + "-" + (n + 1))) != null; n++) {
            Element row = XmlCodec.child(response, "INST_GRP");
            XmlCodec.add(row, "TrdPCt_AccNo", p.getPayeeAccNo());
            XmlCodec.add(row, "TrdPCt_Nm", p.getPayeeName());
            XmlCodec.add(row, "SRP_TxnAmt", amount(p.getAmount()));
            XmlCodec.add(row, "SCSP_Smy_Dsc", p.getExplanation());
            String state = p.getStatus() == Payment.Status.SUCCESS ? "2" : p.getStatus() == Payment.Status.FAILED ? "3" : "1";
            XmlCodec.add(row, "SCSP_Txn_StCd", state);
            XmlCodec.add(row, "Err_Rsn", p.getReason());
            done += "2".equals(state) ? 1 : 0;
            refused += "3".equals(state) ? 1 : 0;
        }
        if (n == 0) {
            return refused(E_NO_BATCH, "批次不存在：" + batch);
        }
        response.addContent(0, new Element("Vchr_St").setText(done + refused < n ? "400" : refused == n ? "800" : "700"));
        response.addContent(0, new Element("Txn_SN").setText(batch));
        return answer(response);
    }

    // ------------------------------------------------------------------ P1CMSDP13, P1CMSDP17, P1CMSDP19, P1CMSDP09

    private Element fixedDeposit(Element header, Element request) {
        String type = XmlCodec.text(request, "FxDmTfr_Txn_TpCd");
        return "2".equals(type) ? move(request, "定期存款账户", true, "FxDmTfr_Dep_Amt", "活期转定期")
                : "3".equals(type) ? move(request, "定期存款账户", false, "Drw_Amt", "定期转活期")
                : refused(E_FIELD, "FxDmTfr_Txn_TpCd应为2或3");
    }

    private Element noticeDeposit(Element header, Element request) {
        if ("4".equals(XmlCodec.text(request, "FxDmTfr_Txn_TpCd"))) {
            return move(request, "通知存款账户", true, "FxDmTfr_Dep_Amt", "活期转通知存款");
        }
        String journal = XmlCodec.text(request, "Entp_Py_Jrnl_No");
        Account deposit = deposit(XmlCodec.text(request, "Cash_Cst_Trm_AccNo"), "通知存款账户");
        BigDecimal amount = decimal(XmlCodec.text(request, "Drw_Amt"));
        if (empty(journal) || amount == null || amount.signum() <= 0) {
            return refused(E_FIELD, "缺少Entp_Py_Jrnl_No或支取金额Drw_Amt");
        }
        if (deposit == null) {
            return refused("ZZ0501", "通知存款账户不存在：" + XmlCodec.text(request, "Cash_Cst_Trm_AccNo"));
        }
        if (deposit.getAvailableBalance().compareTo(amount) < 0) {
            return refused("ZZ1003", "支取金额超过通知存款余额" + amount(deposit.getAvailableBalance()));
        }
        Notice notice = new Notice(ledger.nextSerial(), deposit.getAccNo(), amount, ledger.now().toLocalDate());
        synchronized (notices) {
            if (notices.containsKey(journal) || ledger.payment(journal) != null) {
                return refused(E_DUPLICATE, "流水号重复：" + journal);
            }
            notices.put(journal, notice);
        }
        Element response = new Element("response");
        XmlCodec.add(response, "Txn_St_IndCd", "01");
        XmlCodec.add(response, "AdvDep_Set_ID", notice.id);
        XmlCodec.add(response, "Bsn_Jrnl_No", notice.id);
        return answer(response);
    }

    private Element drawNotice(Element header, Element request) {
        String accNo = XmlCodec.text(request, "Cash_Cst_Trm_AccNo");
        Notice notice = null;
        synchronized (notices) {
            for (Notice n : notices.values()) {
                if (notice == null && !n.drawn && n.accNo.equals(accNo)) {
                    notice = n;
                }
            }
            if (notice == null) {
                return refused("ZZ0502", "没有未支取的支取通知：" + accNo);
            }
            Element answer = move(request, "通知存款账户", false, notice.amount, "通知存款支取");
            notice.drawn = XmlCodec.text(answer.getChild("Transaction_Header"), "SYS_TX_STATUS").equals("00");
            return answer;
        }
    }

    private Element move(Element request, String depositType, boolean toDeposit, String amountField, String text) {
        return move(request, depositType, toDeposit, decimal(XmlCodec.text(request, amountField)), text);
    }

    /**
     * Moves the amount between the current account and the deposit account of one holder; the answer
     * gives the state, the bank serial and the deposit account's balance after it.
     */
    private Element move(Element request, String depositType, boolean toDeposit, BigDecimal amount, String text) {
        String journal = XmlCodec.text(request, "Entp_Py_Jrnl_No");
        Account current = own(XmlCodec.text(request, "Cash_Cst_Crn_AccNo"));
        Account deposit = deposit(XmlCodec.text(request, "Cash_Cst_Trm_AccNo"), depositType);
        if (empty(journal)) {
            return refused(E_FIELD, "缺少Entp_Py_Jrnl_No");
        }
        if (deposit == null || current == null || !current.getName().equals(deposit.getName())) {
            return refused("ZZ0501", "不是同一客户的活期账户和" + depositType + "："
                    + XmlCodec.text(request, "Cash_Cst_Crn_AccNo") + "，" + XmlCodec.text(request, "Cash_Cst_Trm_AccNo"));
        }
        Account from = toDeposit ? current : deposit;
        Account to = toDeposit ? deposit : current;
        Payment p;
        synchronized (notices) {
            if (notices.containsKey(journal)) {
                return refused(E_DUPLICATE, "流水号重复：" + journal);
            }
            try {
                p = ledger.transfer(new TransferOrder(BANK_CODE, true, journal).payer(from.getAccNo(), null)
                        .payee(to.getAccNo(), null, null).amount(amount, XmlCodec.text(request, "CcyCd")).text(text, journal));
            } catch (Ledger.DuplicateSerialException e) {
                return refused(E_DUPLICATE, "流水号重复：" + journal);
            }
        }
        if (p.getStatus() == Payment.Status.FAILED) {
            return refused(failureCode(p.getFailure()), p.getReason());
        }
        if (toDeposit) {
            terms.put(journal, String.valueOf(XmlCodec.text(request, "Dep_Trm_Cd")));
        }
        Element response = new Element("response");
        XmlCodec.add(response, "Txn_St_IndCd", p.getStatus() == Payment.Status.SUCCESS ? "01" : "00");
        XmlCodec.add(response, "Dep_DepSeqNo", p.getBankSerial());
        XmlCodec.add(response, "FXDMTFR_TAMT", amount(p.getAmount()));
        XmlCodec.add(response, "ACM_INT_TAMT", "0.00");
        XmlCodec.add(response, "Part_Rtrv_Af_Amt", amount(ledger.account(deposit.getAccNo()).getBalance()));
        return answer(response);
    }

    /** This bank's account of the deposit type, else null. */
    private Account deposit(String accNo, String type) {
        Account a = own(accNo);
        return a != null && type.equals(a.getType()) ? a : null;
    }

    private Element depositResult(Element header, Element request) {
        LocalDate from = day(XmlCodec.text(request, "Enqr_StDt"));
        LocalDate to = day(XmlCodec.text(request, "Enqr_CODt"));
        if (from == null || to == null || from.isAfter(to)) {
            return refused(E_DATE, "查询起止日期错误，应为yyyyMMdd，起始日期不晚于结束日期");
        }
        String journal = XmlCodec.text(request, "Entp_Py_Jrnl_No");
        Payment p = ledger.payment(journal);
        Notice notice;
        synchronized (notices) {
            notice = journal == null ? null : notices.get(journal);
        }
        LocalDate day = p != null ? p.getDateTime().toLocalDate() : notice != null ? notice.day : null;
        Element response = new Element("response");
        boolean found = day != null && !day.isBefore(from) && !day.isAfter(to)
                && (notice != null || own(p.getPayerAccNo()) != null);
        XmlCodec.add(response, "Rvl_Rcrd_Num", found ? "1" : "0");
        if (found) {
            Element row = XmlCodec.child(response, "LIST1");
            XmlCodec.add(row, "Txn_St_IndCd", p == null || p.getStatus() == Payment.Status.SUCCESS ? "01"
                    : p.getStatus() == Payment.Status.FAILED ? "02" : "00");
            XmlCodec.add(row, "IntRt", "");
            XmlCodec.add(row, "ValDt", day.format(DAY));
            XmlCodec.add(row, "Trm_ExDat", termEnd(terms.get(journal), day));
        }
        return answer(response);
    }

    private static String termEnd(String term, LocalDate from) {
        if ("0201".equals(term) || "0202".equals(term)) {
            return from.plusDays("0201".equals(term) ? 1 : 7).format(DAY);
        }
        int n = term == null || !term.matches("010[1-6]") ? -1 : term.charAt(3) - '1';
        return n < 0 ? "" : from.plusMonths(TERM_MONTHS[n]).format(DAY);
    }
}

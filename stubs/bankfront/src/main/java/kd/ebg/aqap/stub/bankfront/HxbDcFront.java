// Stand-in for Hua Xia Bank's front-end server (026_dc, "HXB_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import static kd.ebg.aqap.stub.bankfront.Ledger.amount;
import static kd.ebg.aqap.stub.bankfront.Ledger.decimal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hua Xia Bank's front-end as 026_dc's packers and parsers use it: one GBK message per TCP connection,
 * fields separated by '#', closed by "@@@@" ({@code xhj0004#acc#@@@@}); the answer, written back before
 * the connection closes, is {@code code#field#...#@@@@}, records inside a field separated by '|'.
 * Balances: xhj0004 (acc#balance#available), xhj0003 (acc#yyyyMMdd#balance at that day's end), xhj0010
 * (count#acc|balance|available|#...). Statements (acc#count#record#...): xhj8012 and xhj0009 over
 * BeginDate..EndDate (yyyyMMdd), xhj5006 today's; a record is, after its leading fields (8012: acc, date,
 * HH:mm:ss; 0009: date, acc; 5006: date, HH:mm:ss), currency|serial|1 debit, 2 credit|amount|opposite
 * account|name|bank|balance|remark (the payer's explanation)|summary, 0009 then value date|client
 * reference|HH:mm:ss.
 *
 * <p>Transfers are booked on the ledger at once; the answer only says the bank took the order:
 * xhj0008 (same-bank, serial = package id; answers the payer's balance), xhj0016 (attribute 1 same
 * bank, 2 other bank; answers the package id), xhj1007 (other bank; answers fee#balance), xhj8004
 * (serial = detail sequence id; channel 4 same bank; answers EL4471, taken for online-banking approval,
 * which this stand-in gives at once). Their state: xhj0019 (date#package id#payer) and xhj5001
 * (date#serial) answer 1#state, state 1 success, 9 failed (5001 then the ledger's failure name and the
 * reason), 2 processing.
 * Batches book one transfer per record under "batch key/sequence": xhj1001 and xhj3001 (same bank) and
 * xhj2001 (other bank) keyed by the package id, xhj2003 (other bank) by the flow number it answers;
 * xhj1002, xhj3002 and xhj5002 answer key#payer#date#total#count#succeeded#failed (3002 also
 * processing) and one record per transfer: 1002 seq|account|name|amount|0 success, 2 failed, 1
 * processing|text; 3002 the same with 1 success, 0 failed, 2 processing; 5002 nineteen fields, account
 * 6, name 7, amount 10, state 12 (01 success, 09 failed, 05 processing), text 13.
 *
 * <p>Codes: 000000 success, EL4114 unknown account (or not this bank's), EL4471 approval order taken
 * come from 026's code; the others are this stand-in's choice: EL0001 bad message or unknown code,
 * EL0002 bad date, EL0003 serial already used, EL0004 no such transfer, EL0005 batch count or total
 * not matching its records.
 */
public final class HxbDcFront extends SocketFront {

    public static final String NAME = "HXB_DC";
    /** The bank code of this bank's accounts in the ledger. */
    public static final String BANK_CODE = "HXB";
    static final String CHARSET = "GBK";
    private static final String END = "@@@@";
    private static final String OK = "000000";
    private static final String E_ACCOUNT = "EL4114";
    private static final String E_MESSAGE = "EL0001";
    private static final String E_DATE = "EL0002";
    private static final String E_DUPLICATE = "EL0003";
    private static final String E_NOT_FOUND = "EL0004";
    private static final String E_BATCH = "EL0005";
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private HxbDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static HxbDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        return listening(new HxbDcFront(ledger, log), port);
    }

    @Override
    protected String serve(InputStream in, OutputStream out) throws Exception {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int b;
        for (int ats = 0; ats < END.length() && (b = in.read()) >= 0; ats = b == '@' ? ats + 1 : 0) {
            message.write(b);
        }
        String[] f = message.toString(CHARSET).trim().split("#", -1);
        String answer;
        try {
            answer = answer(f);
        } catch (Refusal r) {
            answer = r.code + "#" + r.getMessage();
        } catch (RuntimeException e) {
            answer = E_MESSAGE + "#报文格式错误：" + e;
        }
        out.write((answer + "#" + END).getBytes(CHARSET));
        return f[0] + " -> " + (answer.length() > 160 ? answer.substring(0, 160) + "..." : answer);
    }

    private String answer(String[] f) throws Refusal {
        switch (f[0]) {
            case "xhj0004":
                Account a = own(f[1]);
                return OK + "#" + a.getAccNo() + "#" + amount(a.getBalance()) + "#" + amount(a.getAvailableBalance());
            case "xhj0003":
                LocalDate day = day(f[2]);
                if (day.isAfter(ledger.now().toLocalDate())) {
                    throw new Refusal(E_DATE, "查询日期不能晚于当日：" + f[2]);
                }
                return OK + "#" + own(f[1]).getAccNo() + "#" + f[2] + "#" + amount(ledger.balanceAt(f[1], day));
            case "xhj0010":
                return batchBalance(f[1], f[2]);
            case "xhj8012":
            case "xhj0009":
                return statement(f[0], f[1], day(f[2]), day(f[3]));
            case "xhj5006":
                return statement(f[0], f[1], ledger.now().toLocalDate(), ledger.now().toLocalDate());
            case "xhj0008":
                return OK + "#" + amount(transfer(f[1], true, f[2], f[3], f[4], null, null, f[5]).getBalance());
            case "xhj0016":
                transfer(f[3], "1".equals(f[2]), f[5], f[6], f[7], f[8], f[11], f[12]);
                return OK + "#" + f[3] + "#";
            case "xhj1007":
                return OK + "#0.00#" + amount(transfer(f[1], false, f[2], f[3], f[8], f[7], f[5], f[10]).getBalance());
            case "xhj8004":
                transfer(f[1], "4".equals(f[6]), f[2], f[3], f[4], f[5], f[7], f[9]);
                return "EL4471#支付指令已受理，待网银授权";
            case "xhj0019":
            case "xhj5001":
                return result(f[0], day(f[1]), f[2], "xhj0019".equals(f[0]) ? f[3] : null);
            case "xhj1001":
                return batch(f[2], true, f[3], f[4], f[5], f[6], f, 7, new int[]{1, 2, 3, -1, -1});
            case "xhj2001":
                return batch(f[2], false, f[3], f[4], f[5], null, f, 7, new int[]{2, 3, 7, 1, 6});
            case "xhj3001":
                return batch(f[7], true, f[2], f[3], f[4], null, f, 8, new int[]{1, 2, 3, -1, 5});
            case "xhj2003":
                return batch(ledger.nextSerial(), false, f[2], f[3], f[4], null, f, 6, new int[]{2, 3, 4, 1, 5});
            case "xhj1002":
                return batchResult(f[0], f[3], day(f[2]), f[1]);
            case "xhj3002":
                return batchResult(f[0], f[2], day(f[3]), f[1]);
            case "xhj5002":
                return batchResult(f[0], f[2], day(f[1]), null);
            default:
                throw new Refusal(E_MESSAGE, "不支持的交易码：" + f[0]);
        }
    }

    private String batchBalance(String count, String accNos) throws Refusal {
        List<String> accounts = new ArrayList<>(Arrays.asList(accNos.split("\\|")));
        accounts.remove("");
        if (!String.valueOf(accounts.size()).equals(count)) {
            throw new Refusal(E_MESSAGE, "账户数" + count + "与账号个数" + accounts.size() + "不符");
        }
        StringBuilder answer = new StringBuilder(OK).append('#').append(count);
        for (String accNo : accounts) {
            Account a = own(accNo);
            answer.append('#').append(accNo).append('|').append(amount(a.getBalance())).append('|')
                    .append(amount(a.getAvailableBalance())).append('|');
        }
        return answer.toString();
    }

    private String statement(String code, String accNo, LocalDate begin, LocalDate end) throws Refusal {
        own(accNo);
        if (begin.isAfter(end)) {
            throw new Refusal(E_DATE, "起始日期不能晚于结束日期");
        }
        List<Transaction> found = ledger.transactions(accNo, begin, end);
        StringBuilder answer = new StringBuilder(OK).append('#').append(accNo).append('#').append(found.size());
        for (Transaction t : found) {
            String date = t.getDateTime().format(YMD);
            String time = t.getDateTime().format(TIME);
            String middle = String.join("|", t.getCurrency(), t.getSerialNo(), t.isDebit() ? "1" : "2",
                    amount(t.getAmount()), t.getOppAccNo(), t.getOppAccName(), t.getOppBankName(),
                    amount(t.getBalanceAfter()), t.getExplanation(), "转账");
            answer.append('#').append("xhj8012".equals(code) ? accNo + "|" + date + "|" + time + "|" + middle
                    : "xhj0009".equals(code) ? date + "|" + accNo + "|" + middle + "|" + date + "|" + t.getReference() + "|" + time
                    : date + "|" + time + "|" + middle);
        }
        return answer.toString();
    }

    /** One transfer under the client's serial; gives the payer's account as it stands after it. */
    private Account transfer(String serial, boolean sameBank, String payer, String amount, String payee,
                             String payeeName, String cnaps, String explanation) throws Refusal {
        if (serial.isEmpty()) {
            throw new Refusal(E_MESSAGE, "报文格式错误：缺少企业流水号");
        }
        own(payer);
        try {
            ledger.transfer(new TransferOrder(BANK_CODE, sameBank, serial).payer(payer, null)
                    .payee(payee, payeeName, sameBank ? null : cnaps).amount(decimal(amount), null)
                    .text(explanation, serial));
        } catch (Ledger.DuplicateSerialException e) {
            throw new Refusal(E_DUPLICATE, "企业流水号重复：" + serial);
        }
        return ledger.account(payer);
    }

    private String result(String code, LocalDate day, String serial, String payer) throws Refusal {
        Payment p = ledger.payment(serial);
        if (p == null || !p.getDateTime().toLocalDate().equals(day) || payer != null && !payer.equals(p.getPayerAccNo())) {
            throw new Refusal(E_NOT_FOUND, "交易不存在：" + serial);
        }
        String state = p.getStatus() == Payment.Status.SUCCESS ? "1" : p.getStatus() == Payment.Status.FAILED ? "9" : "2";
        return OK + "#1#" + state + ("xhj5001".equals(code) ? "#" + (state.equals("9") ? p.getFailure() + "#" + p.getReason() : "#") : "");
    }

    /**
     * Books a batch, one transfer per record at {@code f[first..]} (up to the closing field); {@code at} gives
     * the '|' positions of the record's payee account, name, amount, clearing number and explanation (-1:
     * none; the batch's explanation then).
     */
    private String batch(String key, boolean sameBank, String payer, String total, String count, String text,
                         String[] f, int first, int[] at) throws Refusal {
        own(payer);
        if (key.isEmpty() || ledger.payment(key + "/1") != null) {
            throw new Refusal(E_DUPLICATE, "批次号为空或重复：" + key);
        }
        List<String[]> records = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = first; i < f.length - 1; i++) {
            String[] r = f[i].split("\\|", -1);
            records.add(r);
            sum = sum.add(decimal(r[at[2]]));
        }
        if (!String.valueOf(records.size()).equals(count) || decimal(total).compareTo(sum) != 0) {
            throw new Refusal(E_BATCH, "总笔数" + count + "或总金额" + total + "与明细不符");
        }
        for (int i = 0; i < records.size(); i++) {
            String[] r = records.get(i);
            ledger.transfer(new TransferOrder(BANK_CODE, sameBank, key + "/" + (i + 1)).payer(payer, null)
                    .payee(r[at[0]], r[at[1]], at[3] < 0 ? null : r[at[3]]).amount(decimal(r[at[2]]), null)
                    .text(at[4] < 0 ? text : r[at[4]], key));
        }
        return OK + "#" + key + "#";
    }

    private String batchResult(String code, String key, LocalDate day, String payer) throws Refusal {
        List<Payment> found = new ArrayList<>();
        for (Payment p = ledger.payment(key + "/1"); p != null; p = ledger.payment(key + "/" + (found.size() + 1))) {
            found.add(p);
        }
        if (found.isEmpty() || !found.get(0).getDateTime().toLocalDate().equals(day)
                || payer != null && !payer.equals(found.get(0).getPayerAccNo())) {
            throw new Refusal(E_NOT_FOUND, "批次不存在：" + key);
        }
        int[] states = new int[3];
        BigDecimal total = BigDecimal.ZERO;
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < found.size(); i++) {
            Payment p = found.get(i);
            int s = p.getStatus() == Payment.Status.SUCCESS ? 0 : p.getStatus() == Payment.Status.FAILED ? 1 : 2;
            states[s]++;
            String amount = p.getAmount() == null ? "0.00" : amount(p.getAmount());
            total = total.add(new BigDecimal(amount));
            String text = s == 0 ? "成功" : s == 1 ? p.getReason() : "处理中";
            Account payee = ledger.account(p.getPayeeAccNo());
            records.append('#').append("xhj5002".equals(code)
                    ? String.join("|", String.valueOf(i + 1), day.format(YMD), p.getPayerAccNo(), ledger.account(p.getPayerAccNo()).getName(),
                    payee == null ? "" : payee.getCnaps(), payee == null ? "" : payee.getBankName(), p.getPayeeAccNo(), p.getPayeeName(),
                    "CNY", p.getExplanation(), amount, p.getBankSerial(), new String[]{"01", "09", "05"}[s], text,
                    p.getDateTime().format(DateTimeFormatter.ofPattern("HHmmss")), "0.00", key, "", "")
                    : String.join("|", String.valueOf(i + 1), p.getPayeeAccNo(), p.getPayeeName(), amount,
                    ("xhj1002".equals(code) ? new String[]{"0", "2", "1"} : new String[]{"1", "0", "2"})[s], text));
        }
        return OK + "#" + String.join("#", key, found.get(0).getPayerAccNo(), day.format(YMD), amount(total),
                String.valueOf(found.size()), String.valueOf(states[0]), String.valueOf(states[1]))
                + ("xhj3002".equals(code) ? "#" + states[2] : "") + records;
    }

    /** The ledger's account kept by this bank; any other account number refuses the request. */
    private Account own(String accNo) throws Refusal {
        Account a = Refusal.own(ledger, BANK_CODE, accNo);
        if (a == null) {
            throw new Refusal(E_ACCOUNT, "账号或卡号无效：" + accNo);
        }
        return a;
    }

    private static LocalDate day(String s) throws Refusal {
        try {
            return LocalDate.parse(s.trim(), YMD);
        } catch (DateTimeParseException e) {
            throw new Refusal(E_DATE, "日期格式应为yyyyMMdd：" + s);
        }
    }
}

/*
 * Runs the bank jobs end to end through a BankJobs harness that is started once for the class and
 * stopped after the last test. The tests cover balances, today's details, paged details and
 * past-range details, single transfers, a salary batch and wage payments. For each payment the
 * test checks both the state pay returns and the state a later queryPay returns. Before every test
 * the same login and pay rule are applied again. The harness ledger is used directly to seed
 * transfers, to hold, settle or reject payments, and to read balances.
 */
package kd.ebg.aqap.banks.glb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.stub.bankfront.Payment;
import kd.ebg.aqap.stub.bankfront.TransferOrder;

/**
 * The Bank of Guilin jobs, from the web API entries and the scheduler's biz service to the bank's front-end
 * stand-in (HTTP, each message signed by the INFOSEC signing service on the same port), each bank call holding
 * the front-end lock in ZooKeeper.
 */
public class GlbJobsTest {
    /**
     * Every payment built by the helpers is paid from this account.
     */
    private static final String PAYER = "660100012345678901";
    private static final String PAYEE = "660100012345678902";
    /**
     * This payee is used with sameBank false, so payments to it carry the cross-bank code set in
     * payment.
     */
    private static final String OTHER_BANK = "31050162540000000123";
    /**
     * This field is static and started once, so all tests share one ledger and see what other
     * tests left in it.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("GLB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // This runs before every test, and the sign port is read from the running harness.
        jobs.login("signPort", String.valueOf(jobs.port()), "customerId", "GL0000456", "userId", "GLU001");
        // Wages with the purpose 工资发放 go to the wage service (CBE070710), other salaries to batch transfers.
        jobs.payRule(19001L, "kd.ebg.aqap.banks.glb.dc.services.payment.salary.SalaryPayImpl", 1,
                "subBizType", "pay_for_salary", "useCn", "工资发放");
    }

    /** A payment from the payer, explained as 三月款项; salary goes to a person. */
    private static JSONObject payment(String id, String subBizType, String use, String payeeAccNo, String payeeName, boolean sameBank,
                                      String amount) {
        // incomeCnaps is null for same-bank payments, and individual is true only for the
        // pay_for_salary sub-type, so a payment with sub-type pay goes as a company payment.
        return BankJobs.payment(id, PAYER, "桂林漓江旅游开发有限公司", payeeAccNo, payeeName, amount, sameBank)
                .fluentPut("subBizType", subBizType).fluentPut("useCN", use).fluentPut("explanation", "三月款项")
                .fluentPut("incomeCnaps", sameBank ? null : "105290000017").fluentPut("individual", "pay_for_salary".equals(subBizType));
    }

    private static JSONObject batchRow(String id, String payeeAccNo, String payeeName, String amount) {
        // Rows use the purpose 工资, not 工资发放, so the rule registered in platform does not apply to
        // them.
        JSONObject detail = payment(id, "pay_for_salary", "工资", payeeAccNo, payeeName, true, amount);
        // Every row carries the batch totals: totalAmount 1100.00 is 600.00 plus 500.00, the two
        // rows sent in salaryBatchIsQueriedPerRow, and totalCount 2 matches those two rows.
        detail.put("totalCount", 2);
        detail.put("totalAmount", new BigDecimal("1100.00"));
        return detail;
    }

    @Test
    public void balanceOfTwoAccountsAndAnAccountTheBankDoesNotKeep() {
        // The assertions below rely on the results coming back in the order the accounts were
        // requested.
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, PAYEE);
        assertEquals(PAYEE, balances.get(1).getBankAcnt().getAccNo());
        // compareTo is used instead of equals, so a difference in BigDecimal scale alone does not
        // fail the check.
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        try {
            // balance on an account the ledger does not hold must throw, with EBLN2001 in the
            // message.
            jobs.balance("balance", "660100099999999999");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("EBLN2001"));
        }
    }

    @Test
    public void todaysDetailShowsTodaysTransfer() {
        // This sends 123.45 same-bank to PAYEE, then reads PAYER's details for today only.
        jobs.pay("pay", payment("T1", "pay", "货款", PAYEE, "桂林象山米粉食品有限公司", true, "123.45"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, today, today).getData()).getBody();
        // The last row is taken as this transfer, which assumes rows are in time order, because
        // other tests may add earlier rows on the same day.
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
        assertEquals(PAYEE, last.getOppAccNo());
    }

    @Test
    public void detailOfADayWithMoreThanOnePageHasEveryTransaction() {
        // The 25 transfers are written straight into the ledger without the pay job, and the test
        // name expects them to span more than one detail page.
        for (int i = 1; i <= 25; i++) {
            jobs.ledger().transfer(new TransferOrder("GLB", true, "GL-P" + i).payer(PAYER, null)
                    .payee(PAYEE, null, null).amount(new BigDecimal(i + ".00"), "CNY").text("劳务费", null));
        }
        String today = LocalDate.now().toString();
        // Only rows explained 劳务费 are counted, so transfers from other tests on the same day leave
        // the count at 25.
        assertEquals(25, BankJobs.rows(jobs.detail(PAYEE, today, today)).stream()
                .filter(detail -> "劳务费".equals(detail.getExplanation())).count());
    }

    @Test
    public void historyDetailOverAPastRangeAndRefusalOfAnAccountTheBankDoesNotKeep() {
        // The range relies on the ledger already holding two PAYER transactions in it: a credit of
        // 90000.00 first and then a debit of 12000.00.
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("90000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals(0, new BigDecimal("12000.00").compareTo(details.get(1).getDebitAmount()));
        // For an unknown account, detail returns an unsuccessful ApiResult instead of throwing as
        // balance does.
        ApiResult refused = jobs.detail("660100099999999999", "2025-03-01", "2025-03-31");
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage(), refused.getMessage().contains("账号不存在"));
    }

    @Test
    public void singleTransfersEachInItsOwnRequestAndQueriedOnceSettled() {
        // While holding is on, accepted payments stay PROCESSING in the ledger until this test
        // settles or rejects them, so pay can only report them as submitted.
        jobs.ledger().setHoldPayments(true);
        List<PayStatus> sent;
        try {
            // S2 has an empty payee account and is expected to fail at submission; the other three
            // are held.
            sent = jobs.pay("pay", payment("S1", "pay", "货款", PAYEE, "桂林象山米粉食品有限公司", true, "300.00"),
                    payment("O1", "pay", "货款", OTHER_BANK, "上海远航贸易有限公司", false, "200.00"),
                    payment("O2", "pay", "货款", OTHER_BANK, "上海远航贸易有限公司", false, "100.00"),
                    payment("S2", "pay", "货款", "", "桂林象山米粉食品有限公司", true, "10.00"));
            // Held payments are collected by client serial in ledger order, and the indexes used
            // below assume S1, O1 and O2 appear in that order.
            List<String> held = new ArrayList<>();
            for (Payment p : jobs.ledger().payments()) {
                if (p.getStatus() == Payment.Status.PROCESSING) {
                    held.add(p.getClientSerial());
                }
            }
            // S1 and O1 settle and O2 is rejected, which matches the SUCCESS, SUCCESS, FAIL result
            // expected from queryPay.
            jobs.ledger().settle(held.get(0));
            jobs.ledger().settle(held.get(1));
            jobs.ledger().reject(held.get(2), "收款行退汇");
        } finally {
            // Holding is switched off in finally, so a failed step does not leave the shared
            // ledger holding payments for later tests.
            jobs.ledger().setHoldPayments(false);
        }
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED", "SUBMITED", "FAIL"), BankJobs.states(sent));
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "FAIL"), BankJobs.states(jobs.queryPay("queryPay", "S1", "O1", "O2")));
    }

    @Test
    public void salaryBatchIsQueriedPerRow() {
        // Two rows of one batch are queried separately and come back SUCCESS for the first and
        // FAIL for the second.
        List<PayStatus> sent = jobs.pay("pay", batchRow("B1", "6229360000012345678", "李娜", "600.00"),
                batchRow("B2", "6229360000099999999", "黄强", "500.00"));
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED"), BankJobs.states(sent));
        assertEquals(Arrays.asList("SUCCESS", "FAIL"), BankJobs.states(jobs.queryPay("queryPay", "B1", "B2")));
    }

    @Test
    public void wagesAreQueriedPerPayee() {
        // Both rows use 工资发放, so the pay rule sends them to the wage service; the second row ends
        // FAIL.
        List<PayStatus> sent = jobs.pay("pay", payment("W1", "pay_for_salary", "工资发放", "6229360000012345678", "李娜", true, "800.00"),
                payment("W2", "pay_for_salary", "工资发放", "6229360000012345679", "黄小强", true, "900.00"));
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED"), BankJobs.states(sent));
        assertEquals(Arrays.asList("SUCCESS", "FAIL"), BankJobs.states(jobs.queryPay("queryPay", "W1", "W2")));
        // The balance is read straight from the ledger, independent of the state queryPay
        // reported.
        assertEquals(0, new BigDecimal("1500.00").compareTo(jobs.ledger().account("6229360000012345679").getBalance()));
    }

    @Test
    public void wageOfAWholeAmountIsQueriedToSuccess() {
        // The amount 800 has no decimal places, so this checks that a whole amount without scale
        // still reaches SUCCESS.
        jobs.pay("pay", payment("W3", "pay_for_salary", "工资发放", "6229360000012345678", "李娜", true, "800"));
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "W3").get(0).getState());
    }
}

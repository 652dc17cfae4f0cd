/*
 * End-to-end tests that start the MYCCB_DC bank jobs once per class and point frontProxy_Port at
 * the jobs' own port before each test. They drive payments, result queries, balance and detail
 * queries through BankJobs. Each payment names its own pay and query classes, so transfers use the
 * outerpay classes and salary payments use PayImpl and QueryPayImpl. Amounts are compared with
 * compareTo, so 100.0 and 100.00 count as equal.
 */
package kd.ebg.aqap.banks.myccb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Mianyang City Commercial Bank jobs, from the web API entries and the scheduler's biz service to the
 * bank's front-end stand-in (socket messages, salary file through the file proxy) on a loopback port, each
 * bank call holding the front-end lock in ZooKeeper. Payments name their pay and query classes themselves.
 */
public class MyccbJobsTest {
    /**
     * Paying account for every payment built by payment().
     */
    private static final String PAYER = "70010120000012345";
    private static final String PAYEE = "70010120000012346";
    /**
     * Package prefixes; payment() appends PayImpl or QueryPayImpl to form the class names.
     */
    private static final String SALARY = "kd.ebg.aqap.banks.myccb.dc.services.payment.salary.";
    private static final String OUTER = "kd.ebg.aqap.banks.myccb.dc.services.payment.outerpay.";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        // Started once and shared, so the payer's ledger balance carries over between tests, which
        // is why the transfer test compares against a balance read at its own start.
        jobs = BankJobs.start("MYCCB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Set before each test so salary file uploads reach the same port as the bank messages.
        jobs.login("frontProxy_Port", String.valueOf(jobs.port()));
    }

    private static JSONObject payment(String id, String classes, String payee, String payeeName, String amount) {
        // A payee counts as same bank when its account starts with 7001 or 623196; e.g. PAYEE is
        // same bank, 6224211000000012345 is not.
        boolean sameBank = payee.startsWith("7001") || payee.startsWith("623196");
        // Salary classes get subBizType pay_for_salary and the others get pay; e.g. SALARY gives
        // implClassName ending in salary.PayImpl.
        return BankJobs.payment(id, PAYER, "绵阳长虹配件有限公司", payee, payeeName, amount, sameBank)
                .fluentPut("subBizType", SALARY.equals(classes) ? "pay_for_salary" : "pay").fluentPut("explanation", "3月")
                .fluentPut("implClassName", classes + "PayImpl").fluentPut("queryImplClassName", classes + "QueryPayImpl");
    }

    @Test
    public void balanceOfTwoAccounts() {
        // Accounts are queried as PAYEE then PAYER, and the second returned entry must equal the
        // payer's ledger balance.
        assertEquals(0, jobs.ledger().account(PAYER).getBalance().compareTo(jobs.balance("balance", PAYEE, PAYER).get(1).getCurrentBalance()));
    }

    @Test
    public void transfersAndASalaryBatchAreQueriedToTheirResult() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        // The transfer to account 9999999999 comes back UNKNOWN on submit, while the other four
        // are SUBMITED.
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED", "UNKNOWN", "SUBMITED", "SUBMITED"), BankJobs.states(jobs.pay("pay",
                payment("P1", OUTER, PAYEE, "绵阳科技城物流有限公司", "100.00"),
                payment("P2", OUTER, "0200001109200012345", "北京华信科技有限公司", "200.00"),
                payment("P3", OUTER, "9999999999", "不存在的公司", "100.00"),
                payment("S1", SALARY, "6231960000000012345", "刘洋", "300.00"),
                payment("S2", SALARY, "6224211000000012345", "王芳", "400.00"))));
        // After querying, that unknown-account transfer resolves to FAIL and the rest to SUCCESS.
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "FAIL", "SUCCESS", "SUCCESS"),
                BankJobs.states(jobs.queryPay("queryPay", "P1", "P2", "P3", "S1", "S2")));
        // Only successful payments are debited: 100 + 200 + 300 + 400 = 1000.00, the failed 100.00
        // is not.
        assertEquals(0, before.subtract(new BigDecimal("1000.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }

    @Test
    public void todaysDetailShowsASalaryLine() {
        // A salary of 123.45 paid today must appear as the last detail line, with the payee's name
        // and that debit amount.
        jobs.pay("pay", payment("T1", SALARY, "6231960000000012345", "刘洋", "123.45"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, today, today).getData()).getBody();
        DetailInfo last = details.get(details.size() - 1);
        assertEquals("刘洋", last.getOppAccName());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
    }

    @Test
    public void historyDetailShowsTheBookedLinesAndRefusesAnUnknownAccount() {
        // A fixed past month holds two booked lines, the second a debit of 18000.00 leaving
        // 800000.00; an account the bank does not know makes the detail call unsuccessful.
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("18000.00").compareTo(details.get(1).getDebitAmount()));
        assertEquals(0, new BigDecimal("800000.00").compareTo(details.get(1).getBalance()));
        assertFalse(jobs.detail("70010120000099999", "2025-03-01", "2025-03-31").isSuccess());
    }
}

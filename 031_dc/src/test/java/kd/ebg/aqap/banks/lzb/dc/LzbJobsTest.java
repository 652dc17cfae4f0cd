/*
 * Runs the bank jobs end to end. One BankJobs instance is started once for the whole class, logged
 * in again before each test and stopped after the last one. Each test sends balance, payment,
 * payment-query or detail requests through it. The results are checked against the ledger it
 * exposes or against fixed values. The payment test expects submission to report only whether the
 * bank accepted a transfer, and the later query to settle each one.
 */
package kd.ebg.aqap.banks.lzb.dc;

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

import kd.ebg.aqap.banks.lzb.dc.services.payment.allocation.QueryPayImpl;
import kd.ebg.aqap.banks.lzb.dc.services.payment.company.PayImpl;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Bank of Lanzhou jobs, from the web API entries and the scheduler's biz service to the bank's front-end
 * stand-in (socket messages) on a loopback port, each bank call holding the front-end lock in ZooKeeper.
 * Payments name their pay and query classes themselves.
 */
public class LzbJobsTest {
    private static final String PAYER = "101012000001234";
    private static final String PAYEE = "101012000001235";
    /**
     * Set once in startBank and shared by every test method, so work done in one test is still
     * there in the next.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("LZB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login();
    }

    /** A transfer without explanation, so the bank's purpose and postscript stay blank. */
    private static JSONObject transfer(String id, boolean allocation, String payee, String payeeName, String amount) {
        // Allocation transfers use the allocation PayImpl and all others the company PayImpl; both
        // kinds are queried with the allocation QueryPayImpl.
        Class<?> pay = allocation ? kd.ebg.aqap.banks.lzb.dc.services.payment.allocation.PayImpl.class : PayImpl.class;
        // The last argument is true only when the payee number starts with 1010, as PAYER and
        // PAYEE do.
        return BankJobs.payment(id, PAYER, "兰州黄河电器有限公司", payee, payeeName, amount, payee.startsWith("1010"))
                .fluentPut("subBizType", allocation ? "pay_for_capital_allocation" : "pay")
                .fluentPut("implClassName", pay.getName()).fluentPut("queryImplClassName", QueryPayImpl.class.getName())
                .fluentRemove("explanation");
    }

    @Test
    public void balanceOfTwoAccounts() {
        // Asks for both accounts and checks the second entry, so the response must keep the order
        // the accounts were given; compareTo ignores scale, so 100.0 and 100.00 count as equal.
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(jobs.balance("balance", PAYER, PAYEE).get(1).getCurrentBalance()));
    }

    @Test
    public void companyAndAllocationTransfersAreQueriedToTheirResult() {
        BigDecimal before = jobs.ledger().account(PAYEE).getBalance();
        // P3 goes to an account number expected to be unknown, so it is the only one not accepted
        // at submission and the only one that fails on query.
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED", "UNKNOWN", "SUBMITED"), BankJobs.states(jobs.pay("pay",
                transfer("P1", false, PAYEE, "兰州丝路物流有限公司", "100.00"),
                transfer("P2", false, "0200001109200012345", "北京华信科技有限公司", "200.00"),
                transfer("P3", false, "9999999999", "不存在的公司", "100.00"),
                transfer("A1", true, PAYEE, "兰州丝路物流有限公司", "300.00"))));
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "FAIL", "SUCCESS"),
                BankJobs.states(jobs.queryPay("queryPay", "P1", "P2", "P3", "A1")));
        // Only P1 (100.00) and A1 (300.00) credit PAYEE, so its balance must rise by exactly
        // 400.00; P2 goes to another account and P3 fails.
        assertEquals(0, before.add(new BigDecimal("400.00")).compareTo(jobs.balance("balance", PAYEE).get(0).getCurrentBalance()));
    }

    @Test
    public void todaysDetailShowsAnAllocation() {
        jobs.pay("pay", transfer("T1", true, PAYEE, "兰州丝路物流有限公司", "123.45"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYEE, today, today).getData()).getBody();
        // The allocation just paid is expected to be the newest line of today's detail, so the
        // test reads the last entry.
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(PAYER, last.getOppAccNo());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getCreditAmount()));
    }

    @Test
    public void historyDetailShowsTheBookedLinesAndRefusesAnUnknownAccount() {
        // The fixed month must hold these booked lines for PAYER in this order, and an account the
        // bank does not know must make the detail call unsuccessful.
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(Arrays.asList("2025030400000401", "2025030600000402"),
                Arrays.asList(details.get(0).getBankDetailNo(), details.get(1).getBankDetailNo()));
        assertFalse(jobs.detail("101012000009999", "2025-03-01", "2025-03-31").isSuccess());
    }
}

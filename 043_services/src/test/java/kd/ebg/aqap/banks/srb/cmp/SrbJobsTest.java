package kd.ebg.aqap.banks.srb.cmp;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.aqap.banks.srb.cmp.services.payment.salary.QrySalaryPaymentImpl;
import kd.ebg.aqap.banks.srb.cmp.services.payment.salary.SalaryPaymentImpl;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Shangrao Bank salary jobs, from the web API entries to the bank's front-end stand-in (socket messages,
 * salary file through the front-end proxy) on a loopback port, each bank call holding the front-end lock in
 * ZooKeeper. Payments name their pay and query classes themselves.
 */
public class SrbJobsTest {
    private static final String PAYER = "1010201000012345";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("SRB_CMP");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("frontProxy_port", String.valueOf(jobs.port()), "frontProxy_timeOut", "1", "cms_corp_no", "C0043");
    }

    /** A salary row from the payer, explained as 工资, naming the bank's salary pay and query classes. */
    private static JSONObject salary(String id, String payee, String payeeName, String amount) {
        return BankJobs.payment(id, PAYER, "上饶信江光伏科技有限公司", payee, payeeName, amount, false).fluentPut("subBizType", "pay_for_salary")
                .fluentPut("explanation", "工资").fluentPut("individual", true).fluentPut("implClassName", SalaryPaymentImpl.class.getName())
                .fluentPut("queryImplClassName", QrySalaryPaymentImpl.class.getName());
    }

    @Test
    public void salaryBatchesAreSubmittedAndPaid() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        // One call carries both rows, and the states come back in the order the rows were given.
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED"), BankJobs.states(jobs.pay("pay",
                salary("P1", "6214680000000012345", "陈静", "300.00"), salary("P2", "6236681230000012345", "张伟", "200.00"))));
        // The payer's balance drops by the sum of both rows: 300.00 + 200.00 = 500.00. compareTo
        // ignores scale, so 500.0 and 500.00 count as equal.
        assertEquals(0, before.subtract(new BigDecimal("500.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }

    @Test
    public void salaryResultsGiveEachLineItsState() {
        jobs.pay("pay", salary("Q1", "6214680000000012345", "陈静", "310.00"), salary("Q2", "6214680000099999999", "不存在的人", "20.00"));
        // One failing line does not fail the batch. Each line is reported with its own state, in
        // the order the ids were given.
        assertEquals(Arrays.asList("SUCCESS", "FAIL"), BankJobs.states(jobs.queryPay("queryPay", "Q1", "Q2")));
    }
}

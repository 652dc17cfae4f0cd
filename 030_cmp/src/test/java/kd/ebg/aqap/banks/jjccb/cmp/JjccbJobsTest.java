/*
 * Runs the bank's jobs end to end through BankJobs, which is started once for the class and
 * stopped after all tests. Before each test, the front proxy port is set to the port of the
 * running jobs. The tests cover the balance of two accounts, routing of transfers and salary
 * payments through payment and then query, today's detail after a salary payment, and a fixed
 * historical detail range. Payments built by payment() share one payer and one explanation, and
 * take the caller's subBizType.
 */
package kd.ebg.aqap.banks.jjccb.cmp;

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

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Bank of Jiujiang jobs, from the web API entries and the scheduler's biz service to the bank's front-end
 * stand-in (socket messages, salary file through the file proxy) on a loopback port, each bank call holding
 * the front-end lock in ZooKeeper. The bank's PretreatmentImpl routes each payment.
 */
public class JjccbJobsTest {
    private static final String PAYER = "718010100100012345";
    private static final String PAYEE = "718010100100012346";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("JJCCB_CMP");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // FileUploadUtil and FileDownloadUtil connect through frontProxy_Port, so this points
        // salary file transfers at the running jobs.
        jobs.login("frontProxy_Port", String.valueOf(jobs.port()));
    }

    private static JSONObject payment(String id, String subBizType, String payee, String payeeName, boolean sameBank, String amount) {
        // subBizType decides the route in PretreatmentImpl: pay_for_salary goes to the salary
        // batch, and anything else goes to the other PaymentImpl.
        return BankJobs.payment(id, PAYER, "九江庐山茶业有限公司", payee, payeeName, amount, sameBank).fluentPut("subBizType", subBizType)
                .fluentPut("explanation", "工资");
    }

    @Test
    public void balanceOfTwoAccounts() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, PAYEE);
        assertEquals(2, balances.size());
        // compareTo ignores scale, so 100.0 and 100.00 count as equal.
        assertEquals(0, jobs.ledger().account(PAYER).getAvailableBalance().compareTo(balances.get(0).getAvailableBalance()));
    }

    @Test
    public void transfersAndASalaryBatchAreQueriedToTheirResult() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        // Payment leaves every entry but the third SUBMITED; the third, to account 9999999999, is
        // already UNKNOWN at payment time.
        assertEquals(Arrays.asList("SUBMITED", "SUBMITED", "UNKNOWN", "SUBMITED", "SUBMITED"), BankJobs.states(jobs.pay("pay",
                payment("P1", "pay", PAYEE, "九江长江航运有限公司", true, "100.00"),
                payment("P2", "pay", "0200001109200012345", "北京华信科技有限公司", false, "200.00"),
                payment("P3", "pay", "9999999999", "不存在的公司", false, "100.00"),
                payment("S1", "pay_for_salary", "6229531200000012345", "李娜", true, "300.00"),
                payment("S2", "pay_for_salary", "6236681230000012345", "张伟", false, "400.00"))));
        // The query turns P3 into FAIL and the others into SUCCESS.
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "FAIL", "SUCCESS", "SUCCESS"),
                BankJobs.states(jobs.queryPay("queryPay", "P1", "P2", "P3", "S1", "S2")));
        // Only the successful payments leave the payer: 100 + 200 + 300 + 400 = 1000.00, while
        // P3's failed 100.00 does not.
        assertEquals(0, before.subtract(new BigDecimal("1000.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }

    @Test
    public void todaysDetailShowsASalaryLine() {
        // The salary payment runs before the detail query, so its line is the last one of today.
        jobs.pay("pay", payment("T1", "pay_for_salary", "6229531200000012345", "李娜", true, "123.45"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, today, today).getData()).getBody();
        DetailInfo last = details.get(details.size() - 1);
        assertEquals("李娜", last.getOppAccName());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
    }

    @Test
    public void historyDetailShowsTheBookedLinesAndRefusesAnUnknownAccount() {
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYEE, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(1, details.size());
        assertEquals(PAYER, details.get(0).getOppAccNo());
        assertEquals(0, new BigDecimal("18000.00").compareTo(details.get(0).getCreditAmount()));
        // An account the bank does not know gives an unsuccessful response rather than an empty
        // list.
        assertFalse(jobs.detail("718010100199999999", "2025-03-01", "2025-03-31").isSuccess());
    }
}

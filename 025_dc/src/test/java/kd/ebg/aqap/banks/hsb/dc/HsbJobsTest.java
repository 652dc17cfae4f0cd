package kd.ebg.aqap.banks.hsb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.banks.hsb.dc.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.allocation.AllocationQueryPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary.SalaryQueryPayImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Huishang Bank jobs, from the web API entries and the scheduler's biz service to the bank's front-end
 * stand-in (exchange over HTTP, salary file through the file port) on a loopback port, each bank call
 * holding the front-end lock in ZooKeeper. Payments name their pay and query classes themselves.
 */
public class HsbJobsTest {
    /**
     * PAYER and PAYEE share the 102030 prefix that payment() tests for.
     */
    private static final String PAYER = "1020301021000123456";
    private static final String PAYEE = "1020301021000123457";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("HSB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("frontProxy_Port", String.valueOf(jobs.port()));
    }

    /**
     * The last BankJobs.payment argument is true only when the payee account starts with 102030,
     * as PAYEE does and the salary card numbers do not.
     */
    private static JSONObject payment(String id, String subBizType, String payee, String payeeName, String amount,
                                      Class<?> pay, Class<?> query) {
        return BankJobs.payment(id, PAYER, "安徽江淮机械制造有限公司", payee, payeeName, amount, payee.startsWith("102030"))
                .fluentPut("subBizType", subBizType).fluentPut("implClassName", pay.getName()).fluentPut("queryImplClassName", query.getName());
    }

    @Test
    public void balanceOfTwoAccounts() {
        // Balances come back in the order the accounts were asked for. compareTo is used, so 100.0
        // and 100.00 count as equal.
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, PAYEE);
        assertEquals(2, balances.size());
        assertEquals(PAYEE, balances.get(1).getBankAcnt().getAccNo());
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(balances.get(1).getCurrentBalance()));
    }

    @Test
    public void paymentsOfEachClassAreQueriedToTheirResult() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        List<String> submitted = BankJobs.states(jobs.pay("pay",
                payment("C1", "pay", PAYEE, "合肥新华物流有限公司", "100.00", CompanyPayImpl.class, CompanyQueryPayImpl.class),
                payment("C2", "pay", "9999999999", "不存在的公司", "100.00", CompanyPayImpl.class, CompanyQueryPayImpl.class),
                payment("A1", "pay_for_capital_allocation", PAYEE, "合肥新华物流有限公司", "200.00", AllocationPayImpl.class, AllocationQueryPayImpl.class),
                payment("S1", "pay_for_salary", "6236681230000012345", "张伟", "300.00", SalaryPayImpl.class, SalaryQueryPayImpl.class),
                payment("S2", "pay_for_salary", "6229531200000012345", "李娜", "400.00", SalaryPayImpl.class, SalaryQueryPayImpl.class)));
        // States are listed in submission order: C1, C2, A1, S1, S2.
        assertEquals(Arrays.asList("SUBMITED", "UNKNOWN", "SUBMITED", "SUBMITED", "SUBMITED"), submitted);
        assertEquals(Arrays.asList("SUCCESS", "FAIL", "SUCCESS", "SUCCESS", "SUCCESS"),
                BankJobs.states(jobs.queryPay("queryPay", "C1", "C2", "A1", "S1", "S2")));
        // The payer falls by 1000.00 = 100 (C1) + 200 (A1) + 300 (S1) + 400 (S2); the failed C2 is
        // not debited.
        assertEquals(0, before.subtract(new BigDecimal("1000.00")).compareTo(jobs.balance("balance", PAYER).get(0).getCurrentBalance()));
    }

    @Test
    public void todaysDetailShowsAPayment() {
        jobs.pay("pay", payment("T1", "pay", PAYEE, "合肥新华物流有限公司", "123.45", CompanyPayImpl.class, CompanyQueryPayImpl.class));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, today, today).getData()).getBody();
        // The newest row is last, so the row for this payment is taken from the end of the list.
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(PAYEE, last.getOppAccNo());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
    }

    @Test
    public void historyDetailShowsTheBookedLinesAndRefusesAnUnknownAccount() {
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("60000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals("2025-03-06", details.get(1).getTransDate().toString());
        // An account the bank does not keep gives an unsuccessful result whose message names that
        // account.
        ApiResult unknown = jobs.detail("1020301021000999999", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("1020301021000999999"));
    }
}

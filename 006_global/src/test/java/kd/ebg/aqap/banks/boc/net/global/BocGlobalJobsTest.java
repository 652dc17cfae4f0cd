/*
 * Drives the bank integration end to end through one BankJobs instance that every test in the
 * class shares. The instance is started once before all tests and stopped after them, while the
 * login, the interval property and the pay rule are applied again before each test. The ledger
 * behind the bank keeps its state from test to test. So the balance and today's-detail assertions
 * compare against values read in the same test, or against the last row, rather than fixed totals.
 */
package kd.ebg.aqap.banks.boc.net.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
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

/**
 * The Bank of China (global) jobs, from the web API entries and the scheduler's biz service to the bank's
 * front-end stand-in on a loopback port, each bank call holding the front-end lock in ZooKeeper and signed on
 * with the login's operator. A pay rule sends capital allocations to the allocation transfer; the login asks
 * for no 5-second interval between calls.
 */
public class BocGlobalJobsTest {
    /**
     * Payer of every allocation in this class, and the first account in the balance query.
     */
    private static final String PAYER = "451000000101";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("BOCNET_GLOBAL");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("custid", "GD0001", "cusopr", "OP01", "oprpwd", "secret");
        BankJobs.property(BankJobs.LOGIN, "BOC_NET_has_5s_interval", "false");
        // Registers rule 6001 keyed on subBizType pay_for_capital_allocation, which is the same
        // value allocation() puts on every payment built here.
        jobs.payRule(6001L, "kd.ebg.aqap.banks.boc.net.global.service.payment.allocation.AllocationPayImpl", 1,
                "subBizType", "pay_for_capital_allocation");
    }

    /** A capital allocation from the payer; a payee clearing number of the Bank of China (104) makes it same-bank. */
    private static JSONObject allocation(String id, String payee, String name, String cnaps, String amount) {
        // Example: clearing number 104588003025 starts with 104 and gives sameBank true, while
        // 102100000021 gives false. The clearing number is also sent as incomeCnaps.
        return BankJobs.payment(id, PAYER, "广州白云电器有限公司", payee, name, amount, cnaps.startsWith("104"))
                .fluentPut("subBizType", "pay_for_capital_allocation").fluentPut("useCN", "调拨").fluentPut("explanation", "调拨")
                .fluentPut("incomeCnaps", cnaps);
    }

    @Test
    public void balanceOfTwoAccountsAndRefusalOfAnUnknownOne() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, "451000000202");
        assertEquals(2, balances.size());
        assertEquals("451000000202", balances.get(1).getBankAcnt().getAccNo());
        // Uses compareTo rather than equals, so amounts that differ only in scale count as equal.
        // The expected figure is read from the ledger because allocations in other tests credit
        // this account.
        assertEquals(0, jobs.ledger().account("451000000202").getBalance().compareTo(balances.get(1).getCurrentBalance()));
        // An unknown account in the balance call comes back as a thrown RuntimeException, whereas
        // the detail call further down returns a failed ApiResult instead.
        Exception e = assertThrows(RuntimeException.class, () -> jobs.balance("balance", "451000009999"));
        assertTrue(e.getMessage(), e.getMessage().contains("B101"));
    }

    @Test
    public void allocationsAreQueriedToSuccessOrFailure() {
        BigDecimal before = jobs.ledger().account(PAYER).getBalance();
        List<PayStatus> paid = jobs.pay("pay", allocation("A1", "451000000202", "佛山南海五金有限公司", "104588003025", "150.00"),
                allocation("A2", "0200001109299999999", "不存在的公司", "102100000021", "10.00"));
        // Submission reports SUBMITED for both payments, even the one to a payee that does not
        // exist; the outcome only shows up on the status query.
        assertEquals("SUBMITED", paid.get(0).getState());
        assertEquals("SUBMITED", paid.get(1).getState());
        List<PayStatus> queried = jobs.queryPay("queryPay", "A1", "A2");
        assertEquals("SUCCESS", queried.get(0).getState());
        assertEquals("FAIL", queried.get(1).getState());
        // Only the successful 150.00 leaves the payer and the failed 10.00 is not debited, so the
        // earlier balance minus 150.00 must equal the new one.
        assertEquals(0, before.subtract(new BigDecimal("150.00")).compareTo(jobs.ledger().account(PAYER).getBalance()));
    }

    @Test
    public void todayDetailShowsTodaysAllocationAsADebit() {
        jobs.pay("pay", allocation("D1", "451000000202", "佛山南海五金有限公司", "104588003025", "12.34"));
        String today = LocalDate.now().toString();
        // Queries today's range after the payment and takes the newest row as the last element.
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, today, today).getData()).getBody();
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(LocalDate.now(), last.getTransDate());
        assertEquals(0, new BigDecimal("12.34").compareTo(last.getDebitAmount()));
        assertEquals("451000000202", last.getOppAccNo());
    }

    @Test
    public void historyDetailAndRefusalOfAnUnknownAccount() {
        // A fixed past month with two seeded rows: a 90000.00 credit first, then a 25000.00 debit.
        List<DetailInfo> details = ((DetailResponse) jobs.detail(PAYER, "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("90000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals("北京华信科技有限公司", details.get(0).getOppAccName());
        assertEquals(0, new BigDecimal("25000.00").compareTo(details.get(1).getDebitAmount()));
        ApiResult unknown = jobs.detail("451000009999", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("B101"));
    }
}

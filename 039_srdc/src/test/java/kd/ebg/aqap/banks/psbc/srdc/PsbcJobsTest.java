/*
 * Drives the PSBC_SRDC version through BankJobs: balances of current and fixed-term accounts,
 * one-day history balances, payments with their status queries, and today's and past statement
 * detail. startBank starts the version once. Before each test, platform logs in with groupNum and
 * Outsys_Code and marks FIXED with bank_accType fixed. The payment helper builds every request
 * from PAYER. Most checks compare results with the ledger BankJobs keeps, using compareTo so that
 * scale differences are ignored.
 */
package kd.ebg.aqap.banks.psbc.srdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import kd.ebg.aqap.banks.psbc.srdc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.company.authorized.AuthorizedPayImpl;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.company.authorized.AuthorizedQueryPayImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Postal Savings Bank of China (direct-link 2.0) jobs, from the web API entries and the scheduler's
 * biz services to the bank's front-end stand-in (TCP, framed GBK XML) on a loopback port, each bank call
 * holding the front-end lock in ZooKeeper. Payments name their implementation or follow a pay rule.
 */
public class PsbcJobsTest {
    private static final String PAYER = "100101000000000011";
    private static final String PEER = "100101000000000022";
    private static final String PEER_NAME = "北京邮联仓储有限公司";
    /**
     * Differs from the other accounts only by the bank_accType property set in platform.
     */
    private static final String FIXED = "100101000000000099";
    /**
     * Computed once when the class loads; every today query in the class uses this same string.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("PSBC_SRDC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("groupNum", "PSBC100001", "Outsys_Code", "KDE0001");
        // Set before each test so the balance query treats FIXED as fixed term; the balance test
        // expects it last among the results.
        BankJobs.property(FIXED, "bank_accType", "fixed");
    }

    /** A payment from the payer to the implementation and status query it names; a clearing number makes it cross-bank. */
    private static JSONObject payment(String id, String payee, String name, String amount, String cnaps, Class<?> impl, Class<?> query) {
        // A null impl or query class leaves implClassName and queryImplClassName empty, so the
        // payment names no implementation and the registered pay rule has to choose one, as for
        // the salary payment.
        return BankJobs.payment(id, PAYER, "北京邮联商贸有限公司", payee, name, amount, cnaps == null).fluentPut("incomeCnaps", cnaps)
                .fluentPut("implClassName", impl == null ? null : impl.getName())
                .fluentPut("queryImplClassName", query == null ? null : query.getName());
    }

    @Test
    public void balanceOfCurrentAndFixedTermAccounts() {
        // Three accounts are queried over today's date, and each returned current balance must
        // match that account's ledger balance.
        List<BalanceInfo> balances = jobs.balance("balance", TODAY, TODAY, Arrays.asList(PAYER, PEER, FIXED));
        assertEquals(3, balances.size());
        for (BalanceInfo balance : balances) {
            String accNo = balance.getBankAcnt().getAccNo();
            assertEquals(accNo, 0, jobs.ledger().account(accNo).getBalance().compareTo(balance.getCurrentBalance()));
        }
        assertEquals(FIXED, balances.get(2).getBankAcnt().getAccNo());
    }

    @Test
    public void historyBalanceOfOneDayOnly() {
        // A one-day history query over a fixed past day must return fixed current and available
        // balances for the two accounts, in the order passed.
        List<BalanceInfo> balances = jobs.hisBalance("2025-03-05", "2025-03-05", PAYER, PEER);
        assertEquals(0, new BigDecimal("620000.00").compareTo(balances.get(0).getCurrentBalance()));
        assertEquals(0, new BigDecimal("60000.00").compareTo(balances.get(1).getAvailableBalance()));
        // fail throws AssertionError, which is not a RuntimeException, so it escapes the catch;
        // only a refusal whose message says single-day queries only lets the test pass.
        try {
            jobs.hisBalance("2025-03-04", "2025-03-06", PAYER);
            fail("date range");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("当前银行只支持单日余额查询"));
        }
    }

    @Test
    public void transfersAndSalaryByThePayRuleAreQueriedToSuccessOrFailure() {
        // Registers a rule that matches subBizType pay_for_salary with CompanyPayImpl; S1 names no
        // implementation and carries that subBizType.
        jobs.payRule(39001L, CompanyPayImpl.class.getName(), 1, "subBizType", "pay_for_salary");
        JSONObject salary = payment("S1", "6217991000000000011", "赵敏", "500.00", null, null, null);
        salary.put("subBizType", "pay_for_salary");
        // S1 goes to a card, P1 to a same-bank account, P2 cross-bank with a clearing number, and
        // P3 cross-bank to an account the bank does not know. Every submission is SUBMITED,
        // because a failure shows up only when the status is queried.
        List<PayStatus> states = jobs.pay("pay", salary,
                payment("P1", PEER, PEER_NAME, "150.00", null, CompanyPayImpl.class, CompanyQueryPayImpl.class),
                payment("P2", "10250000000022", "北京华夏远航物流有限公司", "260.00", "304100040000", CompanyPayImpl.class, CompanyQueryPayImpl.class),
                payment("P3", "9999999999", "不存在的公司", "30.00", "102100000021", CompanyPayImpl.class, CompanyQueryPayImpl.class));
        for (PayStatus state : states) {
            assertEquals(state.getDetailSeqID(), "SUBMITED", state.getState());
        }
        // Results are read by position in the order of the ids passed; only P3, whose payee is
        // unknown, ends in FAIL.
        List<PayStatus> queried = jobs.queryPay("queryPay", "S1", "P1", "P2", "P3");
        assertEquals("SUCCESS", queried.get(0).getState());
        assertEquals("SUCCESS", queried.get(1).getState());
        assertEquals("SUCCESS", queried.get(2).getState());
        assertEquals("FAIL", queried.get(3).getState());
        // The 500.00 salary leaves the card at 3500.00, so the ledger must hold 3000.00 on it
        // beforehand.
        assertEquals(0, new BigDecimal("3500.00").compareTo(jobs.ledger().account("6217991000000000011").getBalance()));
    }

    @Test
    public void authorizedOrderIsQueriedToSuccess() {
        // AuthorizedPayImpl submits and AuthorizedQueryPayImpl queries, mirroring the
        // CompanyPayImpl pair.
        PayStatus state = jobs.pay("pay", payment("W1", PEER, PEER_NAME, "70.00", null, AuthorizedPayImpl.class, AuthorizedQueryPayImpl.class)).get(0);
        assertEquals("SUBMITED", state.getState());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "W1").get(0).getState());
    }

    @Test
    public void amountBelowTheFenIsRefusedBeforeSending() {
        // 10.005 moves to 1000.5 fen, which PackerUtils.convertYuan2CentStr refuses, so the
        // payment is marked FAIL with its message and never reaches the bank.
        PayStatus state = jobs.pay("pay", payment("E1", PEER, PEER_NAME, "10.005", null, CompanyPayImpl.class, CompanyQueryPayImpl.class)).get(0);
        assertEquals("FAIL", state.getState());
        assertTrue(state.getMessage(), state.getMessage().contains("超过两位小数"));
    }

    @Test
    public void todayAndHistoryDetail() {
        // D1 credits 12.34 to PEER, so the last row of PEER's detail for today is that credit with
        // PAYER as counterpart; earlier rows from other tests may come before it.
        jobs.pay("pay", payment("D1", PEER, PEER_NAME, "12.34", null, CompanyPayImpl.class, CompanyQueryPayImpl.class));
        List<DetailInfo> today = BankJobs.rows(jobs.detail(PEER, TODAY, TODAY));
        DetailInfo last = today.get(today.size() - 1);
        assertEquals(0, new BigDecimal("12.34").compareTo(last.getCreditAmount()));
        assertEquals(PAYER, last.getOppAccNo());
        // The past range of PAYER holds exactly two rows; the second is a 20000.00 debit with a
        // full transaction time.
        List<DetailInfo> history = BankJobs.rows(jobs.detail(PAYER, "2025-03-01", "2025-03-31"));
        assertEquals(2, history.size());
        assertEquals(0, new BigDecimal("20000.00").compareTo(history.get(1).getDebitAmount()));
        assertEquals("2025-03-06T16:20:45", history.get(1).getTransTime().toString());
        // A month without activity gives an empty list, not a failure.
        assertTrue(BankJobs.rows(jobs.detail(PEER, "2025-02-01", "2025-02-28")).isEmpty());
        ApiResult unknown = jobs.detail("100101000000000098", "2025-03-01", "2025-03-31");
        // An account the bank does not know is refused with code 012701 in the message.
        assertTrue(unknown.getMessage(), !unknown.isSuccess() && unknown.getMessage().contains("012701"));
    }
}

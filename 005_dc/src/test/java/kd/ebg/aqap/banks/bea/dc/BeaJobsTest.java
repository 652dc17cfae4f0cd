/*
 * Drives the BEA_DC bank end to end through BankJobs: current and history balances, transfers and
 * their queries, and detail. A single pay rule sends every payment to PaymentImpl, which submits
 * one payment per message. Detail is asked for in CNY because BEA's packer sends the currency. The
 * tests compare results with the bank-side ledger.
 */
package kd.ebg.aqap.banks.bea.dc;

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
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Bank of East Asia jobs, from the web API entries and the scheduler's biz service to the bank's front-end
 * stand-in on a loopback port, each bank call holding the front-end lock in ZooKeeper. A pay rule sends every
 * payment to the bank's one transfer class.
 */
public class BeaJobsTest {
    /**
     * The paying account for every payment and detail here.
     */
    private static final String PAYER = "0110001000012301";
    /**
     * Shared by all tests, so earlier payments remain in the bank's data.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        // Started once for the class.
        jobs = BankJobs.start("BEA_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Logs in before each test with the default settings.
        jobs.login();
        // The only rule, matching every payment to the bank's single transfer class.
        jobs.payRule(5001L, "kd.ebg.aqap.banks.bea.dc.payment.PaymentImpl", 1);
    }

    private static JSONObject payment(String id, String payee, String name, String amount, boolean sameBank) {
        // Same-bank payments send no bank number; others carry one.
        return BankJobs.payment(id, PAYER, "上海外滩贸易有限公司", payee, name, amount, sameBank)
                .fluentPut("incomeCnaps", sameBank ? null : "102100000021");
    }

    /** Detail of the payer in CNY over the dates (BEA's packer sends the currency); it must succeed. */
    private static List<DetailInfo> details(String startDate, String endDate) {
        // Returns the rows of a successful detail answer for the payer.
        return BankJobs.rows(jobs.detail(PAYER, "CNY", startDate, endDate));
    }

    @Test
    public void balanceOfTwoAccountsAndRefusalOfAnUnknownOne() {
        // One balance per requested account, in request order.
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, "0110001000012302");
        assertEquals(2, balances.size());
        // The second balance must equal the ledger's available balance for that account.
        assertEquals(0, jobs.ledger().account("0110001000012302").getAvailableBalance().compareTo(balances.get(1).getAvailableBalance()));
        Exception e = assertThrows(RuntimeException.class, () -> jobs.balance("balance", "0110001000099999"));
        // An unknown account throws, with the bank's code BEA0003 in the message.
        assertTrue(e.getMessage(), e.getMessage().contains("BEA0003"));
    }

    @Test
    public void historyBalanceGivesEachDaysClosingBalance() {
        // The range is inclusive, so three days give three balances.
        List<BalanceInfo> balances = jobs.hisBalance("2025-03-02", "2025-03-04", PAYER);
        assertEquals(3, balances.size());
        // The middle balance belongs to the middle day.
        assertEquals(LocalDate.of(2025, 3, 3), balances.get(1).getBalanceDateTime().toLocalDate());
        assertEquals(0, jobs.ledger().balanceAt(PAYER, LocalDate.of(2025, 3, 3)).compareTo(balances.get(1).getAvailableBalance()));
        // The third day's balance is the second's less 30000.00, the day's net movement in the
        // ledger.
        assertEquals(0, balances.get(1).getAvailableBalance().subtract(new BigDecimal("30000.00")).compareTo(balances.get(2).getAvailableBalance()));
    }

    @Test
    public void transfersAreQueriedToSuccessOrFailure() {
        // P1 is same-bank; P2 goes to an unknown account at another bank.
        List<PayStatus> paid = jobs.pay("pay", payment("P1", "0110001000012302", "上海浦江物流有限公司", "150.00", true),
                payment("P2", "0200001109299999999", "不存在的公司", "10.00", false));
        assertEquals("SUBMITED", paid.get(0).getState());
        // Both are only accepted on submit; the outcome comes from the query.
        assertEquals("SUBMITED", paid.get(1).getState());
        List<PayStatus> queried = jobs.queryPay("queryPay", "P1", "P2");
        assertEquals("SUCCESS", queried.get(0).getState());
        // Query results follow the order of the ids passed in.
        assertEquals("FAIL", queried.get(1).getState());
    }

    @Test
    public void todayDetailShowsTodaysTransferInYuan() {
        // Sent in yuan; the packer converts it to fen, so 12.34 travels as 1234.
        jobs.pay("pay", payment("D1", "0110001000012302", "上海浦江物流有限公司", "12.34", true));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = details(today, today);
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(LocalDate.now(), last.getTransDate());
        // Detail must turn the amount back into yuan, 12.34.
        assertEquals(0, new BigDecimal("12.34").compareTo(last.getDebitAmount()));
        // The newest row's balance matches the ledger after the debit.
        assertEquals(0, jobs.ledger().account(PAYER).getBalance().compareTo(last.getBalance()));
    }

    @Test
    public void historyDetailAndRefusalOfAnUnknownAccount() {
        // A past month holding two rows.
        List<DetailInfo> details = details("2025-03-01", "2025-03-31");
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("150000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals("上海浦江物流有限公司", details.get(1).getOppAccName());
        // Detail reports an unknown account as a failed result rather than throwing.
        ApiResult unknown = jobs.detail("0110001000099999", "CNY", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("BEA0003"));
    }
}

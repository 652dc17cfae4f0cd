/*
 * Drives the bank's jobs end to end through one shared BankJobs instance for bank code NBCB_DC,
 * which is started once before all tests and stopped once after them. Each test logs in again
 * first, then checks balances, payment submission followed by a result query, refusal of batch
 * debit, and today's, multi-page and past-range detail. All payments debit one fixed payer, so a
 * balance or detail row seen by one test can include movements made by earlier tests.
 */
package kd.ebg.aqap.banks.nbcb.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import kd.ebg.aqap.stub.bankfront.TransferOrder;

/**
 * The Bank of Ningbo jobs, from the web API entries and the scheduler's biz service to the bank's front-end
 * stand-in (sign-on session, signing service on the same port) on a loopback port, each bank call holding
 * the front-end lock in ZooKeeper.
 */
public class NbcbJobsTest {
    /**
     * Payer account used by every payment built through the payment helper and by the detail
     * helper.
     */
    private static final String PAYER = "70010122000151201";
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("NBCB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Login runs before every test with the sign port set to the running jobs' own port, so
        // signing requests reach the same server.
        jobs.login("signPort", String.valueOf(jobs.port()), "customerId", "NB0001", "userID", "U0001", "userPWD", "secret");
    }

    /**
     * Wraps BankJobs.payment for the fixed payer, reusing useCN as explanation; incomeCnaps is set
     * only when sameBank is false, because a cross-bank payee needs a clearing bank code.
     */
    private static JSONObject payment(String detailSeqID, String subBizType, String useCN, String payeeAccNo, String payeeName,
                                      boolean sameBank, String amount) {
        return BankJobs.payment(detailSeqID, PAYER, "宁波港城贸易有限公司", payeeAccNo, payeeName, amount, sameBank)
                .fluentPut("subBizType", subBizType).fluentPut("useCN", useCN).fluentPut("explanation", useCN)
                .fluentPut("incomeCnaps", sameBank ? null : "102100000021");
    }

    /**
     * Returns the current balance of the first row the balance job gives back for one account.
     */
    private static BigDecimal balance(String accNo) {
        return jobs.balance("balance", accNo).get(0).getCurrentBalance();
    }

    /**
     * Returns the fixed payer's CNY detail rows for an inclusive date range as DetailInfo objects.
     */
    private static List<DetailInfo> detail(String startDate, String endDate) {
        return BankJobs.rows(jobs.detail(PAYER, "CNY", startDate, endDate));
    }

    @Test
    public void balanceOfTwoAccounts() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, "70010122000151202");
        assertEquals(2, balances.size());
        assertEquals("70010122000151202", balances.get(1).getBankAcnt().getAccNo());
        // compareTo is used instead of equals so that BigDecimal values differing only in scale,
        // such as 300.0 and 300.00, still count as equal.
        assertEquals(0, jobs.ledger().account("70010122000151202").getBalance().compareTo(balances.get(1).getCurrentBalance()));
        // An unknown account must make the balance job throw, and the message has to carry the
        // bank's error code E2001.
        try {
            jobs.balance("balance", "70010122000159999");
            throw new AssertionError("no error");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("E2001"));
        }
    }

    @Test
    public void sameBankPaymentGoesThroughTheCompanyTransferAndIsQueried() {
        BigDecimal before = balance(PAYER);
        assertEquals("SUBMITED",
                jobs.pay("pay", payment("S1", "pay", "货款", "70010122000151202", "宁波甬江物流有限公司", true, "300.00")).get(0).getState());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "S1").get(0).getState());
        // The payer must be exactly 300.00 lower after the query, e.g. 5000.00 before gives
        // 4700.00 after.
        assertEquals(0, before.subtract(new BigDecimal("300.00")).compareTo(balance(PAYER)));
        // A same-bank payee account that does not exist is still accepted on submit, and the
        // failure only shows up in the later query.
        jobs.pay("pay", payment("S2", "pay", "货款", "70010122000159999", "不存在的公司", true, "10.00"));
        PayStatus failed = jobs.queryPay("queryPay", "S2").get(0);
        assertEquals("FAIL", failed.getState());
    }

    @Test
    public void crossBankPaymentGoesThroughTheOuterTransferAndIsQueried() {
        assertEquals("SUBMITED",
                jobs.pay("pay", payment("C1", "pay", "货款", "0200001109200012345", "北京华信科技有限公司", false, "200.00")).get(0).getState());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "C1").get(0).getState());
        // A cross-bank payment to an unknown payee is likewise reported as FAIL only by the query.
        jobs.pay("pay", payment("C2", "pay", "货款", "9999999999", "不存在的公司", false, "100.00"));
        assertEquals("FAIL", jobs.queryPay("queryPay", "C2").get(0).getState());
    }

    @Test
    public void salaryGoesThroughTheWageBatchAndIsQueriedPerPayee() {
        JSONObject wage = payment("W1", "pay_for_salary", "工资", "6230910199000112345", "李明", true, "1200.00");
        // Setting the individual flag together with subBizType pay_for_salary routes the payment
        // through the wage batch instead of a transfer.
        wage.put("individual", true);
        assertEquals("SUBMITED", jobs.pay("pay", wage).get(0).getState());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "W1").get(0).getState());
        // After crediting 1200.00, the payee card must hold 3200.00, so the ledger has to start
        // that card at 2000.00.
        assertEquals(0, new BigDecimal("3200.00").compareTo(jobs.ledger().account("6230910199000112345").getBalance()));
        JSONObject wrongName = payment("W2", "pay_for_salary", "工资", "6230910199000112346", "王小芳", true, "800.00");
        wrongName.put("individual", true);
        jobs.pay("pay", wrongName);
        PayStatus failed = jobs.queryPay("queryPay", "W2").get(0);
        assertEquals("FAIL", failed.getState());
        // A payee name that does not match the card fails per payee, and the query's message must
        // carry the bank's name-mismatch text.
        assertTrue(failed.getMessage(), failed.getMessage().contains("户名不符"));
    }

    @Test
    public void batchDebitIsRefusedBeforeSending() {
        // subBizType income is refused before anything is sent, so the pay call itself already
        // returns FAIL with the not-supported text.
        PayStatus status = jobs.pay("pay", payment("I1", "income", "货款", "70010122000151202", "宁波甬江物流有限公司", true, "10.00")).get(0);
        assertEquals("FAIL", status.getState());
        assertTrue(status.getMessage(), status.getMessage().contains("批扣业务暂不支持"));
    }

    @Test
    public void todaysDetailShowsTodaysPayment() {
        jobs.pay("pay", payment("T1", "pay", "运费", "70010122000151202", "宁波甬江物流有限公司", true, "123.45"));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = detail(today, today);
        // Today's payment is expected as the last row, so rows must come back in booking order.
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(LocalDate.now(), last.getTransDate());
        assertEquals(0, new BigDecimal("123.45").compareTo(last.getDebitAmount()));
    }

    @Test
    public void detailOfADayWithMoreThanTwoPagesHasEveryTransaction() {
        // Forty-five transfers of 1.00 to 45.00 go straight into the ledger on one day, enough to
        // span more than two detail pages, so the job must keep paging until every row is read.
        for (int i = 1; i <= 45; i++) {
            jobs.ledger().transfer(new TransferOrder("NBCB", true, "NB-P" + i).payer("70010122000151202", null)
                    .payee("6230910199000112346", null, null).amount(new BigDecimal(i + ".00"), "CNY").text("劳务费", null));
        }
        String today = LocalDate.now().toString();
        assertEquals(45, BankJobs.rows(jobs.detail("6230910199000112346", "CNY", today, today)).size());
    }

    @Test
    public void historyDetailOverAPastRange() {
        // A fixed past month must return exactly two rows: a 30000.00 credit first and a row
        // against the second account second.
        List<DetailInfo> details = detail("2025-03-01", "2025-03-31");
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("30000.00").compareTo(details.get(0).getCreditAmount()));
        assertEquals("70010122000151202", details.get(1).getOppAccNo());
        // A detail request for an unknown account does not throw; it returns an unsuccessful
        // ApiResult whose message holds E2001.
        ApiResult unknown = jobs.detail("70010122000159999", "CNY", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("E2001"));
    }
}

/*
 * Drives the bank jobs end to end against the bank started once for the whole class under the
 * PAB_DC key and stopped after all tests. Before each test it logs in and sets two salary
 * properties on the payer account. Each test sends balance, payment, result-query or detail
 * requests through BankJobs and checks both accepted results and the bank's refusal codes in the
 * messages.
 */
package kd.ebg.aqap.banks.pab.dc;

import static org.junit.Assert.assertEquals;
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

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Ping An Bank direct-connect jobs, from the web API entries and the scheduler's biz services over TCP
 * to the bank's front-end stand-in, each bank call holding the front-end lock in ZooKeeper.
 */
public class PabDcJobsTest {
    /**
     * PAYER is the debit account for every payment built here. PAYEE's ledger balance is compared
     * in the balance test. PERSON is the individual card that turns on the individual flag.
     */
    private static final String PAYER = "11014850000101";
    private static final String PAYEE = "11014850000102";
    private static final String PERSON = "6221550000012345";
    /**
     * Shared by all tests: created in startBank and stopped in stopBank.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("PAB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    /**
     * Runs before every test, so each one starts logged in with the salary business type and
     * agreement number set on PAYER.
     */
    @Before
    public void platform() {
        jobs.login("EnterpriseCode", "00901079800000018000", "OperatorCode", "00001");
        BankJobs.property(PAYER, "pab_dc_SalaryBusiType", "BT001");
        BankJobs.property(PAYER, "pab_dc_SalaryAgreeNo", "AG0001");
    }

    /**
     * Builds a 100.00 payment from PAYER. A CNAPS code is set only for cross-bank payees, and
     * individual is set only when the payee is PERSON. A province is always present, so a test can
     * remove it to provoke a refusal.
     */
    private static JSONObject payment(String detailSeqID, String subBizType, String useCN, String payee, String name,
                                      boolean sameBank) {
        return BankJobs.payment(detailSeqID, PAYER, "深圳前海云帆科技有限公司", payee, name, "100.00", sameBank)
                .fluentPut("subBizType", subBizType).fluentPut("useCN", useCN).fluentPut("explanation", useCN)
                .fluentPut("incomeCnaps", sameBank ? null : "102100000021").fluentPut("incomeProvince", "广东省")
                .fluentPut("individual", PERSON.equals(payee)).fluentPut("force", true);
    }

    @Test
    public void balanceOfTwoAccountsAndAnUnknownOneRefused() {
        // Balances come back in the order the accounts were asked for, which the index checks rely
        // on.
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, PAYEE);
        assertEquals(0, jobs.ledger().account(PAYEE).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        assertEquals(PAYER, balances.get(0).getBankAcnt().getAccNo());
        // An account the bank does not know is refused with SE0003 in the exception message.
        Exception e = assertThrows(RuntimeException.class, () -> jobs.balance("balance", "11014859999999"));
        assertTrue(e.getMessage(), e.getMessage().contains("SE0003"));
    }

    @Test
    public void historyBalanceOfAPastDayAndTodayRefused() {
        // Queries one past day for two accounts. The balance timestamp is the last second of that
        // day.
        List<BalanceInfo> balances = jobs.hisBalance("2025-03-05", "2025-03-05", PAYER, PAYEE);
        assertEquals(0, new BigDecimal("2006000.00").compareTo(balances.get(0).getCurrentBalance()));
        assertEquals("2025-03-05T23:59:59", balances.get(1).getBalanceDateTime().toString());
        String today = LocalDate.now().toString();
        // Asking for today's date as history is refused with SE0004.
        Exception e = assertThrows(RuntimeException.class, () -> jobs.hisBalance(today, today, PAYER));
        assertTrue(e.getMessage(), e.getMessage().contains("SE0004"));
    }

    @Test
    public void eachPayImplementationIsReachedAndMistakesFail() {
        JSONObject company = payment("C1", "pay", "货款", PAYEE, "深圳南山华图物流有限公司", true);
        JSONObject allocation = payment("A1", "pay_for_capital_allocation", "资金下拨", "11014850000103",
                "深圳前海云帆科技有限公司东莞分公司", true);
        JSONObject salary = payment("S1", "pay_for_salary", "工资", PERSON, "张伟", true);
        JSONObject income = payment("I1", "income", "代扣款", PERSON, "张伟", true);
        JSONObject corporateIncome = payment("I2", "income", "代扣款", PAYEE, "深圳南山华图物流有限公司", true);
        JSONObject noProvince = payment("C2", "pay", "货款", PAYEE, "深圳南山华图物流有限公司", true);
        noProvince.remove("incomeProvince");
        // Six payments go in one batch, and the states come back in the order sent. Index 4 is the
        // income payment to a corporate payee, and index 5 is the payment with no payee province.
        List<PayStatus> states = jobs.pay("pay", company, allocation, salary, income, corporateIncome, noProvince);
        // Only the first four are expected as SUBMITED: company transfer, allocation, salary and
        // individual income.
        for (int i = 0; i < 4; i++) {
            assertEquals(states.get(i).getMessage(), "SUBMITED", states.get(i).getState());
        }
        assertTrue(states.get(4).getMessage().contains("平安银行暂不支持对公扣款业务"));
        assertTrue(states.get(5).getMessage().contains("收款方的省份为空"));
        // The allocation and the individual income are then confirmed as SUCCESS by the result
        // query.
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "A1").get(0).getState());
        assertEquals("SUCCESS", jobs.queryPay("queryPay", "I1").get(0).getState());
    }

    @Test
    public void transferResultQuerySucceedsOrFails() {
        // Two cross-bank transfers are sent. On query, the known payee settles as SUCCESS and the
        // payee named 不存在的公司 as FAIL.
        jobs.pay("pay", payment("Q1", "pay", "货款", "0200001109200012345", "北京华信科技有限公司", false),
                payment("Q2", "pay", "货款", "9558800200100000001", "不存在的公司", false));
        List<PayStatus> states = jobs.queryPay("queryPay", "Q1", "Q2");
        assertEquals("SUCCESS", states.get(0).getState());
        assertEquals("FAIL", states.get(1).getState());
    }

    @Test
    public void salaryBatchResultQuerySucceedsOrFails() {
        // Both salary lines are accepted as SUBMITED, yet on query the first succeeds and the
        // unknown card fails, so acceptance and final result differ.
        List<PayStatus> sent = jobs.pay("pay", payment("W1", "pay_for_salary", "工资", PERSON, "张伟", true),
                payment("W2", "pay_for_salary", "工资", "6221550000099999", "李娜", true));
        assertEquals("SUBMITED", sent.get(1).getState());
        List<PayStatus> states = jobs.queryPay("queryPay", "W1", "W2");
        assertEquals("SUCCESS", states.get(0).getState());
        assertEquals("FAIL", states.get(1).getState());
    }

    @Test
    public void todayDetailShowsTodaysPaymentAndAnUnknownAccountRefused() {
        // A payment made just before the query must appear in today's detail, found by its 运费
        // explanation.
        jobs.pay("pay", payment("D1", "pay", "运费", PAYEE, "深圳南山华图物流有限公司", true));
        String today = LocalDate.now().toString();
        List<DetailInfo> details = BankJobs.rows(jobs.detail(PAYER, "CNY", today, today));
        assertEquals(LocalDate.now(), details.get(0).getTransDate());
        assertTrue(details.stream().anyMatch(d -> "运费".equals(d.getExplanation())));
        // An unknown account returns a response whose message carries SE0003 账户不存在 instead of
        // throwing.
        String message = jobs.detail("11014859999999", "CNY", today, today).getMessage();
        assertTrue(message, message.contains("SE0003 账户不存在"));
    }

    @Test
    public void historyDetailOverAPastRangeAndAReversedRangeRefused() {
        // A past six-day range yields three rows, and the third is an 80000.00 credit from an
        // outside account.
        List<DetailInfo> details = BankJobs.rows(jobs.detail(PAYER, "CNY", "2025-03-01", "2025-03-06"));
        assertEquals(3, details.size());
        assertEquals(0, new BigDecimal("80000.00").compareTo(details.get(2).getCreditAmount()));
        assertEquals("0200001109200012345", details.get(2).getOppAccNo());
        // A reversed date range is refused with SE0004 in the message.
        String message = jobs.detail(PAYER, "CNY", "2025-03-06", "2025-03-01").getMessage();
        assertTrue(message, message.contains("SE0004"));
    }
}

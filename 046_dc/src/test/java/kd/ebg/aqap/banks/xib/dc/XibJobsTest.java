/*
 * Drives each XIB service end to end through BankJobs: balances, transfers with their result
 * query, same-day and history details, and movements between current and deposit accounts with
 * their result query. The bank starts once for the whole class, so the ledger state carries over
 * between tests. Each test therefore reads balances before and after and asserts on the
 * difference, not on absolute amounts. BigDecimals are compared with compareTo, so a scale
 * difference such as 300 against 300.00 does not fail an assertion.
 */
package kd.ebg.aqap.banks.xib.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import kd.ebg.aqap.common.model.CurAndFixedInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The Xiamen International Bank jobs, from the web API entries and the scheduler's biz service to the bank's
 * front-end stand-in (its exchange and signing services on one loopback port), each bank call holding the
 * front-end lock in ZooKeeper.
 */
public class XibJobsTest {
    private static final String PAYER = "8011000012340001";
    private static final String OTHER = "8011000012340002";
    private static final String FIXED = "8011000012340011";
    private static final String NOTICE = "8011000012340012";
    /**
     * Shared by every test, so ledger balances persist from one test to the next.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("XIB_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        // Runs before each test and sets the signing port to the bank's own port, plus the
        // customer number that the request head carries.
        jobs.login("signPort", String.valueOf(jobs.port()), "Cust_Id", "XM0001");
    }

    private static JSONObject payment(String id, String subBizType, String payee, String payeeName, String amount, boolean sameBank) {
        // Same-bank payments get no CNAPS number, and every other payment gets a fixed one that
        // the "pay" service sends as rcvBankNo.
        JSONObject detail = BankJobs.payment(id, PAYER, "厦门鹭江船舶服务有限公司", payee, payeeName, amount, sameBank);
        detail.put("subBizType", subBizType);
        detail.put("useCN", "租金");
        detail.put("incomeCnaps", sameBank ? null : "102100000021");
        detail.put("explanation", "租金");
        return detail;
    }

    @Test
    public void balanceOfTwoAccountsAndOfOneTheBankDoesNotKeep() {
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, OTHER);
        // The second balance is OTHER's and is checked against the ledger; an account the bank
        // does not hold must throw with code E0001.
        assertEquals(2, balances.size());
        assertEquals(0, jobs.ledger().account(OTHER).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        try {
            jobs.balance("balance", "8011000099999999");
            fail("unknown account");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("E0001"));
        }
    }

    @Test
    public void transfersAndAllocationsAreQueriedToTheirResults() {
        BigDecimal before = jobs.ledger().account(OTHER).getBalance();
        // Neither PaymentImpl matches pay_for_salary, so T5 is expected to fail with a message
        // naming that type, while T1 to T4 come back submitted.
        List<PayStatus> paid = jobs.pay("pay", payment("T1", "pay", OTHER, "厦门鼓浪屿文旅有限公司", "300.00", true),
                payment("T2", "pay", "0200001109200012345", "北京华信科技有限公司", "400.00", false),
                payment("T3", "pay", "0200001109299999999", "不存在的公司", "10.00", false),
                payment("T4", "pay_for_capital_allocation", OTHER, "厦门鼓浪屿文旅有限公司", "2000.00", true),
                payment("T5", "pay_for_salary", "6223091234560001", "王芳", "50.00", false));
        assertEquals("{T1=SUBMITED, T2=SUBMITED, T3=SUBMITED, T4=SUBMITED, T5=FAIL}", BankJobs.statesById(paid).toString());
        assertTrue(paid.get(4).getMessage(), paid.get(4).getMessage().contains("未实现该种业务类型pay_for_salary"));
        // The result query settles the four submitted payments: T3, sent to an unknown payee,
        // fails and the rest succeed.
        assertEquals("{T1=SUCCESS, T2=SUCCESS, T3=FAIL, T4=SUCCESS}", BankJobs.statesById(jobs.queryPay("queryPay", "T1", "T2", "T3", "T4")).toString());
        // OTHER receives T1's 300.00 and T4's 2000.00, so its balance grows by 2300.00; T2 and T3
        // go to other accounts.
        assertEquals(0, before.add(new BigDecimal("2300.00")).compareTo(jobs.ledger().account(OTHER).getBalance()));
    }

    @Test
    public void todayDetailShowsTheDaysTransfer() {
        jobs.pay("pay", payment("D1", "pay", OTHER, "厦门鼓浪屿文旅有限公司", "12.34", true));
        String today = LocalDate.now().toString();
        // The range is today only, so the last row is expected to be the transfer just made, with
        // a 12.34 debit and OTHER as the counterparty.
        List<DetailInfo> details = BankJobs.rows(jobs.detail(PAYER, today, today));
        DetailInfo last = details.get(details.size() - 1);
        assertEquals(0, new BigDecimal("12.34").compareTo(last.getDebitAmount()));
        assertEquals(OTHER, last.getOppAccNo());
    }

    @Test
    public void historyDetailOverAPastMonthAndOfAnAccountTheBankDoesNotKeep() {
        // A past month for PAYER is expected to hold two rows, the second a 12000.00 debit. An
        // unknown account returns a failed result carrying E0001 instead of throwing.
        List<DetailInfo> details = BankJobs.rows(jobs.detail(PAYER, "2025-03-01", "2025-03-31"));
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("12000.00").compareTo(details.get(1).getDebitAmount()));
        assertEquals("2025-03-06", details.get(1).getTransDate().toString());
        ApiResult unknown = jobs.detail("8011000099999999", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("E0001"));
    }

    /** One deposit movement of PAYER's current account and its deposit account, under the transaction number. */
    private static CurAndFixedInfo deposit(String id, String depositAccNo, String amount, String term) {
        // Uses the same id as both batch and detail sequence id; a null amount or term is left as
        // given.
        CurAndFixedInfo info = new CurAndFixedInfo();
        info.setBatchSeqId(id);
        info.setDetailSeqId(id);
        info.setAccNo(PAYER);
        info.setAccName("厦门鹭江船舶服务有限公司");
        info.setFixedAccNo(depositAccNo);
        info.setCurrency("CNY");
        info.setAmount(amount);
        info.setDepositTermValue(term);
        return info;
    }

    private static BigDecimal balanceOf(String accNo) {
        return jobs.ledger().account(accNo).getBalance();
    }

    private static void refused(String kind, CurAndFixedInfo info, String message) {
        try {
            jobs.deposits("currentAndFixed", kind, info);
            fail(message);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void theAdapterSendsEachItemByItselfAndRefusesTheNoticeDetail() {
        BigDecimal fixed = balanceOf(FIXED);
        // Two cur2fixed items with different terms each succeed, and the deposit account grows by
        // 100.00 + 200.00 = 300.00.
        assertEquals("SUCCESS,SUCCESS", jobs.deposits("currentAndFixed", "cur2fixed", deposit("A1", FIXED, "100.00", "01"), deposit("A2", FIXED, "200.00", "06")));
        assertEquals(0, fixed.add(new BigDecimal("300.00")).compareTo(balanceOf(FIXED)));
        // A noticeDetail request must be refused with a message naming that kind.
        refused("noticeDetail", deposit("A3", NOTICE, "1.00", null), "不支持的活定互转业务类型：noticeDetail");
    }

    @Test
    public void eachDepositKindMovesMoneyBetweenTheCurrentAndTheDepositAccount() {
        BigDecimal fixed = balanceOf(FIXED);
        BigDecimal notice = balanceOf(NOTICE);
        CurAndFixedInfo toFixed = deposit("R1", FIXED, "1000.00", "03");
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "cur2fixed", toFixed));
        // The deposit with term "03" is expected to come back with an end date of today plus one
        // year, written without dashes.
        assertEquals(LocalDate.now().plusYears(1).toString().replace("-", ""), toFixed.getEndDate());
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "fixed2cur", deposit("R2", FIXED, "400.00", null)));
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "cur2notice", deposit("R3", NOTICE, "800.00", "02")));
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "notice2cur", deposit("R4", NOTICE, "300.00", null)));
        // After R4 the notice account still shows the full 800.00 increase, so a notice2cur
        // without notifyId moves no money.
        assertEquals(0, notice.add(new BigDecimal("800.00")).compareTo(balanceOf(NOTICE)));
        CurAndFixedInfo draw = deposit("R5", NOTICE, "300.00", null);
        draw.setNotifyId("R4");
        // Drawing against R4's notice takes its 300.00. In total the fixed account ends at +1000 −
        // 400 = +600 and the notice account at +800 − 300 = +500.
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "notice2cur", draw));
        assertEquals(0, fixed.add(new BigDecimal("600.00")).compareTo(balanceOf(FIXED)));
        assertEquals(0, notice.add(new BigDecimal("500.00")).compareTo(balanceOf(NOTICE)));
        // A deposit account that does not belong to PAYER's customer is refused with E0001.
        refused("cur2fixed", deposit("R6", OTHER, "1.00", "03"), "E0001 不是同一客户的活期账户和定期存款账户");
    }

    @Test
    public void aNoticeWithoutAmountCancelsTheWithdrawalNotice() {
        BigDecimal notice = balanceOf(NOTICE);
        jobs.deposits("currentAndFixed", "notice2cur", deposit("C1", NOTICE, "200.00", null));
        // A null amount with C1 as notifyId cancels C1's notice. A later draw against C1 is then
        // refused, and the balance never changes.
        CurAndFixedInfo cancel = deposit("C2", NOTICE, null, null);
        cancel.setNotifyId("C1");
        assertEquals("SUCCESS", jobs.deposits("currentAndFixed", "notice2cur", cancel));
        CurAndFixedInfo draw = deposit("C3", NOTICE, "200.00", null);
        draw.setNotifyId("C1");
        refused("notice2cur", draw, "没有该通知存款账户未支取的支取通知：C1");
        assertEquals(0, notice.compareTo(balanceOf(NOTICE)));
    }

    @Test
    public void theResultQueryAnswersEachDepositsStateAndKeepsAnUnknownOne() {
        // Q2's amount exceeds the balance, and the submission reports it as UNKNOWN rather than
        // FAIL.
        assertEquals("SUCCESS,UNKNOWN", jobs.deposits("currentAndFixed", "fixed2cur", deposit("Q1", FIXED, "50.00", null),
                deposit("Q2", FIXED, "99999999.00", null)));
        CurAndFixedInfo failed = deposit("Q2", FIXED, "99999999.00", null);
        CurAndFixedInfo unknown = deposit("Q3", FIXED, "1.00", null);
        // Q3 is never submitted; it is preset to SUBMITED and the query is expected to leave it
        // SUBMITED.
        unknown.setStatusName("SUBMITED");
        assertEquals("SUCCESS,UNKNOWN,SUBMITED", jobs.deposits("queryCurrentAndFixed", "fixed2cur", deposit("Q1", FIXED, "50.00", null), failed, unknown));
        // The failed deposit's message carries the bank's E0101 insufficient-balance text, while
        // its reported state stays UNKNOWN.
        assertTrue(failed.getStatusMsg(), failed.getStatusMsg().contains("E0101 账户可用余额不足"));
    }
}
